/*
 * Carries an asset-list hash and its update time, exposed through getters.
 */
package com.dranoren.digitalwallet.crypto;

public class AssetListHash {
    private String hash;
    private float updated;

    public float getUpdated() {
        return updated;
    }

    public String getHash() {
        return hash;
    }
}
