/*
 * Shows the asset list as an ordinary fragment, with view creation, selection, headings and
 * balance checks all carried out by its own AssetListFragmentOps. The list mode is fixed by the
 * constructor and passed to ops on every setup call, while the caller supplies which assets to
 * exclude. Handler setters and refresh update the base class before ops.
 */
package com.dranoren.digitalwallet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.IProgressHandler;

import java.util.List;

import org.stellar.sdk.Asset;

public class AssetListFragment extends BaseFragment {

    private static final String TAG = "AssetListFragment";
    /**
     * Final, so an instance always lists in the mode it was built with.
     */
    private final TokenValueAdapter.ListMode mode;
    private final AssetListFragmentOps ops = new AssetListFragmentOps();

    public AssetListFragment(TokenValueAdapter.ListMode mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment with ops before ops builds the view.
        ops.setSelf(this);
        return ops.onCreateView(inflater, container, savedInstanceState);
    }

    public boolean cardHasBalance() {
        // The answer comes wholly from ops.
        return ops.cardHasBalance();
    }

    public void setAssetSelector(IAssetSelector listener) {
        ops.setAssetSelector(listener);
    }

    /**
     * Two overloads take either a literal heading or a string resource ID, and both forward to
     * ops.
     */
    public void setUseHeading(String heading) {
        ops.setHeading(heading);
    }

    public void setUseHeading(int headingID) {
        ops.setHeading(headingID);
    }

    public void setup(StellarClient crypto, List<Asset> exclude) {
        ops.setup(crypto, mode, exclude);
    }

    @Override
    public void setProgressHandler(IProgressHandler handler) {
        super.setProgressHandler(handler);
        ops.setProgressHandler(handler);
    }

    @Override
    public void setErrorHandler(IStellarRemoteErrorHandler handler) {
        super.setErrorHandler(handler);
        ops.setErrorHandler(handler);
    }

    @Override
    public void refresh() {
        super.refresh();
        ops.refresh();
    }

    @Override
    public String getUniqueTag() {
        return ops.getUniqueTag();
    }
}
