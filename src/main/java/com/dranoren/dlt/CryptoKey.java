/*
 * Holds the key app's master seed and does all its key work through one shared libsodium instance.
 * The seed is read from, or first written to, a hex file in the app's files directory, and the
 * master signing pair comes straight from it. Derived pairs go through kdf with a key id and an
 * eight-byte context, so any of them can be rebuilt from the seed alone. Around this sit detached
 * signing, sealed boxes to Ed25519 keys, a secret-box vault, app key posts through a
 * DataCustodian, and DID-auth request signing. initDataCustodian must run before publishAppKey or
 * rotateAppKey.
 */
package com.dranoren.dlt;

import android.content.Context;
import android.util.Log;

import com.goterl.lazysodium.LazySodium;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;

import io.github.novacrypto.SecureCharBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.TreeSet;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import org.bitcoinj.core.Base58;

/**
 * The user's master key in the key app. Its 32-byte seed is kept in the app's files, made on first
 * use; every DID key pair, app key and seed is derived from it with libsodium's KDF, so the same
 * seed always gives the same keys.
 */
public class CryptoKey {
    private static final String TAG = "CryptoKey";
    /**
     * File name of the master seed's hex text in the app's files directory.
     */
    private static final String MASTER_SEED_FILE = "master.seed";
    private static final String OYP_SEED_FILE = "oyp-%s.seed";
    /**
     * Per-context prefs key for the current app key id, which rotateAppKey raises by one.
     */
    private static final String APP_KEY_ID_PREFS_KEY = "appKeyId/%s";
    private static final String HOME_SERVER_PREFS_KEY = "homeServerBaseURL";
    private static final String VAULT_CONTEXT = "vault";
    private static final int SEED_BYTES = 32;
    private static final int KDF_CONTEXT_BYTES = 8;
    /**
     * libsodium secret-box nonce length, stored as 48 hex characters in front of each vault box.
     */
    private static final int NONCE_BYTES = 24;

    /**
     * One instance shared by every method, static and instance alike.
     */
    private static final LazySodiumAndroid lazySodium = new LazySodiumAndroid(new SodiumAndroid());

    private final Context appContext;
    private final byte[] seed;
    /**
     * Made from the seed directly, not through kdf. Its DID is the one getDid returns, and it is
     * the pair passed with app key posts.
     */
    private final DidKeys masterKeys;
    /**
     * Null until initDataCustodian runs; publishAppKey and rotateAppKey use it without a check.
     */
    private DataCustodian dataCustodian;

    private CryptoKey(Context appContext, byte[] seed) throws SodiumException {
        this.appContext = appContext;
        this.seed = seed;
        this.masterKeys = toDidKeys(lazySodium.cryptoSignSeedKeypair(seed));
    }

    /**
     * Restores the master key from the app's files, making it on first use.
     */
    public static void fromSecureStorage(Context context, KeyRestorer restorer, IKeyChainActivity keyChain) {
        // Runs on the calling thread, file I/O included, and reports through the restorer before
        // returning.
        try {
            byte[] seed = readOrCreateSeed(new File(context.getFilesDir(), MASTER_SEED_FILE));
            restorer.onRestoreSuccess(new CryptoKey(context.getApplicationContext(), seed));
        } catch (IOException | SodiumException e) {
            restorer.onRestoreError(e);
        }
    }

    /**
     * Restores the generic seed stored under the id in the app's files, making it on first use.
     */
    public static void fromSecureStorage(Context context, String id, KeyRestorer restorer, IKeyChainActivity keyChain) {
        try {
            // The id is used directly as the file name in the files directory.
            byte[] seed = readOrCreateSeed(new File(context.getFilesDir(), id));
            DidKeys keys = toDidKeys(lazySodium.cryptoSignSeedKeypair(seed));
            // Capacity of 64 characters: two hex digits per seed byte.
            SecureCharBuffer seedBuffer = SecureCharBuffer.withCapacity(SEED_BYTES * 2);
            seedBuffer.append(LazySodium.toHex(seed));
            restorer.onGenericRestoreSuccess(keys, id, seedBuffer);
        } catch (IOException | SodiumException e) {
            restorer.onRestoreError(e);
        }
    }

