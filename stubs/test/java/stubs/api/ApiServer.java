// Stands in for the wallet's API server (the DID-authenticated "app API" and home server) as
// digitalwallet.Api, storage.Gateway, CryptoKey's app key publishing and dlt.fido.AuthApi call it:
// asset and org lists from src/test/resources/stubs/api/api-data.json, account creation funded on
// the Horizon replacement, KYC, the Visa card paid in CLEAR, rewards keys, ClearSHARE billing (unpaid
// unless a test pays it) and the FIDO server (FidoService), in memory on a free loopback port.
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.stellar.sdk.AbstractTransaction;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.MemoText;
import org.stellar.sdk.Network;
import org.stellar.sdk.Operation;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class ApiServer {
    /** Native balance a new account is funded with. */
    public static final String STARTING_BALANCE = "100";
    static final String CLEAR_TRANSFER_ACCOUNT = "GDLD5BYR6OOAMMN6ISA4DNTWWVG3LPLZDFXP476WPOSDUSOXMAREEVXO";
    private static final Set<String> CLEAR_ISSUERS = new HashSet<>(Arrays.asList(
            "GB6ROSEWBGPBTW5KKHDNG2PZD6GZUYCAU2ATBVWCYPJFNVQ2CFLBBSII",
            "GANNEQVIVHUJSOFYQTXLCGSLPEWWWKRIHZPT4SDAHJ6UK5Q4L43UMIGL"));
    private static final Network[] NETWORKS = {Network.PUBLIC, Network.TESTNET,
            new Network("Digital World Network ; June 2021")};
    private static final String NON_CLEAR_DEVICE = "nonClearDevice";
    static final Gson gson = new Gson();

    private final BiConsumer<String, String> createAccount;
    private final Function<String, String> transactionEnvelope;
    private final JsonObject data;
    private final float updated = System.currentTimeMillis() / 1000f;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    final FidoService fido = new FidoService(this);

    /** DID to Base58 verkey, from published app keys and verified request signatures. */
    final Map<String, String> didKeys = new ConcurrentHashMap<>();
    /** Master DID to its app keys by context. */
    final Map<String, Map<String, JsonObject>> appKeys = new ConcurrentHashMap<>();
    /** Timestamp and nonce of each signed request seen, so none is replayed. */
    final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Set<String> createdAccounts = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> kycInfo = new ConcurrentHashMap<>();
    private final Map<String, String> kycStatus = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> transfers = new ConcurrentHashMap<>();
    private final Map<String, String> rewardsChallenges = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> rewardsKeys = new ConcurrentHashMap<>();
    private final Set<String> clearSharePaid = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> clearShareGrants = new ConcurrentHashMap<>();

    private ApiServer(BiConsumer<String, String> createAccount, Function<String, String> transactionEnvelope) {
        this.createAccount = createAccount;
        this.transactionEnvelope = transactionEnvelope;
        InputStream in = ApiServer.class.getResourceAsStream("/stubs/api/api-data.json");
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * @param createAccount       creates and funds (accountId, starting native balance) on the ledger;
     *                            throws when the ledger refuses
     * @param transactionEnvelope base64 envelope XDR of the successful ledger transaction with the
     *                            given hash, or null when the ledger has none
     */
    public static ApiServer start(BiConsumer<String, String> createAccount,
                                  Function<String, String> transactionEnvelope) throws IOException {
        ApiServer s = new ApiServer(createAccount, transactionEnvelope);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.server.createContext("/", s::handle);
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.start();
        return s;
    }

    public String url() {
        return "http://" + host();
    }

    /** host:port, the form the key client's home server setting takes. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Billing stand-in: ClearSHARE is unpaid for every DID unless a test's own call pays it. */
    public void setClearSharePaid(String did, boolean paid) {
        if (paid) {
            clearSharePaid.add(did);
        } else {
            clearSharePaid.remove(did);
            clearShareGrants.remove(did);
        }
    }

    /** Stands in for the rewards page: a one-time challenge for linking a key to the account. */
    public String rewardsChallenge(String account) {
        String challenge = Long.toHexString(random.nextLong());
        rewardsChallenges.put(challenge, account);
        return challenge;
    }

    /** The organisation of the toml (e.g. "stellar.json") publishes another currency in its lists. */
    public void addCurrency(String toml, String code, String issuer) {
        JsonObject currency = new JsonObject();
        currency.addProperty("code", code);
        currency.addProperty("issuer", issuer);
        currency.addProperty("accounts", 1);
        data.getAsJsonObject(toml).getAsJsonArray("CURRENCIES").add(currency);
    }

    /** Stands in for the KYC provider's approval: the invite is used and a card is issued. */
    public void approveKyc(String did) {
        kycStatus.put(did, "Used");
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + path;
            if (path.startsWith("/fido/")) {
                fido.handle(ex, path, body);
                return;
            }
            if (route.startsWith("GET /.well-known/")) {
                String toml = path.substring("/.well-known/".length());
                send(ex, data.has(toml) ? 200 : 404, data.get(toml));
                return;
            }
            if (route.startsWith("GET /id/wallet/assets/")) {
                sendList(ex, path.endsWith("/1") ? "stellar-orgs-testnet" : "stellar-orgs", "orgs");
                return;
            }
            if (route.startsWith("GET /") && path.endsWith(".json")) {
                String name = path.substring(1, path.length() - ".json".length());
                String kind = name.contains("-orgs") ? "orgs" : name.contains("-hash") ? "hash" : "assets";
                sendList(ex, name.replace("-hash", "-orgs").replace("-assets", "-orgs"), kind);
                return;
            }
            switch (route) {
                case "POST /id/wallet/create_account":
                    send(ex, 200, createAccount(json(body), false));
                    return;
                case "POST /id/wallet_dw/create_account":
                    send(ex, 200, createAccount(json(body), true));
                    return;
                default:
                    break;
            }
            String did = DidAuth.verify(ex, body, this);
            if (did == null) {
                send(ex, 401, result(false, "Request signature missing or invalid."));
                return;
            }
            switch (route) {
                case "POST /id/wallet/kyc_info":
                    send(ex, 200, kycInfo(did, json(body)));
                    return;
                case "GET /id/wallet/kyc_status":
                    JsonObject status = result(true, null);
                    status.addProperty("status", kycStatus.getOrDefault(did, "Undefined"));
                    send(ex, 200, status);
                    return;
                case "POST /id/wallet/kyc":
                    send(ex, 200, startKyc(did, json(body)));
                    return;
                case "GET /id/wallet/visa_balance":
                    send(ex, 200, visaBalance(did));
                    return;
                case "POST /id/wallet/transfer":
                    send(ex, 200, transfer(did, json(body)));
                    return;
                case "POST /id/wallet/rewards_pk":
                    send(ex, 200, rewardsPublicKey(json(body)));
                    return;
                case "PUT /id/wallet/rewards_account":
                    send(ex, 200, rewardsAccount(json(body)));
                    return;
                case "POST /id/billing/autoclearshare":
                    send(ex, 200, autoClearShare(did, json(body)));
                    return;
                case "POST /id/did/authorize":
                    JsonObject grant = authorize(did, json(body));
                    send(ex, grant.get("success").getAsBoolean() ? 200 : 402, grant);
                    return;
                default:
                    if (DidAuth.handleAppKeys(ex, route, did, json(body), this)) {
                        return;
                    }
                    send(ex, 404, result(false, "No such endpoint: " + route));
            }
        } catch (Exception e) {
            send(ex, 400, result(false, String.valueOf(e.getMessage())));
        }
    }

    // ------------------------------------------------------------------ lists

    private void sendList(HttpExchange ex, String listName, String kind) throws IOException {
        if (!data.has(listName)) {
            send(ex, 404, result(false, "No such list."));
            return;
        }
        JsonArray orgs = new JsonArray();
        for (JsonElement org : data.getAsJsonArray(listName)) {
            orgs.add(org.isJsonPrimitive() ? data.get(org.getAsString()) : org);
        }
        JsonObject list = new JsonObject();
        list.addProperty("hash", sha256Hex(orgs.toString().getBytes(StandardCharsets.UTF_8)));
        list.addProperty("updated", updated);
        if (kind.equals("hash")) {
            send(ex, 200, list);
        } else if (kind.equals("orgs")) {
            list.add("assets", orgs);
            send(ex, 200, list);
        } else {
            JsonArray caps = new JsonArray();
            for (JsonElement org : orgs) {
                for (JsonElement c : org.getAsJsonObject().getAsJsonArray("CURRENCIES")) {
                    JsonObject currency = c.getAsJsonObject();
                    JsonObject cap = new JsonObject();
                    cap.add("code", currency.get("code"));
                    cap.add("issuer", currency.get("issuer"));
                    cap.add("accounts", currency.get("accounts"));
                    caps.add(cap);
                }
            }
            send(ex, 200, caps);
        }
    }

    // ------------------------------------------------------------------ accounts

    /**
     * The message must name the requested key. A Clear device's OYP identity signs it; the Digital
     * World endpoint also serves devices without one.
     */
    private JsonObject createAccount(JsonObject req, boolean digitalWorld) {
        String publicKey = str(req, "publicKey");
        String message = str(req, "message");
        Map<String, String> fields = new HashMap<>();
        for (String part : message.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        if (publicKey == null || !publicKey.equals(fields.get("publicKey"))) {
            return result(false, "The signed message does not name this public key.");
        }
        KeyPair.fromAccountId(publicKey);
        String oypDid = fields.get("oypDid");
        if (NON_CLEAR_DEVICE.equals(oypDid)) {
            if (!digitalWorld) {
                return result(false, "Account creation on Stellar needs a Clear device.");
            }
        } else if (oypDid == null || !DidAuth.verifyMessage(message, str(req, "oypSignature"), didKeys.get(oypDid))) {
            return result(false, "The OYP signature does not verify.");
        }
        if (!createdAccounts.add(publicKey)) {
            return result(false, "Account was already created.");
        }
        try {
            createAccount.accept(publicKey, STARTING_BALANCE);
        } catch (RuntimeException e) {
            createdAccounts.remove(publicKey);
            return result(false, "Ledger refused the account: " + e.getMessage());
        }
        return result(true, null);
    }

    // ------------------------------------------------------------------ KYC and Visa card

    private JsonObject kycInfo(String did, JsonObject req) {
        if (!did.equals(str(req, "did"))) {
            return new JsonObject();
        }
        JsonObject info = kycInfo.get(did);
        if (info == null) {
            info = new JsonObject();
            info.addProperty("did", did);
        }
        return info;
    }

    private JsonObject startKyc(String did, JsonObject info) {
        if (!did.equals(str(info, "did"))) {
            return result(false, "The KYC form is not for the signing DID.");
        }
        for (String field : new String[]{"firstName", "lastName", "emailAddress"}) {
            String value = str(info, field);
            if (value == null || value.trim().isEmpty()) {
                return result(false, "Missing " + field + ".");
            }
        }
        if ("Used".equals(kycStatus.get(did))) {
            return result(false, "KYC is already complete.");
        }
        info.addProperty("preFilled", true);
        kycInfo.put(did, info);
        kycStatus.put(did, "Pending");
        return result(true, null);
    }

    private boolean hasCard(String did) {
        return "Used".equals(kycStatus.get(did));
    }

    private JsonObject visaBalance(String did) {
        if (!hasCard(did)) {
            return result(false, "No card has been issued for this DID.");
        }
        BigDecimal balance = BigDecimal.ZERO;
        for (JsonObject t : transfers.values()) {
            if (did.equals(t.get("did").getAsString())) {
                balance = balance.add(t.get("amount").getAsBigDecimal());
            }
        }
        JsonObject card = new JsonObject();
        card.addProperty("amount", balance.floatValue());
        card.addProperty("currency", "USD");
        JsonObject res = result(true, null);
        res.add("data", card);
        return res;
    }

    /**
     * Loads the card with a CLEAR payment to the transfer account. The ledger transaction must hash
     * to the given hash on one of the networks and pay at least the amount; a hash loads once, and a
     * second call with it answers the same transfer.
     */
    private synchronized JsonObject transfer(String did, JsonObject req) throws IOException {
        String hash = str(req, "transactionHash");
        if (!did.equals(str(req, "did")) || hash == null) {
            return result(false, "The transfer is not for the signing DID.");
        }
        if (!hasCard(did)) {
            return result(false, "No card has been issued for this DID.");
        }
        JsonObject done = transfers.get(hash);
        if (done != null) {
            return did.equals(done.get("did").getAsString()) ? done : result(false, "Payment already used.");
        }
        String envelope = transactionEnvelope.apply(hash);
        if (envelope == null) {
            return result(false, "No such ledger transaction.");
        }
        Transaction tx = null;
        for (Network network : NETWORKS) {
            AbstractTransaction t = AbstractTransaction.fromEnvelopeXdr(envelope, network);
            if (t instanceof Transaction && t.hashHex().equals(hash)) {
                tx = (Transaction) t;
            }
        }
        if (tx == null) {
            return result(false, "The ledger transaction does not match the hash.");
        }
        BigDecimal paid = BigDecimal.ZERO;
        for (Operation op : tx.getOperations()) {
            if (op instanceof PaymentOperation) {
                PaymentOperation p = (PaymentOperation) op;
                if (p.getDestination().equals(CLEAR_TRANSFER_ACCOUNT) && p.getAsset() instanceof AssetTypeCreditAlphaNum
                        && ((AssetTypeCreditAlphaNum) p.getAsset()).getCode().equals("CLEAR")
                        && CLEAR_ISSUERS.contains(((AssetTypeCreditAlphaNum) p.getAsset()).getIssuer())) {
                    paid = paid.add(new BigDecimal(p.getAmount()));
                }
            }
        }
        BigDecimal amount = new BigDecimal(str(req, "amount").replace(',', '.'));
        if (amount.signum() <= 0 || paid.compareTo(amount) < 0) {
            return result(false, "The transaction pays " + paid.toPlainString() + " CLEAR to the transfer account.");
        }
        JsonObject t = result(true, null);
        t.addProperty("status", "Complete");
        t.addProperty("amount", paid.toPlainString());
        t.addProperty("currency", "USD");
        t.addProperty("transaction", hash);
        t.addProperty("detail", "Card loaded from CLEAR payment");
        t.addProperty("memo", tx.getMemo() instanceof MemoText ? ((MemoText) tx.getMemo()).getText() : "");
        t.addProperty("publicId", UUID.randomUUID().toString());
        t.addProperty("authDate", System.currentTimeMillis() / 1000);
        t.addProperty("did", did);
        transfers.put(hash, t);
        return t;
    }

    // ------------------------------------------------------------------ rewards

    private JsonObject rewardsAccount(JsonObject req) {
        String account = str(req, "account");
        String publicKey = str(req, "publicKey");
        if (account == null || !account.equals(rewardsChallenges.remove(String.valueOf(str(req, "challenge"))))) {
            return result(false, "Unknown challenge for this account.");
        }
        KeyPair.fromAccountId(publicKey);
        JsonObject key = result(true, null);
        key.addProperty("publicKey", publicKey);
        key.addProperty("testnet", Boolean.parseBoolean(str(req, "testnet")));
        key.addProperty("updated", System.currentTimeMillis() / 1000f);
        rewardsKeys.put(account, key);
        return result(true, null);
    }

    private JsonObject rewardsPublicKey(JsonObject req) {
        String apiKey = str(req, "apikey");
        if (apiKey == null || apiKey.isEmpty()) {
            return result(false, "Missing API key.");
        }
        JsonObject key = rewardsKeys.get(String.valueOf(str(req, "account")));
        return key != null ? key : result(false, "No key is linked to this account.");
    }

    // ------------------------------------------------------------------ ClearSHARE

    private JsonObject autoClearShare(String did, JsonObject req) {
        if (!clearSharePaid.contains(did)) {
            return result(false, "ClearSHARE is not paid for this DID.");
        }
        JsonObject limits = new JsonObject();
        for (String field : new String[]{"storageClass", "spaceClass", "geo", "size"}) {
            limits.add(field, req.get(field));
        }
        clearShareGrants.put(did, limits);
        return result(true, null);
    }

    /** The body's message must be signed (signature then message, base64) by the DID's key. */
    private JsonObject authorize(String did, JsonObject req) {
        if (!did.equals(str(req, "did")) || !DidAuth.verifySignedMessage(str(req, "message"),
                str(req, "signature"), DidAuth.verkey(did, this))) {
            return result(false, "The authorization message does not verify.");
        }
        JsonObject limits = clearShareGrants.get(did);
        if (limits == null || !clearSharePaid.contains(did)) {
            return result(false, "ClearSHARE is not paid for this DID.");
        }
        JsonObject auth = result(true, null);
        auth.addProperty("did", did);
        auth.addProperty("purpose", str(req, "purpose"));
        auth.add("limitations", limits);
        return auth;
    }

    // ------------------------------------------------------------------ helpers

    static JsonObject result(boolean success, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (error != null) {
            o.addProperty("error", error);
        }
        return o;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject json(byte[] body) {
        JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // The clients escape spaces as %20, so a '+' (as in Base64 ids) is literal.
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
                }
            }
        }
        return q;
    }

    static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] sha256(byte[] in) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(byte[] in) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256(in)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
