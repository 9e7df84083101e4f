package com.dranoren.digitalwallet.crypto;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Stellar-Toml Organizational Agreement Object (OAO).
 */
public class StellarToml {

    /**
     * Informational declaration of changes and revisions to the agreement.
     */
    @SerializedName("VERSION")
    private String version;

    /**
     * The Stellar network this agreement is valid for.
     */
    @SerializedName("NETWORK_PASSPHRASE")
    private String network;

    /**
     * The key responsible for signing this Toml.
     */
    @SerializedName("SIGNING_KEY")
    private String signingKey;

    /**
     * URI of the Federation service listed by the organization.
     */
    @SerializedName("FEDERATION_SERVER")
    private Uri federationServer;

    /**
     * URI of the web authentication service defined by the organization.
     */
    @SerializedName("AUTH_SERVER")
    private Uri authServer;

    /**
     * URI for the transfer server defined by the organization.
     */
    @SerializedName("TRANSFER_SERVER")
    private Uri transferServer;

    /**
     * URI for the transfer server **over** SEP 24.
     */
    @SerializedName("TRANSFER_SERVER_SEP0024")
    private Uri transferServerSep0024;

    /**
     * URI of the direct payment server exposed by this organization.
     */
    @SerializedName("DIRECT_PAYMENT_SERVER")
    private Uri directPaymentServer;

    /**
     * URI of the Know-Your-Customer (KYC) server the organization uses.
     */
    @SerializedName("KYC_SERVER")
    private Uri kycServer;

    /**
     * Contains a list of Stellar public keys associated with the organization.
     */
    @SerializedName("ACCOUNTS")
    private String[] accounts;

    /**
     * The URI for WebAuth authorization exposed by the organization.
     */
    @SerializedName("WEB_AUTH_ENDPOINT")
    private Uri webAuthEndpoint;

    /**
     * The URI to Horizon exposed by this organization.
     */
    @SerializedName("HORIZON_URL")
    private Uri horizonUrl;

    /**
     * For URI Scheme operations, this the public-key portion.
     */
    @SerializedName("URI_REQUEST_SIGNING_KEY")
    private String uriRequestSigningKey;

    /**
     * The {@link OrgDocumentation}, containing descriptive information about the organization.
     */
    @SerializedName("DOCUMENTATION")
    private OrgDocumentation orgDocumentation;

    /**
     * A list of {@link OrgPrincipal}, containing details around the principals of an organization.
     */
    @SerializedName("PRINCIPALS")
    private List<OrgPrincipal> orgPrincipals;

    /**
     * A list of {@link OrgValidator}, containing histories about each validator.
     */
    @SerializedName("VALIDATORS")
    private List<OrgValidator> orgValidators;

    /**
     * The list of {@link OrgCurrency} available to the organization.
     */
    @SerializedName("CURRENCIES")
    private List<OrgCurrency> orgCurrencies;

    /**
     * A Cache of the Asset Map for This Organization only populated after the method
     * getAssetDetailsMap is called for the first time
     */
    private final transient Map<String, OrgCurrency> assetDetailsMap = new HashMap<>();

    /**
     * Default constructor of the OAO.
     */
    public StellarToml() {
    }

    public OrgDocumentation getOrgDocumentation() {
        return orgDocumentation;
    }

    public List<OrgPrincipal> getOrgPrincipals() {
        return orgPrincipals;
    }

    public List<OrgCurrency> getOrgCurrencies() {
        // Never returns null. A missing CURRENCIES list yields a fresh empty list that is not
        // kept.
        return orgCurrencies != null ? orgCurrencies : new ArrayList<>();
    }

    public List<OrgValidator> getOrgValidators() {
        return orgValidators;
    }

    /**
     * Built lazily. An organization with no currencies leaves the map empty, so it is rebuilt on
     * every call, which costs nothing.
     */
    public Map<String, OrgCurrency> getAssetDetailsMap() {
        if (assetDetailsMap.size() == 0) {
            for (OrgCurrency orgCurrency : getOrgCurrencies()) {
                // Gives each currency a back-reference before it is indexed, so map values can
                // reach their owner.
                orgCurrency.setOrganization(this);

                String assetKey = AssetList.getAssetKey(orgCurrency.toAsset());
                // If two currencies produce the same key, the later one replaces the earlier one.
                assetDetailsMap.put(assetKey, orgCurrency);
            }
        }

        return assetDetailsMap;
    }

    /**
     * Finds an {@link OrgCurrency} by its issuing account and code.
     *
     * @param assetIssuer
     * @return
     */
    public OrgCurrency findAssetDetails(String assetIssuer, String assetCode) {
        // Make sure cache is built. Fetching the map will fill the cache if its uninitialized.
        getAssetDetailsMap();

        // The key is built from code then issuer, the argument order of AssetList.getAssetKey.
        // Returns null on a miss.
        return assetDetailsMap.getOrDefault(AssetList.getAssetKey(assetCode, assetIssuer), null);
    }

    /**
     * Only the candidate fields are lowercased, so subString must already be lowercase to match.
     */
    public boolean searchCurrencies(String subString) {
        return getOrgCurrencies().stream().anyMatch(
                org -> (org.getAnchorAssetSymbol() != null &&
                org.getAnchorAssetSymbolLower().contains(subString))
                    || (org.getCodeLower() != null && org.getCodeLower().contains(subString)));
    }

    public boolean searchDocumentation(String subString) {
        OrgDocumentation docs = getOrgDocumentation();
        if (docs == null) {
            return false;
        }

        // The URL match uses its full string form, so the scheme and host count toward the match
        // too.
        return (docs.getDba() != null && docs.getDbaLower().contains(subString)
                || (docs.getName() != null && docs.getNameLower().contains(subString))
                || (docs.getUrl() != null && docs.getUrl().toString().toLowerCase().contains(subString)));
    }
}
