// Part of the API server replacement (ApiServer): checks the DID-auth signatures that the key
// client's CryptoKey.signRequest puts on requests, and keeps the app keys it publishes and rotates.
package stubs.api;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.bitcoinj.core.Base58;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DidAuth {
    private static final long MAX_SKEW_SECONDS = 300;

    private DidAuth() {
    }

    /**
     * The DID whose key signed the request, or null when the signature is missing or wrong. The
     * signed text is: method, path with query, master DID, X-Timestamp, X-Nonce, one "name:value"
     * line per header named in X-Signed-Headers, then the hex SHA-256 of the body.
     */
    static String verify(HttpExchange ex, byte[] body, ApiServer api) {
        Headers h = ex.getRequestHeaders();
        String did = h.getFirst("X-DID"), verkey = h.getFirst("X-Verkey"), signature = h.getFirst("X-Signature");
        String timestamp = h.getFirst("X-Timestamp"), nonce = h.getFirst("X-Nonce");
        if (did == null || verkey == null || signature == null || timestamp == null || nonce == null
                || !did.equals(Base58.encode(Arrays.copyOf(Base58.decode(verkey), 16)))
                || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp)) > MAX_SKEW_SECONDS) {
            return null;
        }
        String master = h.getFirst("X-Master-DID");
        StringBuilder message = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath());
        if (ex.getRequestURI().getRawQuery() != null) {
            message.append('?').append(ex.getRequestURI().getRawQuery());
        }
        message.append('\n').append(master == null ? "" : master)
                .append('\n').append(timestamp).append('\n').append(nonce).append('\n');
        String signed = h.getFirst("X-Signed-Headers");
        for (String name : signed == null || signed.isEmpty() ? new String[0] : signed.split(",")) {
            message.append(name).append(':').append(h.getFirst(name)).append('\n');
        }
        message.append(ApiServer.sha256Hex(body));
        if (!verifyMessage(message.toString(), signature, verkey) || !api.nonces.add(timestamp + nonce)) {
            return null;
        }
        api.didKeys.put(did, verkey);
        return did;
    }

    /** The master DID the request was signed for, or the signer when none was named. */
    static String masterDid(HttpExchange ex, String signer) {
        String master = ex.getRequestHeaders().getFirst("X-Master-DID");
        return master != null ? master : signer;
    }

    /**
     * The app key publish and rotate calls (CryptoKey's DataCustodian): the master DID posts the
     * key of one context; a rotation must raise the key id. False when the route is another.
     */
    static boolean handleAppKeys(HttpExchange ex, String route, String master, JsonObject body, ApiServer api)
            throws IOException {
        boolean rotate = route.equals("POST /id/did/app_key/rotate");
        if (!rotate && !route.equals("POST /id/did/app_key")) {
            return false;
        }
        String apiKey = ex.getRequestHeaders().getFirst("X-Api-Key");
        String context = ApiServer.str(body, "context"), did = ApiServer.str(body, "did");
        String verkey = ApiServer.str(body, "verkey");
        long keyId = body.has("keyId") ? body.get("keyId").getAsLong() : -1;
        if (apiKey == null || apiKey.isEmpty() || context == null || did == null || verkey == null || keyId < 0
                || !did.equals(Base58.encode(Arrays.copyOf(Base58.decode(verkey), 16)))) {
            ApiServer.send(ex, 400, ApiServer.result(false, "Malformed app key."));
            return true;
        }
        Map<String, JsonObject> keys = api.appKeys.computeIfAbsent(master, m -> new ConcurrentHashMap<>());
        synchronized (keys) {
            JsonObject current = keys.get(context);
            if (rotate && current != null && current.get("keyId").getAsLong() >= keyId) {
                ApiServer.send(ex, 409, ApiServer.result(false, "A rotation must raise the key id."));
                return true;
            }
            keys.put(context, body);
        }
        api.didKeys.put(did, verkey);
        ApiServer.send(ex, 200, ApiServer.result(true, null));
        return true;
    }

    static String verkey(String did, ApiServer api) {
        return api.didKeys.get(did);
    }

    /** Base64 Ed25519 signature of the message by the Base58 verkey. */
    static boolean verifyMessage(String message, String signature, String verkey) {
        if (message == null || signature == null || verkey == null) {
            return false;
        }
        return verify(message.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(signature), Base58.decode(verkey));
    }

    /** A signed message in the combined form (signature then message), base64, matching message. */
    static boolean verifySignedMessage(String message, String signed, String verkey) {
        if (message == null || signed == null || verkey == null) {
            return false;
        }
        byte[] sm = Base64.getDecoder().decode(signed);
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        return sm.length == 64 + msg.length && Arrays.equals(Arrays.copyOfRange(sm, 64, sm.length), msg)
                && verify(msg, Arrays.copyOf(sm, 64), Base58.decode(verkey));
    }

    static boolean verify(byte[] message, byte[] sig, byte[] publicKey) {
        if (sig.length != 64 || publicKey.length != 32) {
            return false;
        }
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        signer.update(message, 0, message.length);
        return signer.verifySignature(sig);
    }
}
