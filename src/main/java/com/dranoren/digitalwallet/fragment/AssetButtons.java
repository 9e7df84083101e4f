/*
 * Binds a row of asset action buttons to an existing view, forwards each tap to a handler, and
 * holds the asset currently shown. loadAssetDetails records the asset code and, for a non-null
 * issuer, looks up cached details, loads their image and reports the label. getAsset then turns
 * that state into a Stellar Asset.
 */
package com.dranoren.digitalwallet.fragment;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.databinding.AssetButtonsBinding;
import com.dranoren.digitalwallet.helper.IAsssetButtonHandler;
import com.squareup.picasso.Picasso;

import org.stellar.sdk.Asset;

public class AssetButtons {
    private static final String TAG = "AssetButtons";
    private AssetButtonsBinding binding;
    private IAsssetButtonHandler handler;
    private String assetCode = null;
    private OrgCurrency accountDetails = null;
    private Activity parent;

    /**
     * The view must already contain the button layout, since it is bound rather than inflated.
     * Listeners are attached here, so taps before any load still reach the handler.
     */
    public AssetButtons(Activity activity, View View, IAsssetButtonHandler handler) {
        parent = activity;
        binding = AssetButtonsBinding.bind(View);
        this.handler = handler;

        setOnClickListeners();
    }

    /**
     * Gives each action two tap targets, a button view and its icon, and routes both to the same
     * handler method.
     */
    private void setOnClickListeners() {
        // buttons and labels on the sub-wallet
        binding.vwPayButton.setOnClickListener(v -> handler.onPay());
        binding.imgPayAsset.setOnClickListener(v -> handler.onPay());
        binding.vwChargeButton.setOnClickListener(v -> handler.onCharge());
        binding.imgReceiveAsset.setOnClickListener(v -> handler.onCharge());
        binding.vwBuyButton.setOnClickListener(v -> handler.onBuy());
        binding.imgBuyAsset.setOnClickListener(v -> handler.onBuy());
        binding.vwSellButton.setOnClickListener(v -> handler.onSell());
        binding.imgSellAsset.setOnClickListener(v -> handler.onSell());
        binding.imgTransactions.setOnClickListener(v -> handler.onListTransactions());
        binding.vwHistory.setOnClickListener(v -> handler.onListTransactions());
    }

    public String getAssetCode() {
        return assetCode;
    }

    public OrgCurrency getAccountDetails() {
        return accountDetails;
    }

    /**
     * Needs loadAssetDetails to have set assetCode first. "XLM" maps to the native asset. Any
     * other code uses accountDetails, so it depends on an earlier successful issuer lookup.
     */
    public Asset getAsset() {
        Asset retVal;
        if (assetCode.equals("XLM")) {
            retVal = AssetList.nativeAsset;
        } else {
            retVal = accountDetails.toAsset();
        }
        return retVal;
    }

    /**
     * Returns false only when an issuer is given and no cached details match it and the code,
     * after a toast. Every other path returns true. Example: a null issuer with "XLM" labels "XLM"
     * and sets the Stellar icon, while a null issuer with "USD" changes neither label nor image.
     */
    public boolean loadAssetDetails(String issuer, String assetCode) {
        Log.d(TAG, String.format("Account details triggered for %s and %s", issuer, assetCode));

        // Stored before the lookup, so assetCode changes even when the lookup fails and false is
        // returned.
        this.assetCode = assetCode;

        if (issuer != null) {
            // find managed asset in cache
            accountDetails = AssetList.findAssetDetails(issuer, assetCode);
            if (accountDetails == null) {
                BaseApplication.getInstance().threadSafeToast(parent.getString(R.string.accountNoAsset));
                return false;
            }
        } else {
            accountDetails = null;
            if ((assetCode != null) && assetCode.equals("XLM")) {
                // native asset, permitted if details don't exist
                handler.onAssetLabelChanged("XLM");

                binding.imgBuyAsset.setImageResource(R.drawable.ic_stellar);
            }
        }

        // With a null issuer accountDetails has been cleared, so this runs only after a
        // successful lookup in this call.
        if (accountDetails != null) {
            Log.d(TAG, "Setting image URI for asset to " + accountDetails.getImage().toString());

            // The placeholder shows while the image loads, and the error drawable replaces it if
            // loading fails.
            Picasso.get().load(accountDetails.getImage())
                    .placeholder(R.drawable.ic_refresh)
                    .error(R.drawable.ic_error)
                    .into(binding.imgBuyAsset);

            handler.onAssetLabelChanged(accountDetails.getCode());
        }
        return true;
    }
}
