/*
 * Holds one principal of an organization, read by Gson. Fields without SerializedName map by their
 * Java names, such as "keybaseAccount". Only name and email have getters.
 */
package com.dranoren.digitalwallet.crypto;

import com.google.gson.annotations.SerializedName;

/**
 * Principal Class for Deserialization.
 */
public class OrgPrincipal {
    private String name;
    private String email;
    private String keybaseAccount;
    private String twitterAccount;
    private String githubAccount;
    private String telegramAccount;
    @SerializedName("id_photo_hash")
    private String idPhotoHash;
    @SerializedName("verification_photo_hash")
    private String verificationPhotoHash;

    /**
     * Default Constructor for deserialization.
     */
    public OrgPrincipal() {
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
