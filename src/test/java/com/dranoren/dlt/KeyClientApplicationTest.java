/*
 * Runs the key client application against a local HttpServer that stands in for its home server.
 * App.onCreate starts that server once, saves its URL under "homeServerBaseURL", and then hands
 * the real onCreate to Host.install. The server answers 500 on /fail and 401 to any request whose
 * detached signature does not verify against X-Verkey. Otherwise it stores app keys posted to
 * /id/did/app_key and echoes X-DID. Tests get a registered DerivedKeyClient through
 * registeredClient. The server, published and ioError are static, so every test in the JVM shares
 * them.
 */
package com.dranoren.dlt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.RemoteException;

import com.dranoren.Host;
import com.goterl.lazysodium.LazySodium;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bitcoinj.core.Base58;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyClientApplicationTest.App.class)
public class KeyClientApplicationTest {
    /**
     * One libsodium binding, used both by verifies and by the anonCrypt test.
     */
    private static final LazySodiumAndroid sodium = new LazySodiumAndroid(new SodiumAndroid());
    /**
     * Static so the server started for the first application instance is reused, port included, by
     * any later one.
     */
    private static HttpServer homeServer;
    /** App keys published to the home server, DID to verkey. */
    private static final Map<String, String> published = new ConcurrentHashMap<>();
    /**
     * Holds the last IOException given to App.onIOError; the signed-request test clears it first
     * so it only sees its own failure.
     */
    private static final AtomicReference<IOException> ioError = new AtomicReference<>();

    /** The key client app, with the home server and the host's key app set up before it binds. */
    public static class App extends KeyClientApplication {
        @Override
        public void onCreate() {
            // The URL is saved before super.onCreate is passed to Host.install, so it is already
            // in SharedPrefs when the application's own start-up runs.
            SharedPrefs.getInstance(this).saveValue("homeServerBaseURL", startHomeServer());
            Host.install(this, super::onCreate);
        }

        @Override
        public void onIOError(IOException e) {
            // Records the error instead of throwing it, so the /fail test can check that the error
            // reached this handler.
            ioError.set(e);
        }
    }

    @Test
    public void registrationGivesAKeyClientWhoseKeysComeBackOnASecondStart() throws Exception {
        KeyClientApplication app = KeyClientApplication.getInstance();
        DerivedKeyClient client = registeredClient(app);
        DidKeys keys = client.getAppKeys();
        // Registration must have posted the app key: the server's map holds the same verkey under
        // the client's DID.
        assertEquals(keys.getVerKey(), published.get(keys.getDid()));
        // The first 8 characters of a label's hashInBase58 serve as the derivation suffix.
        // "Savings" and "Checking" at index 0 must give different seeds.
        String suffix = client.hashInBase58("Savings").substring(0, 8);
        Key seed = client.deriveSeed(suffix, 0);
        assertFalse(LazySodium.toHex(seed.getAsBytes()).equals(
                LazySodium.toHex(client.deriveSeed(client.hashInBase58("Checking").substring(0, 8), 0).getAsBytes())));

        Host.startKeyService(app);
        AtomicReference<DerivedKeyClient> second = new AtomicReference<>();
        // A new DerivedKeyClient is created from scratch against the same application, with 5000L
        // passed to create and the same limit given to runUntil.
        new DerivedKeyClient(app).create(app, 5000L, c -> {
            second.set(c);
            return null;
        });
        assertTrue(Host.runUntil(() -> second.get() != null, 5000L));
        // The fresh client returns the same verkey and the same seed bytes for the same suffix and
        // index, so the keys are recovered and not made anew.
        assertEquals(keys.getVerKey(), second.get().getAppKeys().getVerKey());
        assertArrayEquals(seed.getAsBytes(), second.get().deriveSeed(suffix, 0).getAsBytes());
    }

    @Test
    public void signedRequestVerifiesAndAFailedOneTellsTheErrorHandler() {
        // ioError is shared by all tests, so it is cleared before this test depends on it.
        ioError.set(null);
        DerivedKeyClient client = registeredClient(KeyClientApplication.getInstance());
        DidAuthClientApi api = new DidAuthClientApi(client) {
        };
        AtomicReference<JsonObject> answer = new AtomicReference<>();
        api.post("/id/echo", client.getAppKeys(), Collections.singletonMap("amount", "10"),
                new DidAuthApiCallback<>(a -> {
                    answer.set(a);
                    return null;
                }, "echo", JsonObject.class, api));
        assertTrue(Host.runUntil(() -> answer.get() != null, 10000L));
        // The echo reply carries the X-DID header the server received. Its presence proves the
        // request passed verifies, and its value shows it was signed with the app keys' DID.
        assertEquals(client.getAppKeys().getDid(), answer.get().get("did").getAsString());

        AtomicBoolean called = new AtomicBoolean();
        // answer is set to a non-null object first, so the assertNull below proves the failure
        // callback really delivered null and did not just leave an old value.
        answer.set(new JsonObject());
        api.get("/fail", Collections.emptyMap(), client.getAppKeys(), new DidAuthApiCallback<>(a -> {
            answer.set(a);
            called.set(true);
            return null;
        }, "fail", JsonObject.class, api));
        // The flag is polled here, not answer, because the failure path hands the callback null.
        assertTrue(Host.runUntil(called::get, 10000L));
        assertNull(answer.get());
        // The 500 from /fail must have reached App.onIOError.
        assertNotNull(ioError.get());
    }

