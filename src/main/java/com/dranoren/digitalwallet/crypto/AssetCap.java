/*
 * Plain holder for one browse-list row, with read-only access to the asset code, its issuer and
 * its holder count.
 */
package com.dranoren.digitalwallet.crypto;

/**
 * One entry of the browse list from the API: an asset and how many accounts hold it.
 */
public class AssetCap {
    private String code;
    private String issuer;
    private long accounts;

    public String getCode() {
        return code;
    }

    public String getIssuer() {
        return issuer;
    }

    public long getAccounts() {
        return accounts;
    }
}