    /**
     * Synchronized on the class, so two first uses of the same file cannot each write a different
     * seed.
     */
    private static synchronized byte[] readOrCreateSeed(File seedFile) throws IOException {
        if (seedFile.exists()) {
            // The file holds hex text, and trim drops a trailing newline or surrounding spaces.
            return LazySodium.toBin(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8).trim());
        }

        Log.i(TAG, "Creating a new seed at " + seedFile.getName());
        byte[] seed = lazySodium.randomBytesBuf(SEED_BYTES);
        // Written as hex, the same form the read above expects.
        Files.write(seedFile.toPath(), LazySodium.toHex(seed).getBytes(StandardCharsets.UTF_8));
        return seed;
    }

    public static File getOypSeedFile(Context context, String did) {
        return new File(context.getFilesDir(), String.format(OYP_SEED_FILE, did));
    }

    public String getDid() {
        return masterKeys.getDid();
    }

    /**
     * The DID is the Base58 of the first 16 bytes of the public key; the verkey is the Base58 of
     * the whole key.
     */
    public static DidKeys toDidKeys(KeyPair keys) {
        byte[] publicKey = keys.getPublicKey().getAsBytes();
        // Sixteen bytes give a DID of about 22 Base58 characters, and 32 bytes give a verkey of
        // about 44.
        return new DidKeys(Base58.encode(Arrays.copyOf(publicKey, 16)), Base58.encode(publicKey), keys);
    }

    private static byte[] kdf(byte[] masterKey, long keyId, String context) throws SodiumException {
        byte[] subKey = new byte[SEED_BYTES];
        // libsodium reads exactly 8 context bytes, so shorter contexts are zero-padded.
        byte[] contextBytes = Arrays.copyOf(context.getBytes(StandardCharsets.UTF_8), KDF_CONTEXT_BYTES);
        // keyId picks the sub key: each id under the same context and master key gives a different
        // 32-byte key.
        if (lazySodium.cryptoKdfDeriveFromKey(subKey, SEED_BYTES, keyId, contextBytes, masterKey) != 0) {
            throw new SodiumException("Could not derive a sub key.");
        }
        return subKey;
    }

    /**
     * An Ed25519 secret key starts with the seed it was made from.
     */
    private static byte[] seedOf(KeyPair keys) {
        // The secret key is 64 bytes, and the copy keeps the first 32.
        return Arrays.copyOf(keys.getSecretKey().getAsBytes(), SEED_BYTES);
    }

    /**
     * Derives from the base pair's seed rather than from the master seed.
     */
    public static Key deriveKey(KeyPair base, long keyId, String context) throws SodiumException {
        return Key.fromBytes(kdf(seedOf(base), keyId, context));
    }

    public KeyPair deriveKeyPair(long keyId, String context) throws SodiumException {
        // The 32-byte sub key becomes the signing seed, so the same id and context always give the
        // same pair.
        return lazySodium.cryptoSignSeedKeypair(kdf(seed, keyId, context));
    }

    /**
     * Derives from the base keys, or from the master key when base is null.
     */
    public KeyPair deriveKeyPair(long keyId, String context, KeyPair base) throws SodiumException {
        if (base == null) {
            return deriveKeyPair(keyId, context);
        }
        return lazySodium.cryptoSignSeedKeypair(deriveKey(base, keyId, context).getAsBytes());
    }

    /**
     * Derives one level per numeric segment of the chain, e.g. "m/44'/0/1".
     */
    public KeyPair deriveKeyHierarchy(String context, String chain, KeyPair base) throws SodiumException {
        // Starts from base, which may be null, so the first level then comes from the master seed
        // and each later level from the previous pair.
        KeyPair keys = base;
        for (String segment : chain.split("/")) {
            // Non-digits are stripped, so "m" is skipped and "44'" becomes 44, the same as "44".
            // For "m/44'/0/1", pairs are derived with ids 44, 0 and 1 in turn.
            String keyId = segment.replaceAll("[^0-9]", "");
            if (!keyId.isEmpty()) {
                // Long.parseLong throws NumberFormatException when a segment's digits do not fit
                // in a long.
                keys = deriveKeyPair(Long.parseLong(keyId), context, keys);
            }
        }
        // A chain with no digits returns base unchanged, which may be null.
        return keys;
    }

    private static byte[] signDetached(byte[] message, DidKeys keys) throws SodiumException {
        // Detached Ed25519 signatures are 64 bytes.
        byte[] signature = new byte[64];
        if (!lazySodium.cryptoSignDetached(signature, message, message.length, keys.getKeys().getSecretKey().getAsBytes())) {
            throw new SodiumException("Could not sign the message.");
        }
        return signature;
    }

    /**
     * Detached Ed25519 signature in Base64, or null if signing fails.
     */
    public static String signMessageToBase64(String message, DidKeys keys) {
        try {
            return Base64.getEncoder().encodeToString(signDetached(message.getBytes(StandardCharsets.UTF_8), keys));
        } catch (SodiumException e) {
            Log.e(TAG, "Error signing message.", e);
            return null;
        }
    }

    /**
     * Same signature as signMessageToBase64, but in hex and with a failure thrown instead of
     * returned as null.
     */
    public static String signMessageToHex(String message, DidKeys keys) throws SodiumException {
        return LazySodium.toHex(signDetached(message.getBytes(StandardCharsets.UTF_8), keys));
    }

    /**
     * Seals the text to an Ed25519 public key; the result is hex.
     */
    public static String anonCrypt(String plaintext, Key publicKey) throws SodiumException {
        // Sealed boxes use Curve25519 keys, so the Ed25519 public key is converted first.
        byte[] curvePublicKey = new byte[32];
        if (!lazySodium.convertPublicKeyEd25519ToCurve25519(curvePublicKey, publicKey.getAsBytes())) {
            throw new SodiumException("Could not convert the public key.");
        }
        return lazySodium.cryptoBoxSealEasy(plaintext, Key.fromBytes(curvePublicKey));
    }

    public static String anonDecrypt(String cipher, KeyPair keys) throws SodiumException {
        // The whole Ed25519 pair is converted, matching anonCrypt; cipher must be the hex that
        // anonCrypt returns.
        return lazySodium.cryptoBoxSealOpenEasy(cipher, lazySodium.convertKeyPairEd25519ToCurve25519(keys));
    }

    private Key getVaultKey() throws SodiumException {
        // Derived again on every call from the seed with id 0 and context "vault"; nothing caches
        // it.
        return Key.fromBytes(kdf(seed, 0, VAULT_CONTEXT));
    }

    /**
     * The hex nonce followed by the hex secret box.
     */
    public String vaultCrypt(String value) throws SodiumException {
        // A fresh random nonce on each call, so the same value encrypts to different text every
        // time.
        byte[] nonce = lazySodium.randomBytesBuf(NONCE_BYTES);
        return LazySodium.toHex(nonce) + lazySodium.cryptoSecretBoxEasy(value, nonce, getVaultKey());
    }

    public String vaultDecrypt(String value) throws SodiumException {
        // The first 48 characters are the hex nonce, and a shorter value throws
        // StringIndexOutOfBoundsException.
        byte[] nonce = LazySodium.toBin(value.substring(0, NONCE_BYTES * 2));
        return lazySodium.cryptoSecretBoxOpenEasy(value.substring(NONCE_BYTES * 2), nonce, getVaultKey());
    }

    /**
     * The vault key sealed to the plugin's verkey.
     */
    public String encryptVaultKey(String verKey) throws SodiumException {
        // The verkey is the Base58 of a 32-byte Ed25519 public key, as toDidKeys makes it; the
        // vault key is sealed as hex.
        return anonCrypt(getVaultKey().getAsHexString(), Key.fromBytes(Base58.decode(verKey)));
    }

    /**
     * A password derived for the plugin's verkey, vault encrypted.
     */
    public String getPluginPassword(String verKey) throws SodiumException {
        // The verkey's first eight characters become the KDF context, so verKey needs at least
        // eight. The password is the same each time, but its vault-encrypted form differs with
        // every nonce.
        return vaultCrypt(Base58.encode(kdf(getVaultKey().getAsBytes(), 0, verKey.substring(0, KDF_CONTEXT_BYTES))));
    }

    public void initDataCustodian(String apiKey) {
        String homeServer = SharedPrefs.getInstance(appContext).getValue(HOME_SERVER_PREFS_KEY);
        if (homeServer == null) {
            // Fallback when no home server has been saved in the prefs.
            homeServer = appContext.getString(R.string.defaultHomeServer);
        }
        dataCustodian = new DataCustodian(SharedPrefs.server(appContext, homeServer), apiKey);
    }

    public long getCurrentAppKeyId(String context) {
        return SharedPrefs.getInstance(appContext).getLong(String.format(APP_KEY_ID_PREFS_KEY, context));
    }

    /**
     * Posts the current app key of the context to the home server.
     */
    public void publishAppKey(String contextName, String context, KeyPair base, Callback callback) throws SodiumException {
        // Posts the current id without changing it; a null base derives from the master seed.
        long keyId = getCurrentAppKeyId(context);
        DidKeys appKeys = toDidKeys(deriveKeyPair(keyId, context, base));
        dataCustodian.publishAppKey(masterKeys, contextName, appKeys, keyId, callback);
    }

    /**
     * Moves the context to its next key id and posts that key to the home server.
     */
    public void rotateAppKey(String packageName, String context, KeyPair base, Callback callback) throws SodiumException {
        long keyId = getCurrentAppKeyId(context) + 1;
        DidKeys appKeys = toDidKeys(deriveKeyPair(keyId, context, base));
        // The new id is saved before the post is sent, so later calls use it whatever the server
        // answers.
        SharedPrefs.getInstance(appContext).saveLong(String.format(APP_KEY_ID_PREFS_KEY, context), keyId);
        dataCustodian.rotateAppKey(masterKeys, packageName, appKeys, keyId, callback);
    }

    /**
     * Adds the DID-auth headers. The signature (X-Signature, Base64 detached Ed25519) covers the
     * lines: method, path with query, master DID, X-Timestamp (epoch seconds), X-Nonce, one
     * "name:value" line per header already on the request (lowercase names, sorted, listed in
     * X-Signed-Headers), then the lowercase hex SHA-256 of the body.
     */
    public static Request signRequest(Request request, DidKeys signingKeys, String masterDid) {
        String timestamp = Long.toString(Instant.now().getEpochSecond());
        // Sixteen random bytes as 32 lowercase hex characters.
        String nonce = LazySodium.toHex(lazySodium.randomBytesBuf(16)).toLowerCase(Locale.ROOT);
        StringBuilder message = new StringBuilder(request.method()).append('\n')
                .append(request.url().encodedPath());
        if (request.url().encodedQuery() != null) {
            message.append('?').append(request.url().encodedQuery());
        }
        // A null master DID is signed as an empty line, and the X-Master-DID header is then left
        // out.
        message.append('\n').append(masterDid == null ? "" : masterDid)
                .append('\n').append(timestamp)
                .append('\n').append(nonce).append('\n');
        // Sorted, lowercased and merged by name. Only headers already on the request are signed,
        // not the X- headers added below. For example, Accept and Content-Type add "accept:…" and
        // then "content-type:…".
        TreeSet<String> names = new TreeSet<>();
        for (String name : request.headers().names()) {
            names.add(name.toLowerCase(Locale.ROOT));
        }
        for (String name : names) {
            // request.header matches names case-insensitively and, for a repeated header, returns
            // only its last value.
            message.append(name).append(':').append(request.header(name)).append('\n');
        }
        // The body hash is the last line, with no newline after it.
        message.append(hashBody(request.body()));

        // header() replaces any value the request already had under these names.
        Request.Builder builder = request.newBuilder()
                .header("X-DID", signingKeys.getDid())
                .header("X-Verkey", signingKeys.getVerKey())
                .header("X-Timestamp", timestamp)
                .header("X-Nonce", nonce)
                .header("X-Signed-Headers", String.join(",", names))
                .header("X-Signature", String.valueOf(signMessageToBase64(message.toString(), signingKeys)));
        if (masterDid != null) {
            builder.header("X-Master-DID", masterDid);
        }
        return builder.build();
    }

    private static String hashBody(RequestBody body) {
        // A request without a body hashes zero bytes.
        byte[] content = new byte[0];
        if (body != null) {
            try (Buffer buffer = new Buffer()) {
                body.writeTo(buffer);
                content = buffer.readByteArray();
            } catch (IOException e) {
                // When writing the body fails, content stays empty, so the hash covers no bytes,
                // as for a request without a body.
                Log.e(TAG, "Error reading the request body to sign.", e);
            }
        }
        byte[] hash = new byte[32];
        lazySodium.cryptoHashSha256(hash, content, content.length);
        return LazySodium.toHex(hash).toLowerCase(Locale.ROOT);
    }
}
