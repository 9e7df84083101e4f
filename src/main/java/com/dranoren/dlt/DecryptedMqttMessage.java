/*
 * Holds the decrypted payload as a map that is only built from a Parcel and written back with
 * writeMap.
 */
package com.dranoren.dlt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A push notification whose payload was decrypted with the app keys.
 */
public class DecryptedMqttMessage implements Parcelable {
    private final Map<String, Object> decryptedPayload;

    @SuppressWarnings("unchecked")
    protected DecryptedMqttMessage(Parcel in) {
        // readHashMap returns a raw HashMap, hence the unchecked suppression; the class loader
        // lets nested Parcelable values be restored.
        decryptedPayload = in.readHashMap(DecryptedMqttMessage.class.getClassLoader());
    }

    public Map<String, Object> getDecryptedPayload() {
        // A null payload yields a new empty map on each call, and that map is not stored in the
        // field.
        return decryptedPayload == null ? new HashMap<>() : decryptedPayload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(decryptedPayload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Appends the map's own text, giving for example DecryptedMqttMessage{a=1}, or
        // DecryptedMqttMessagenull when the payload is null.
        return "DecryptedMqttMessage" + decryptedPayload;
    }

    public static final Creator<DecryptedMqttMessage> CREATOR = new Creator<DecryptedMqttMessage>() {
        @Override
        public DecryptedMqttMessage createFromParcel(Parcel in) {
            return new DecryptedMqttMessage(in);
        }

        @Override
        public DecryptedMqttMessage[] newArray(int size) {
            return new DecryptedMqttMessage[size];
        }
    };
}
