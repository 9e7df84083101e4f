/*
 * Holds one validator entry, read by Gson from uppercase keys such as "PUBLIC_KEY". HISTORY is
 * mapped to an android Uri, so the Gson instance doing the reading needs a way to build a Uri from
 * that value. All fields are returned as stored, with no conversion.
 */
package com.dranoren.digitalwallet.crypto;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

/**
 * Validator Class for Deserialization.
 */
public class OrgValidator {
    @SerializedName("ALIAS")
    private String alias;
    @SerializedName("DISPLAY_NAME")
    private String displayName;
    @SerializedName("PUBLIC_KEY")
    private String publicKey;
    @SerializedName("HOST")
    private String host;
    @SerializedName("HISTORY")
    private Uri history;

    /**
     * Default Constructor for deserialization.
     */
    public OrgValidator() {
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getHost() {
        return host;
    }

    public Uri getHistory() {
        return history;
    }
}
