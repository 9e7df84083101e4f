package com.dranoren.digitalwallet.helper;

import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarToml;

/**
 * A class implementing this interface can be given to the asset selector UI object.
 */
public interface IAssetSelector {
    /**
     * This is called after the user submits a browse and there is no data associated with the
     * asset on the user's account. An example is if using an activity the asset buttons are enabled
     * or disabled.
     */
    void onNoTrustLine(String asset, String address);

    /**
     * This method should be called after BrowseOnClickListener is invoked and there are no errors with the
     * requesting the asset's data.
     */
    void onAssetBrowse();
    /**
     * Called when an asset code and the account address that issues it are chosen.
     */
    void onAssetSelected(String assetCode, String accountAddress);

    /**
     * Called with the domain's stellar.toml and currency details after a search succeeds.
     */
    void onAssetSearched(StellarToml domainToml, OrgCurrency orgCurrency);
}
