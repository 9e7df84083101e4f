// Stands in for the home server's FIDO (WebAuthn) endpoints and password vault as dlt.fido.AuthApi
// calls them: register begin/complete, list and delete credentials, authenticate begin/complete (CBOR,
// checking the ES256 signatures the authenticator made) and the vault entries, kept in memory.
package stubs.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request must first pass DidAuth's signature check and is then keyed by the master DID that
 * DidAuth.masterDid gives, so challenges, credentials, user handles and vault entries are all kept
 * per DID in these maps for the life of the object. A begin call stores one challenge per DID,
 * replacing any earlier one, and takeChallenge removes it before checking it, so each begin allows
 * a single complete attempt. An exception thrown inside a route is answered with status 400 and
 * its message, and an unknown method and path with 404.
 */
class FidoService {
    private static final int COSE_ES256 = -7;
    private static final int FLAG_UP = 0x01, FLAG_UV = 0x04, FLAG_AT = 0x40;

    private final ObjectMapper cbor = new ObjectMapper(new CBORFactory());
    private final SecureRandom random = new SecureRandom();
    private final ApiServer api;
    /** Per DID: the outstanding challenge ("create" or "get" plus the rp id it was issued for). */
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, List<Credential>> credentials = new ConcurrentHashMap<>();
    private final Map<String, byte[]> userHandles = new ConcurrentHashMap<>();
    /** Per DID: vault entries by url and key. */
    private final Map<String, Map<String, JsonObject>> vault = new ConcurrentHashMap<>();

    private static class Challenge {
        final byte[] bytes;
        final String type;
        final String rpId;

        Challenge(byte[] bytes, String type, String rpId) {
            this.bytes = bytes;
            this.type = type;
            this.rpId = rpId;
        }
    }

    private static class Credential {
        final byte[] id;
        final Map<String, Object> coseKey;
        long signCount;

        Credential(byte[] id, Map<String, Object> coseKey, long signCount) {
            this.id = id;
            this.coseKey = coseKey;
            this.signCount = signCount;
        }
    }

    FidoService(ApiServer api) {
        this.api = api;
    }

