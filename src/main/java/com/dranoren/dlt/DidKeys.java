/*
 * Bundles a DID, its verkey and the key pair so they can cross the key service's Binder together.
 */
package com.dranoren.dlt;

import android.os.Parcel;
import android.os.Parcelable;

import com.goterl.lazysodium.utils.KeyPair;

/**
 * A DID with its verkey (Base58 Ed25519 public key) and its Ed25519 key pair.
 */
public class DidKeys implements Parcelable {
    private final String did;
    private final String verKey;
    private final KeyPair keys;

    public DidKeys(String did, String verKey, KeyPair keys) {
        this.did = did;
        this.verKey = verKey;
        this.keys = keys;
    }

    protected DidKeys(Parcel in) {
        // Fields are read in the order writeToParcel writes them: did, verKey, then the two key
        // arrays handled by CryptoKeyPair. Changing one side alone shifts every later field.
        did = in.readString();
        verKey = in.readString();
        keys = CryptoKeyPair.readKeyPair(in);
    }

    public String getDid() {
        return did;
    }

    public String getVerKey() {
        return verKey;
    }

    public KeyPair getKeys() {
        return keys;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(verKey);
        // A null pair still writes two null arrays, so the layout stays fixed.
        CryptoKeyPair.writeKeyPair(dest, keys);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DidKeys> CREATOR = new Creator<DidKeys>() {
        @Override
        public DidKeys createFromParcel(Parcel in) {
            return new DidKeys(in);
        }

        @Override
        public DidKeys[] newArray(int size) {
            return new DidKeys[size];
        }
    };
}