    @Test
    public void keyServiceRefusesAnotherPackagesKeysAndServer() throws Exception {
        KeyClientApplication app = KeyClientApplication.getInstance();
        ICryptoKeysService service = ICryptoKeysService.Stub.asInterface(Host.startKeyService(app).onBind(new Intent()));
        // The application's own package gets back the URL saved in onCreate; any other package
        // name gets RemoteException for both the home server and the app keys.
        assertEquals(homeServerUrl(), service.getHomeServer(app.getPackageName()));
        assertThrows(RemoteException.class, () -> service.getHomeServer("com.example.other"));
        assertThrows(RemoteException.class, () -> service.getAppKeys("com.example.other", "", 0L));
    }

    @Test
    public void anonCryptOpensOnlyWithTheRecipientsKeys() throws Exception {
        KeyPair recipient = sodium.cryptoSignKeypair();
        String cipher = CryptoKey.anonCrypt("vault key", recipient.getPublicKey());
        assertEquals("vault key", CryptoKey.anonDecrypt(cipher, recipient));
        // A fresh, unrelated sign keypair cannot open the sealed text; anonDecrypt throws
        // SodiumException instead of returning garbage.
        assertThrows(SodiumException.class, () -> CryptoKey.anonDecrypt(cipher, sodium.cryptoSignKeypair()));
    }

    private static DerivedKeyClient registeredClient(KeyClientApplication app) {
        AtomicReference<KeyClientApplication> registered = new AtomicReference<>();
        // Registration includes publishing the app key to the server. The callback is keyed by
        // package name, and the wait is up to 10000 ms.
        app.addRegistrationCallback(app.getPackageName(), a -> {
            registered.set(a);
            return null;
        });
        assertTrue(Host.runUntil(() -> registered.get() != null, 10000L));
        return registered.get().getKeyClient();
    }

    private static String homeServerUrl() {
        // Valid only after startHomeServer, since homeServer is null before it runs.
        return "http://127.0.0.1:" + homeServer.getAddress().getPort();
    }

    /** A home server that takes DID-signed requests only: it keeps published app keys and echoes the signer. */
    private static synchronized String startHomeServer() {
        // synchronized together with the null check means the server is started once. Port 0 lets
        // the OS choose a free loopback port, which homeServerUrl reads back.
        if (homeServer == null) {
            try {
                homeServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            homeServer.createContext("/", KeyClientApplicationTest::handle);
            homeServer.start();
        }
        return homeServerUrl();
    }

    private static void handle(HttpExchange ex) throws IOException {
        // The body is read in full first because verifies hashes it and the app_key branch parses
        // it.
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getRawPath();
        JsonObject reply = new JsonObject();
        int code = 200;
        // /fail answers 500 before any signature check, so it fails even when signed. Any other
        // path with a bad signature gets 401 and nothing is stored or echoed.
        if (path.startsWith("/fail")) {
            code = 500;
        } else if (!verifies(ex, body)) {
            code = 401;
        } else if (path.equals("/id/did/app_key")) {
            JsonObject key = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // The body must be a JSON object with "did" and "verkey". A repeated DID overwrites
            // the earlier verkey, and the reply stays an empty object.
            published.put(key.get("did").getAsString(), key.get("verkey").getAsString());
        } else {
            reply.addProperty("did", ex.getRequestHeaders().getFirst("X-DID"));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        // Every status, 401 and 500 included, is sent with a JSON body, which is "{}" unless a DID
        // was echoed.
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The signature rule CryptoKey.signRequest documents, checked against the verkey header. */
    private static boolean verifies(HttpExchange ex, byte[] body) {
        String query = ex.getRequestURI().getRawQuery();
        String master = ex.getRequestHeaders().getFirst("X-Master-DID");
        // The signed text is a series of lines: method, raw path plus "?query" when there is one,
        // X-Master-DID or empty, X-Timestamp, X-Nonce. Then comes one "name:value" line per listed
        // header, and last the lowercase hex SHA-256 of the body. For example, a POST to /id/echo
        // with no query and no master header begins "POST\n/id/echo\n\n".
        StringBuilder message = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath()).append(query == null ? "" : "?" + query).append('\n')
                .append(master == null ? "" : master).append('\n')
                .append(ex.getRequestHeaders().getFirst("X-Timestamp")).append('\n')
                .append(ex.getRequestHeaders().getFirst("X-Nonce")).append('\n');
        // Empty names, such as those left by a trailing comma, add no line. A request without
        // X-Signed-Headers makes getFirst return null, so this split throws.
        for (String name : ex.getRequestHeaders().getFirst("X-Signed-Headers").split(",")) {
            if (!name.isEmpty()) {
                message.append(name).append(':').append(ex.getRequestHeaders().getFirst(name)).append('\n');
            }
        }
        // 32 bytes is the SHA-256 digest size; an empty body still yields a digest. toLowerCase
        // fixes the hex case whatever toHex produces.
        byte[] hash = new byte[32];
        sodium.cryptoHashSha256(hash, body, body.length);
        byte[] signed = message.append(LazySodium.toHex(hash).toLowerCase()).toString().getBytes(StandardCharsets.UTF_8);
        // The signature arrives in standard Base64 and the verkey in Base58; libsodium's detached
        // crypto_sign check must accept them for the exact bytes built above.
        byte[] signature = Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("X-Signature"));
        return sodium.cryptoSignVerifyDetached(signature, signed, signed.length,
                Base58.decode(ex.getRequestHeaders().getFirst("X-Verkey")));
    }
}