    void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        Map<String, String> query = ApiServer.query(ex);
        String signer = DidAuth.verify(ex, body, api);
        if (signer == null) {
            ApiServer.send(ex, 401, ApiServer.result(false, "Request signature missing or invalid."));
            return;
        }
        String did = DidAuth.masterDid(ex, signer);
        try {
            switch (ex.getRequestMethod() + " " + path) {
                case "POST /fido/register/begin":
                    sendCbor(ex, registerBegin(did, rpId(ex)));
                    return;
                case "POST /fido/register/complete":
                    registerComplete(did, ex.getRequestHeaders().getFirst("challenge"), cborMap(body));
                    sendCbor(ex, credentialList(did));
                    return;
                case "POST /fido/register/list-credentials":
                    sendCbor(ex, credentialList(did));
                    return;
                case "DELETE /fido/register/delete":
                    byte[] id = Base64.getDecoder().decode(String.valueOf(query.get("credentialId")));
                    boolean removed = credentials.getOrDefault(did, new ArrayList<>()).removeIf(c -> Arrays.equals(c.id, id));
                    if (!removed) {
                        throw new IllegalArgumentException("No such credential.");
                    }
                    sendCbor(ex, credentialList(did));
                    return;
                case "POST /fido/authenticate/begin":
                    sendCbor(ex, authenticateBegin(did, rpId(ex)));
                    return;
                case "POST /fido/authenticate/complete":
                    authenticateComplete(did, ex.getRequestHeaders().getFirst("challenge"), cborMap(body));
                    sendCbor(ex, credentialList(did));
                    return;
                case "POST /fido/mobile/store":
                    JsonObject entry = ApiServer.json(body);
                    String url = ApiServer.str(entry, "url"), key = ApiServer.str(entry, "key");
                    if (url == null || key == null) {
                        throw new IllegalArgumentException("A vault entry needs url and key.");
                    }
                    vault.computeIfAbsent(did, d -> new ConcurrentHashMap<>()).put(url + "\n" + key, entry);
                    ApiServer.send(ex, 200, ApiServer.result(true, null));
                    return;
                case "GET /fido/mobile/vault-keys":
                    JsonArray keys = new JsonArray();
                    for (JsonObject e : vault.getOrDefault(did, new HashMap<>()).values()) {
                        JsonObject k = new JsonObject();
                        k.add("key", e.get("key"));
                        k.add("url", e.get("url"));
                        k.add("category", e.get("category"));
                        keys.add(k);
                    }
                    ApiServer.send(ex, 200, keys);
                    return;
                case "DELETE /fido/mobile/remove":
                    Map<String, JsonObject> entries = vault.get(did);
                    boolean gone = entries != null && entries.remove(query.get("url") + "\n" + query.get("key")) != null;
                    ApiServer.send(ex, gone ? 200 : 404, ApiServer.result(gone, gone ? null : "No such entry."));
                    return;
                case "GET /fido/mobile/password":
                    JsonObject found = vault.getOrDefault(did, new HashMap<>()).get(query.get("url") + "\n" + query.get("key"));
                    ApiServer.send(ex, found != null ? 200 : 404, found != null ? found : ApiServer.result(false, "No such entry."));
                    return;
                default:
                    ApiServer.send(ex, 404, ApiServer.result(false, "No such endpoint: " + path));
            }
        } catch (Exception e) {
            ApiServer.send(ex, 400, ApiServer.result(false, String.valueOf(e.getMessage())));
        }
    }

    private static String rpId(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
    }

    private Map<String, Object> registerBegin(String did, String rpId) {
        byte[] challenge = newChallenge(did, "create", rpId);
        Map<String, Object> rp = new LinkedHashMap<>();
        rp.put("id", rpId);
        rp.put("name", rpId);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", userHandles.computeIfAbsent(did, d -> randomBytes(16)));
        user.put("name", did);
        user.put("displayName", did);
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("type", "public-key");
        param.put("alg", COSE_ES256);
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("rp", rp);
        options.put("user", user);
        options.put("challenge", challenge);
        options.put("pubKeyCredParams", Arrays.asList(param));
        options.put("excludeCredentials", descriptors(did));
        options.put("timeout", 60000);
        options.put("attestation", "none");
        return wrap(options);
    }

    /** Checks the attestation object and client data against the challenge, then keeps the key. */
    private void registerComplete(String did, String challengeHeader, Map<String, Object> req) throws Exception {
        byte[] clientDataJson = (byte[]) req.get("clientDataJSON");
        Challenge challenge = takeChallenge(did, "create", challengeHeader, clientDataJson);
        Map<String, Object> attestation = cborMap((byte[]) req.get("attestationObject"));
        byte[] authData = (byte[]) attestation.get("authData");
        ByteBuffer buf = checkAuthData(authData, challenge.rpId);
        if ((authData[32] & FLAG_AT) == 0) {
            throw new IllegalArgumentException("No attested credential data.");
        }
        long signCount = buf.getInt() & 0xffffffffL;
        buf.position(buf.position() + 16); // AAGUID
        byte[] credId = new byte[buf.getShort() & 0xffff];
        buf.get(credId);
        JsonParser parser = cbor.getFactory().createParser(authData, buf.position(), authData.length - buf.position());
        @SuppressWarnings("unchecked")
        Map<String, Object> coseKey = cbor.readValue(parser, Map.class);
        PublicKey key = toPublicKey(coseKey);
        Map<?, ?> attStmt = (Map<?, ?>) attestation.get("attStmt");
        if (attStmt != null && attStmt.get("sig") != null) {
            // Self attestation: signed with the new credential's own key.
            if (!verify(key, (byte[]) attStmt.get("sig"), authData, clientDataJson)) {
                throw new SecurityException("Attestation signature does not verify.");
            }
        } else if (!"none".equals(attestation.get("fmt"))) {
            throw new IllegalArgumentException("Unsupported attestation format " + attestation.get("fmt"));
        }
        List<Credential> list = credentials.computeIfAbsent(did, d -> new ArrayList<>());
        synchronized (list) {
            list.removeIf(c -> Arrays.equals(c.id, credId));
            list.add(new Credential(credId, coseKey, signCount));
        }
    }

    private Map<String, Object> authenticateBegin(String did, String rpId) {
        List<Map<String, Object>> allowed = descriptors(did);
        if (allowed.isEmpty()) {
            throw new IllegalArgumentException("No FIDO credential is registered for this DID.");
        }
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("challenge", newChallenge(did, "get", rpId));
        options.put("rpId", rpId);
        options.put("allowCredentials", allowed);
        options.put("userVerification", "required");
        options.put("timeout", 60000);
        return wrap(options);
    }

    private void authenticateComplete(String did, String challengeHeader, Map<String, Object> req) throws Exception {
        byte[] clientDataJson = (byte[]) req.get("clientDataJSON");
        Challenge challenge = takeChallenge(did, "get", challengeHeader, clientDataJson);
        byte[] credId = (byte[]) req.get("credentialId");
        Credential cred = credentials.getOrDefault(did, new ArrayList<>()).stream()
                .filter(c -> Arrays.equals(c.id, credId)).findFirst().orElse(null);
        if (cred == null) {
            throw new SecurityException("Unknown credential.");
        }
        byte[] userHandle = (byte[]) req.get("userHandle");
        if (userHandle != null && userHandle.length > 0 && !Arrays.equals(userHandle, userHandles.get(did))) {
            throw new SecurityException("User handle does not match.");
        }
        byte[] authData = (byte[]) req.get("authenticatorData");
        long signCount = checkAuthData(authData, challenge.rpId).getInt() & 0xffffffffL;
        if (!verify(toPublicKey(cred.coseKey), (byte[]) req.get("signature"), authData, clientDataJson)) {
            throw new SecurityException("Assertion signature does not verify.");
        }
        if (signCount != 0 && signCount <= cred.signCount) {
            throw new SecurityException("Signature counter did not increase.");
        }
        cred.signCount = signCount;
    }

    /** rpIdHash and the user presence and verification flags; returns the buffer at the counter. */
    private static ByteBuffer checkAuthData(byte[] authData, String rpId) {
        if (authData == null || authData.length < 37
                || !Arrays.equals(Arrays.copyOf(authData, 32), ApiServer.sha256(rpId.getBytes(StandardCharsets.UTF_8)))) {
            throw new SecurityException("Authenticator data is not for this relying party.");
        }
        if ((authData[32] & FLAG_UP) == 0 || (authData[32] & FLAG_UV) == 0) {
            throw new SecurityException("User presence and verification are required.");
        }
        ByteBuffer buf = ByteBuffer.wrap(authData);
        buf.position(33);
        return buf;
    }

    private byte[] newChallenge(String did, String type, String rpId) {
        byte[] bytes = randomBytes(32);
        challenges.put(did, new Challenge(bytes, type, rpId));
        return bytes;
    }

    /** The outstanding challenge, once, matched against the header and the client data. */
    private Challenge takeChallenge(String did, String type, String header, byte[] clientDataJson) {
        Challenge c = challenges.remove(did);
        JsonObject clientData = ApiServer.json(clientDataJson);
        String sent = ApiServer.str(clientData, "challenge");
        String clientType = String.valueOf(ApiServer.str(clientData, "type"));
        if (c == null || !c.type.equals(type) || sent == null || header == null
                || !Arrays.equals(c.bytes, Base64.getUrlDecoder().decode(header.replace("=", "")))
                || !Arrays.equals(c.bytes, Base64.getUrlDecoder().decode(sent.replace("=", "")))
                || !(clientType.equals("webauthn." + type) || clientType.equals(type))) {
            throw new SecurityException("Challenge does not match.");
        }
        return c;
    }

    private static boolean verify(PublicKey key, byte[] sig, byte[] authData, byte[] clientDataJson) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(authData);
        s.update(ApiServer.sha256(clientDataJson));
        return s.verify(sig);
    }

    /** COSE EC2 P-256 key (kty 2, alg -7, crv 1) to a Java public key. */
    private static PublicKey toPublicKey(Map<String, Object> cose) throws Exception {
        if (!"2".equals(String.valueOf(cose.get("1"))) || !String.valueOf(COSE_ES256).equals(String.valueOf(cose.get("3")))
                || !"1".equals(String.valueOf(cose.get("-1")))) {
            throw new IllegalArgumentException("Only ES256 P-256 keys are accepted.");
        }
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, (byte[]) cose.get("-2")), new BigInteger(1, (byte[]) cose.get("-3")));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec.class)));
    }

    private List<Map<String, Object>> descriptors(String did) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Credential c : credentials.getOrDefault(did, new ArrayList<>())) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("type", "public-key");
            d.put("id", c.id);
            list.add(d);
        }
        return list;
    }

    /** The client reads each key with string labels, so COSE labels are sent as names. */
    private Map<String, Object> credentialList(String did) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Credential c : credentials.getOrDefault(did, new ArrayList<>())) {
            Map<String, Object> key = new LinkedHashMap<>();
            key.put("kty", 2);
            key.put("alg", COSE_ES256);
            key.put("crv", 1);
            key.put("x", c.coseKey.get("-2"));
            key.put("y", c.coseKey.get("-3"));
            Map<String, Object> cred = new LinkedHashMap<>();
            cred.put("credId", c.id);
            cred.put("publicKey", key);
            list.add(cred);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("credentials", list);
        return res;
    }

    private static Map<String, Object> wrap(Map<String, Object> options) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("publicKey", options);
        return res;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> cborMap(byte[] bytes) throws IOException {
        return cbor.readValue(bytes, Map.class);
    }

    private void sendCbor(HttpExchange ex, Map<String, Object> body) throws IOException {
        ApiServer.send(ex, 200, "application/cbor", cbor.writeValueAsBytes(body));
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
