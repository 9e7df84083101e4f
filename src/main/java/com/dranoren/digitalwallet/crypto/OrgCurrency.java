/*
 * Holds one currency entry of an organization, filled by Gson from snake_case keys. It can turn
 * its code and issuer into a Stellar SDK asset and gives lowercase copies of the code and anchor
 * symbol for searching. It also maps its image URI onto a PNG path on an icon host. The
 * organization link is not part of the data: it stays null until setOrganization is called, which
 * StellarToml.getAssetDetailsMap does while it builds its cache.
 */
package com.dranoren.digitalwallet.crypto;

import android.content.Context;
import android.net.Uri;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.dlt.SharedPrefs;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;

public class OrgCurrency {
    private String code;
    @SerializedName("code_template")
    private String codeTemplate;
    private String issuer;
    private String status;
    @SerializedName("display_decimals")
    private int displayDecimals;
    private String name;
    private String desc;
    private String conditions;
    private Uri image;
    @SerializedName("fixed_number")
    private long fixedNumber;
    @SerializedName("max_number")
    private long maxNumber;
    @SerializedName("is_unlimited")
    private boolean isUnlimited;
    @SerializedName("is_asset_anchored")
    private boolean isAssetAnchored;
    @SerializedName("anchor_asset_type")
    private String anchorAssetType;
    @SerializedName("anchor_asset")
    private String anchorAssetSymbol;
    @SerializedName("redemption_instructions")
    private String redemptionInstructions;
    @SerializedName("collateral_addresses")
    private List<String> collateralAddresses;
    @SerializedName("collateral_address_messages")
    private List<String> collateralAddressMessages;
    @SerializedName("collateral_address_signatures")
    private List<String> collateralAddressSignatures;
    private boolean regulated;
    @SerializedName("approval_server")
    private Uri approvalServer;
    @SerializedName("approval_criteria")
    private String approvalCriteria;
    @SerializedName("type")
    private String type;

    /**
     * Marked transient, so Gson neither reads nor writes it. It is only set through
     * setOrganization and is null until then.
     */
    private transient StellarToml organization;

    /**
     * Default Constructor for deserialization.
     */
    public OrgCurrency() {
    }

    public StellarToml getOrganization() {
        return organization;
    }

    /**
     * Used to route this object back to its owner organization.
     *
     * @param organization
     */
    public void setOrganization(StellarToml organization) {
        this.organization = organization;
    }


    /**
     * Convert this currency of an Org to a Stellar SDK {@link Asset}.
     *
     * @return
     */
    public Asset toAsset() {
        // Stays null when no code was deserialized, so callers must handle a null asset rather
        // than expect an exception.
        Asset assetRet = null;

        // Only code is checked here; issuer is passed through as it is, even when null.
        if (code != null) {
            assetRet = Asset.create(null, code, issuer);
        }

        return assetRet;
    }

    /**
     * A handy helper that depends on the higher level assumption of a Custom Asset type. Thus is
     * **NOT** generally appropriate for Anchor assets.
     *
     * @return
     */
    public AssetTypeCreditAlphaNum toCustomAsset() {
        // A plain cast, so the caller must know the asset is a credit asset. A null from toAsset
        // passes through the cast as null, and any non-credit asset raises ClassCastException.
        return (AssetTypeCreditAlphaNum) toAsset();
    }

    /**
     * Checks whether this currency is the CLEAR asset.
     *
     * @return
     */
    public boolean isClearAsset(Context appContext) {
        // Goes through toCustomAsset, so it carries the same cast requirement and gets a null
        // asset when code is missing.
        return AssetList.isAssetCLEAR(appContext, toCustomAsset());
    }

    public String getCodeLower() {
        // Lowercased with the default locale, so a search matches only if the search text is
        // lowercased the same way. StellarToml.searchCurrencies compares against this value.
        return code == null ? null : code.toLowerCase();
    }

    public String getCode() {
        return code;
    }

    public String getCodeTemplate() {
        return codeTemplate;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getStatus() {
        return status;
    }

    public int getDisplayDecimals() {
        return displayDecimals;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getConditions() {
        return conditions;
    }

    public Uri getOriginalImage() {
        // Returns the URI exactly as deserialized, without the icon-host rewrite that getImage
        // applies.
        return image;
    }

    public Uri getImage() {
        if (image == null) {
            return null;
        }

        // Takes the text after the last slash as the file name and the text after its last dot as
        // the extension. For path "/img/usd.svg" this gives "usd.svg" and "svg". A name with no
        // dot yields the whole name as the extension, because lastIndexOf returns -1.
        String imageName = image.getPath().substring(image.getPath().lastIndexOf("/") + 1);
        String imageExtension = imageName.substring(imageName.lastIndexOf(".") + 1);

        // SVG seem buggy on images. If the resource is specified as an SVG, let's go ahead and make
        // it explicitly point to a PNG version on the icon host.
        if (imageExtension.equals("svg")) {
            return Uri.parse(String.format("%s/icons/%s_%s.png", SharedPrefs.server(BaseApplication.getInstance(), "https://icons.example"),
                    image.getHost(), imageName));
        } else {
            // Keeps the original name, so "usd.png" on host "a.org" becomes
            // "<server>/icons/a.org_usd.png". The match on "svg" is case-sensitive, so "SVG" takes
            // this branch.
            return Uri.parse(String.format("%s/icons/%s_%s", SharedPrefs.server(BaseApplication.getInstance(), "https://icons.example"),
                    image.getHost(), imageName));
        }
    }

    public long getFixedNumber() {
        return fixedNumber;
    }

    public long getMaxNumber() {
        return maxNumber;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    public boolean isAssetAnchored() {
        return isAssetAnchored;
    }

    public String getAnchorAssetType() {
        return anchorAssetType;
    }

    public String getAnchorAssetSymbolLower() {
        // Null-safe lowercase copy used by StellarToml.searchCurrencies, which checks
        // getAnchorAssetSymbol for null before calling it.
        return anchorAssetSymbol == null ? null : anchorAssetSymbol.toLowerCase();
    }

    public String getAnchorAssetSymbol() {
        return anchorAssetSymbol;
    }

    public String getRedemptionInstructions() {
        return redemptionInstructions;
    }

    public List<String> getCollateralAddresses() {
        return collateralAddresses;
    }

    public List<String> getCollateralAddressMessages() {
        return collateralAddressMessages;
    }

    public List<String> getCollateralAddressSignatures() {
        return collateralAddressSignatures;
    }

    public boolean isRegulated() {
        return regulated;
    }

    public Uri getApprovalServer() {
        return approvalServer;
    }

    public String getApprovalCriteria() {
        return approvalCriteria;
    }

    public String getType() {
        return type;
    }
}
