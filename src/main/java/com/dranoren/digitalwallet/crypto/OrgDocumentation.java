/*
 * Carries an organization's descriptive block, read by Gson from uppercase ORG_* keys. Name, trade
 * name and URL feed StellarToml.searchDocumentation through the lowercase getters and toString.
 * getLogo sends the logo to the same icon-host path scheme as OrgCurrency.getImage, and
 * getOriginalLogo returns the URI as deserialized.
 */
package com.dranoren.digitalwallet.crypto;

import android.net.Uri;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.dlt.SharedPrefs;
import com.google.gson.annotations.SerializedName;

/**
 * Documentation Class For Deserialization.
 */
public class OrgDocumentation {
    @SerializedName("ORG_NAME")
    private String name;
    @SerializedName("ORG_DBA")
    private String dba;
    @SerializedName("ORG_URL")
    private Uri url;
    @SerializedName("ORG_LOGO")
    private Uri logo;
    @SerializedName("ORG_DESCRIPTION")
    private String description;
    @SerializedName("ORG_PHYSICAL_ADDRESS")
    private String physicalAddress;
    @SerializedName("ORG_PHYSICAL_ADDRESS_ATTESTATION")
    private Uri physicalAddressAttestation;
    @SerializedName("ORG_PHONE_NUMBER")
    private String phone;
    @SerializedName("ORG_PHONE_NUMBER_ATTESTATION")
    private Uri phoneAttestation;
    @SerializedName("ORG_KEYBASE")
    private String keybaseAccount;
    @SerializedName("ORG_TWITTER")
    private String twitterAccount;
    @SerializedName("ORG_GITHUB")
    private String githubAccount;
    @SerializedName("ORG_OFFICIAL_EMAIL")
    private String email;
    @SerializedName("ORG_LICENSING_AUTHORITY")
    private String licensingAuthority;
    @SerializedName("ORG_LICENSE_TYPE")
    private String licenseType;
    @SerializedName("ORG_LICENSE_NUMBER")
    private String licenseNumber;

    /**
     * Default Constructor for deserialization.
     */
    public OrgDocumentation() {
    }

    public String getNameLower() {
        // Lowercased with the default locale for substring search, and null when no name was
        // deserialized.
        return name == null ? null : name.toLowerCase();
    }

    public String getName() {
        return name;
    }

    public String getDbaLower() {
        // Same null-safe lowercase copy as getNameLower, applied to the trade name.
        return dba == null ? null : dba.toLowerCase();
    }

    public String getDba() {
        return dba;
    }

    public Uri getUrl() { return url; }

    public Uri getOriginalLogo() {
        // The logo URI as deserialized, without the rewrite done by getLogo.
        return logo;
    }

    public Uri getLogo() {
        if (logo == null) {
            return null;
        }

        // Splits off the last path segment and its extension. For "/brand/logo.svg" that is
        // "logo.svg" and "svg"; a name with no dot gives the whole name as the extension.
        String logoName = logo.getPath().substring(logo.getPath().lastIndexOf("/") + 1);
        String logoNameExtension = logoName.substring(logoName.lastIndexOf(".") + 1);

        // SVG seem buggy on Android. If the resource is specified as an SVG, let's go ahead and make
        // it explicitly point to a PNG version on the icon host.
        if (logoNameExtension.equals("svg")) {
            // For host "org.example" and "logo.svg" the result is
            // "<server>/icons/org.example_logo.svg.png", using the SharedPrefs.server value or its
            // fallback.
            return Uri.parse(String.format("%s/icons/%s_%s.png", SharedPrefs.server(BaseApplication.getInstance(), "https://icons.example"),
                    logo.getHost(), logoName));
        } else {
            // Any other extension keeps the file name unchanged after the host prefix, for example
            // "<server>/icons/org.example_logo.png".
            return Uri.parse(String.format("%s/icons/%s_%s", SharedPrefs.server(BaseApplication.getInstance(), "https://icons.example"),
                    logo.getHost(), logoName));
        }
    }

    public String getDescription() {
        return description;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public Uri getPhysicalAddressAttestation() {
        return physicalAddressAttestation;
    }

    public String getPhone() {
        return phone;
    }

    public Uri getPhoneAttestation() {
        return phoneAttestation;
    }

    public String getKeybaseAccount() {
        return keybaseAccount;
    }

    public String getTwitterAccount() {
        return twitterAccount;
    }

    public String getGithubAccount() {
        return githubAccount;
    }

    public String getEmail() {
        return email;
    }

    public String getLicensingAuthority() {
        return licensingAuthority;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }
}
