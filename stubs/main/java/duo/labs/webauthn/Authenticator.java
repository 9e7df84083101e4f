// Stands in for an Android WebAuthn authenticator library: a platform authenticator that makes an
// EC P-256 key pair per credential (kept in the app's files) and signs assertions with it (ES256).
package duo.labs.webauthn;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import androidx.biometric.BiometricManager;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.google.gson.Gson;

import duo.labs.webauthn.exceptions.NoBiometricsError;
import duo.labs.webauthn.exceptions.VirgilException;
import duo.labs.webauthn.models.AttestationObject;
import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;
import duo.labs.webauthn.models.AuthenticatorGetAssertionResult;
import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;
import duo.labs.webauthn.models.PublicKeyCredentialDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Credentials are kept as one JSON file per id under files/webauthn. The library instead keeps
 * them in a Room database and its private keys in the Android key store.
 */
public class Authenticator {
    private static final long COSE_ALG_ES256 = -7;
    private static final byte FLAG_UP = 0x01;
    private static final byte FLAG_UV = 0x04;
    private static final byte FLAG_AT = 0x40;
    private static final Gson gson = new Gson();
    private static final Object lock = new Object();

    private final Context context;
    private final File store;

    /** A stored credential. */
    private static class StoredKey {
        String id;
        String rpId;
        String userHandle;
        String privateKey;
        long created;
        int signCount;
    }

    /**
     * Keys are software keys in the app's files: the key-store flags (authentication-bound keys,
     * keys inside the TEE) have no effect here.
     */
    public Authenticator(Context ctx, boolean testMode, boolean insideTee) throws VirgilException {
        this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.store = new File(context.getFilesDir(), "webauthn");
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new VirgilException("Couldn't create the credential store");
        }
    }

    public AttestationObject makeCredential(AuthenticatorMakeCredentialOptions options) throws VirgilException {
        boolean es256 = false;
        if (options.credTypesAndPubKeyAlgs != null) {
            for (Pair<String, Long> p : options.credTypesAndPubKeyAlgs) {
                es256 |= "public-key".equals(p.first) && p.second != null && p.second == COSE_ALG_ES256;
            }
        }
        if (!es256) {
            throw new VirgilException("No supported algorithm (ES256) among the relying party's");
        }
        String rpId = options.rpEntity.id;
        if (options.excludeCredentialDescriptorList != null) {
            for (PublicKeyCredentialDescriptor d : options.excludeCredentialDescriptorList) {
                StoredKey c = load(d.id);
                if (c != null && c.rpId.equals(rpId)) {
                    throw new VirgilException("A credential of this authenticator is excluded");
                }
            }
        }
        boolean verified = verifyUser(options.requireUserVerification);
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = gen.generateKeyPair();
            byte[] credId = new byte[32];
            new SecureRandom().nextBytes(credId);

            StoredKey c = new StoredKey();
            c.id = encode(credId);
            c.rpId = rpId;
            c.userHandle = options.userEntity != null && options.userEntity.id != null ? encode(options.userEntity.id) : null;
            c.privateKey = encode(keyPair.getPrivate().getEncoded());
            c.created = System.currentTimeMillis();
            c.signCount = 0;
            save(c);

            ByteArrayOutputStream authData = new ByteArrayOutputStream();
            authData.write(authenticatorData(rpId, (byte) (FLAG_UP | FLAG_AT | (verified ? FLAG_UV : 0)), 0));
            authData.write(new byte[16]); // AAGUID
            authData.write(credId.length >> 8);
            authData.write(credId.length & 0xff);
            authData.write(credId);
            authData.write(coseKey((ECPublicKey) keyPair.getPublic()));
            return new AttestationObject(authData.toByteArray());
        } catch (GeneralSecurityException | IOException e) {
            throw new VirgilException("Couldn't make the credential", e);
        }
    }

    /**
     * Signs authenticatorData || clientDataHash with the newest credential of the relying party
     * that the options allow.
     */
    public AuthenticatorGetAssertionResult getAssertion(AuthenticatorGetAssertionOptions options) throws VirgilException {
        StoredKey selected = null;
        for (StoredKey c : candidates(options)) {
            if (c.rpId.equals(options.rpId) && (selected == null || c.created > selected.created)) {
                selected = c;
            }
        }
        if (selected == null) {
            throw new VirgilException("No credential for " + options.rpId);
        }
        boolean verified = verifyUser(options.requireUserVerification);
        try {
            synchronized (lock) {
                selected.signCount++;
                save(selected);
            }
            byte[] authData = authenticatorData(options.rpId, (byte) (FLAG_UP | (verified ? FLAG_UV : 0)), selected.signCount);
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(decode(selected.privateKey))));
            sig.update(authData);
            sig.update(options.clientDataHash);
            return new AuthenticatorGetAssertionResult(decode(selected.id), authData, sig.sign(),
                    selected.userHandle != null ? decode(selected.userHandle) : null);
        } catch (GeneralSecurityException | IOException e) {
            throw new VirgilException("Couldn't sign the assertion", e);
        }
    }

    private List<StoredKey> candidates(AuthenticatorGetAssertionOptions options) throws VirgilException {
        List<StoredKey> result = new ArrayList<>();
        if (options.allowCredentialDescriptorList != null && !options.allowCredentialDescriptorList.isEmpty()) {
            for (PublicKeyCredentialDescriptor d : options.allowCredentialDescriptorList) {
                StoredKey c = load(d.id);
                if (c != null) {
                    result.add(c);
                }
            }
        } else {
            File[] files = store.listFiles();
            for (File f : files != null ? files : new File[0]) {
                result.add(read(f));
            }
        }
        return result;
    }

    /** User verification is the device's biometrics, as the host reports them. */
    private boolean verifyUser(boolean required) throws NoBiometricsError {
        boolean available = BiometricManager.from(context)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
        if (required && !available) {
            throw new NoBiometricsError("User verification needs enrolled biometrics");
        }
        return available;
    }

    /** rpIdHash || flags || signCount (big-endian). */
    private static byte[] authenticatorData(String rpId, byte flags, int signCount) throws GeneralSecurityException {
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(37).put(rpIdHash).put(flags).putInt(signCount).array();
    }

    /** COSE_Key of an EC2 P-256 public key: {1: 2, 3: -7, -1: 1, -2: x, -3: y}. */
    private static byte[] coseKey(ECPublicKey key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CBORGenerator gen = new CBORFactory().createGenerator(out)) {
            gen.writeStartObject(5);
            gen.writeFieldId(1);
            gen.writeNumber(2);
            gen.writeFieldId(3);
            gen.writeNumber(COSE_ALG_ES256);
            gen.writeFieldId(-1);
            gen.writeNumber(1);
            gen.writeFieldId(-2);
            gen.writeBinary(coordinate(key.getW().getAffineX()));
            gen.writeFieldId(-3);
            gen.writeBinary(coordinate(key.getW().getAffineY()));
            gen.writeEndObject();
        }
        return out.toByteArray();
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] result = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, result, 32 - n, n);
        return result;
    }

    private StoredKey load(byte[] credId) throws VirgilException {
        File f = new File(store, encode(credId));
        return f.isFile() ? read(f) : null;
    }

    private StoredKey read(File f) throws VirgilException {
        try {
            return gson.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), StoredKey.class);
        } catch (IOException e) {
            throw new VirgilException("Couldn't read credential " + f.getName(), e);
        }
    }

    private void save(StoredKey c) throws IOException {
        Files.write(new File(store, c.id).toPath(), gson.toJson(c).getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] decode(String data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
