/*
 * Carries a key pair, or null, through a Parcel as two byte arrays, public key first and secret
 * key second. The static write and read helpers are shared with DidKeys, so both classes lay out
 * keys the same way.
 */
package com.dranoren.dlt;

import android.os.Parcel;
import android.os.Parcelable;

import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;

/**
 * A key pair, possibly null, as it crosses the key service's Binder.
 */
public class CryptoKeyPair implements Parcelable {
    private final KeyPair keys;

    public CryptoKeyPair(KeyPair keys) {
        this.keys = keys;
    }

    protected CryptoKeyPair(Parcel in) {
        keys = readKeyPair(in);
    }

    public KeyPair getKeys() {
        return keys;
    }

    /**
     * A null pair is written as two null arrays, so readers always consume exactly two arrays
     * whether or not a pair was present.
     */
    static void writeKeyPair(Parcel dest, KeyPair keys) {
        dest.writeByteArray(keys == null ? null : keys.getPublicKey().getAsBytes());
        dest.writeByteArray(keys == null ? null : keys.getSecretKey().getAsBytes());
    }

    static KeyPair readKeyPair(Parcel in) {
        byte[] publicKey = in.createByteArray();
        byte[] secretKey = in.createByteArray();
        // Only the public array decides null, because a pair written by writeKeyPair always has
        // both arrays or neither.
        return publicKey == null ? null : new KeyPair(Key.fromBytes(publicKey), Key.fromBytes(secretKey));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeKeyPair(dest, keys);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CryptoKeyPair> CREATOR = new Creator<CryptoKeyPair>() {
        @Override
        public CryptoKeyPair createFromParcel(Parcel in) {
            return new CryptoKeyPair(in);
        }

        @Override
        public CryptoKeyPair[] newArray(int size) {
            return new CryptoKeyPair[size];
        }
    };
}
