/*
 * Carries a single derived key, or null, through a Parcel as one byte array; the key service
 * returns it from deriveSeed.
 */
package com.dranoren.dlt;

import android.os.Parcel;
import android.os.Parcelable;

import com.goterl.lazysodium.utils.Key;

/**
 * A derived seed, possibly null, as it crosses the key service's Binder.
 */
public class CryptoSeed implements Parcelable {
    private final Key key;

    public CryptoSeed(Key key) {
        this.key = key;
    }

    protected CryptoSeed(Parcel in) {
        byte[] bytes = in.createByteArray();
        // writeToParcel writes a null array for a null key and createByteArray gives that null
        // back, so a missing seed survives the round trip as null.
        key = bytes == null ? null : Key.fromBytes(bytes);
    }

    public Key getKey() {
        return key;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(key == null ? null : key.getAsBytes());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CryptoSeed> CREATOR = new Creator<CryptoSeed>() {
        @Override
        public CryptoSeed createFromParcel(Parcel in) {
            return new CryptoSeed(in);
        }

        @Override
        public CryptoSeed[] newArray(int size) {
            return new CryptoSeed[size];
        }
    };
}
