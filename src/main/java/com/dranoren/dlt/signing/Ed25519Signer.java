/*
 * Produces ed25519 signatures through libsodium for the Signer framework. Keys arrive as Base58
 * text and are decoded to raw bytes, and sign returns libsodium's combined signed message, not a
 * detached signature.
 */
package com.dranoren.dlt.signing;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.security.GeneralSecurityException;

import org.bitcoinj.core.Base58;

public class Ed25519Signer extends Signer<byte[]> {
    private static final String SIGNING_KEY_TYPE = "ed25519";
    private static final String ALGORITHM = "ed25519";
    /**
     * A single static libsodium binding, shared by all instances.
     */
    private static final LazySodiumAndroid lazySodium = new LazySodiumAndroid(new SodiumAndroid());

    static boolean supports(String curve) {
        return SIGNING_KEY_TYPE.equals(curve);
    }

    @Override
    public String algorithm() {
        return ALGORITHM;
    }

    @Override
    public byte[] signingKey(String str) {
        return Base58.decode(str);
    }

    @Override
    public byte[] sign(byte[] bytesToSign, byte[] signingKey) throws GeneralSecurityException {
        return signInternal(bytesToSign, signingKey);
    }

    private static byte[] signInternal(byte[] message, byte[] signingKey) throws GeneralSecurityException {
        try {
            // Signed message output holds the 64-byte signature followed by the message.
            byte[] signed = lazySodium.randomBytesBuf(message.length + 64);
            // Example: a 10-byte message gets a 74-byte buffer, and cryptoSign fills all of it, so
            // the random starting bytes do not remain.
            boolean success = lazySodium.cryptoSign(signed, message, message.length, signingKey);
            if (!success) throw new SodiumException("Could not sign your message.");

            return signed;
        } catch (SodiumException e) {
            // Callers only see GeneralSecurityException, the type that sign declares. It carries
            // the sodium message and the sodium exception's own cause, not the exception itself.
            throw new GeneralSecurityException(e.getMessage(), e.getCause());
        }
    }
}
