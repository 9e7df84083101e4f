/*
 * Presents the asset list as a bottom sheet by handing view creation and list behaviour to an
 * AssetListFragmentOps instance it owns. The fragment registers itself with ops before inflating.
 * Each handler setter and refresh goes to the base class first and then to ops, so both hold the
 * same handlers.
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

import java.util.ArrayList;
import java.util.List;

import org.stellar.sdk.Asset;

public class AssetListBottomSheetFragment extends BottomSheetBaseFragment {

    private static final String TAG = "AssetListBottomSheetFragment";
    private final AssetListFragmentOps ops = new AssetListFragmentOps();

    public static AssetListBottomSheetFragment newInstance() {
        return new AssetListBottomSheetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before ops.onCreateView, which builds the view for the fragment registered
        // here.
        ops.setSelf(this);
        return ops.onCreateView(inflater, container, savedInstanceState);
    }

    public void setSearchBoxText(int textID) {
        ops.setSearchBoxText(textID);
    }

    public void setAssetSelector(IAssetSelector selector) {
        ops.setAssetSelector(selector);
    }

    /**
     * Unlike AssetListFragment, the mode comes from the caller on each setup. The exclusion list
     * handed to ops holds a single null entry.
     */
    public void setup(StellarClient crypto, TokenValueAdapter.ListMode mode) {
        List<Asset> exclude = new ArrayList<>();
        exclude.add(null);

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
        // The tag is taken from ops rather than defined by this fragment.
        return ops.getUniqueTag();
    }
}
