package com.dranoren.digitalwallet.helper;

import com.dranoren.digitalwallet.crypto.StellarClient;

/**
 * The list of functions an activity/fragment needs to
 * provide/implement for the asset list UI component to
 * retrieve its required properties.
 */
public interface IAssetList {
    /**
     * Used by the asset list view to get a StellarClient
     * instance associated with this view for transaction purposes.
     * @return The StellarClient instance to associates with this view calling.
     */
    StellarClient getWallet();

    /**
     * Gets the active asset code used by the tab view.
     * @return Returns the active asset or XLM if undefined.
     */
    String getAssetCode();
}
