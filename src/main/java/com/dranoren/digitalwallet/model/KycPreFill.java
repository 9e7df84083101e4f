/*
 * Holds KYC form data for one DID, passed between Android components as a Parcelable and cached on
 * disk as encrypted JSON. saveToFile marks the object pre-filled, serialises it with Gson,
 * encrypts the JSON with the key pair's public key and writes it to a per-DID file. fromFile
 * reverses this with the full key pair and returns null when the file is missing or cannot be read
 * or decrypted. The Parcel constructor and writeToParcel must handle the fields in the same order.
 */
package com.dranoren.digitalwallet.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dranoren.dlt.CryptoKey;
import com.dranoren.dlt.DidKeys;
import com.google.gson.Gson;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class KycPreFill implements Parcelable {

    /**
     * Gson skips static fields, so neither of these appears in the saved JSON.
     */
    private static final transient String TAG = "KycPreFill";
    private static final transient Gson gson = new Gson();

    /**
     * False for new objects. It is true on any object that saveToFile has run on, and in the copy
     * written to disk.
     */
    private boolean preFilled = false;
    private String emailAddress;
    private String firstName;
    private String middleName;
    private String lastName;
    private KycAddress address;
    private String did;

    public final static Parcelable.Creator<KycPreFill> CREATOR = new Creator<KycPreFill>() {

        @Override
        public KycPreFill createFromParcel(Parcel in) {
            return new KycPreFill(in);
        }

        @Override
        public KycPreFill[] newArray(int size) {
            return (new KycPreFill[size]);
        }

    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. preFilled comes last as an int, with 1 meaning true.
     */
    protected KycPreFill(Parcel in) {
        this.emailAddress = in.readString();
        this.firstName = in.readString();
        this.middleName = in.readString();
        this.lastName = in.readString();
        this.address = ((KycAddress) in.readParcelable(KycAddress.class.getClassLoader()));
        this.did = in.readString();
        this.preFilled = (in.readInt() == 1);
    }

    /**
     * Starts with an empty address and preFilled false; email and DID stay null until set.
     */
    public KycPreFill(String firstName, String middleName, String lastName) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        address = new KycAddress();
    }

    /**
     * Files go in the app's internal files directory and are named after the DID, so DID abc gives
     * abc-kyc.dat.
     */
    public static File getStorageFile(Context context, String did) {
        return new File(context.getFilesDir(), String.format("%s-kyc.dat", did));
    }

    /**
     * Returns null, not an empty object, in every failure case, so callers have to handle null.
     */
    public static KycPreFill fromFile(Context context, DidKeys keys) {
        File cacheFile = getStorageFile(context, keys.getDid());
        Log.d(TAG, "Cached KYC file target is " + cacheFile);
        if (cacheFile.exists()) {
            try {
                String encryptJson = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8);
                String json = CryptoKey.anonDecrypt(encryptJson, keys.getKeys());
                // Gson builds the object from the decrypted JSON, so preFilled comes back true for
                // anything written by saveToFile.
                return gson.fromJson(json, KycPreFill.class);
            } catch (IOException ie) {
                // A read failure deletes the file so the next save starts fresh; a failed delete
                // is only logged.
                Log.e(TAG, "Error reading cached KYC file; deleting existing file and returning null.", ie);
                if (!cacheFile.delete()) {
                    Log.w(TAG, "Error deleting cached KYC file after failed file read.");
                }
                return null;
            } catch (SodiumException e) {
                // A decryption failure returns null but keeps the file.
                Log.e(TAG, "Error decrypting the existing KYC file", e);
                return null;
            }
        } else {
            Log.d(TAG, "Cached KYC file does not exist, returning null");
            return null;
        }
    }

    /**
     * Failures are logged, not thrown, so the caller cannot tell whether the write succeeded.
     */
    public void saveToFile(Context context, DidKeys keys) {
        File cacheFile = getStorageFile(context, keys.getDid());
        try {
            // Set before serialising so the stored JSON records true; it also stays true in memory
            // if a later step fails.
            preFilled = true;
            String objectJson = gson.toJson(this);
            // Encrypts with only the public key; reading it back in fromFile takes the full key
            // pair.
            String encryptJson = CryptoKey.anonCrypt(objectJson, keys.getKeys().getPublicKey());
            // Files.write with no options creates or truncates the file, so each save replaces the
            // previous cache.
            Files.write(cacheFile.toPath(), encryptJson.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ie) {
            Log.e(TAG, "Error caching assets to file as JSON", ie);
        } catch (SodiumException e) {
            Log.e(TAG, "Error encrypting KYC cache to disk.", e);
        }
    }

    public boolean isPreFilled() {
        return preFilled;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Creates an empty address on demand for objects whose address is null, such as ones parsed
     * from JSON with no address.
     */
    public KycAddress getAddress() {
        if (address == null) {
            address = new KycAddress();
        }
        return address;
    }

    public void setDid(String did) {
        this.did = did;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(emailAddress);
        parcel.writeString(firstName);
        parcel.writeString(middleName);
        parcel.writeString(lastName);
        // Nested Parcelable; the Parcel constructor reads it back with KycAddress's class loader.
        parcel.writeParcelable(address, i);
        parcel.writeString(did);
        parcel.writeInt((preFilled) ? 1 : 0);
    }
}
