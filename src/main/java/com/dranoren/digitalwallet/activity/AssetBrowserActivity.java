/*
 * Activity that shows a list of assets in an AssetListFragment and opens the asset detail screen
 * when the user picks one. Callers build the launching intent with browseAssetsIntent, which
 * stores the list mode as its enum name. onCreate turns that name back into a ListMode, then
 * builds the fragment in that mode, gives it an error handler, this activity as its selector, and
 * a shared progress handler, and adds it. Each onResume shows a loading message, resets the
 * fragment with empty data and queues a refresh, so the list reloads every time the screen returns
 * to the foreground.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarToml;
import com.dranoren.digitalwallet.databinding.ActivityBrowseAssetsBinding;
import com.dranoren.digitalwallet.fragment.AssetListFragment;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;

import java.util.Collections;

import static com.dranoren.digitalwallet.Constants.REBIND_TOKENS_TASK;

public class AssetBrowserActivity extends BaseActivity implements IAssetSelector {
    /**
     * onCreate reads this extra back with valueOf, which throws if the extra is missing or names
     * no ListMode, so launch this activity only through browseAssetsIntent.
     */
    private static final String LIST_MODE_EXTRA = "listMode";
    private static final String LIST_ASSETS_TASK = "browser/list";
    private static final String TAG = "AssetBrowser";
    private final FragmentManager fm = getSupportFragmentManager ();
    private AssetListFragment assetList;
    private ProgressHandler progressHandler;
    private ActivityBrowseAssetsBinding binding;

    public static Intent browseAssetsIntent(Activity from, TokenValueAdapter.ListMode mode) {
        Intent intent = new Intent (from, AssetBrowserActivity.class);
        // Stored as the enum's name string, for example a constant LIST is stored as "LIST" and
        // read back with ListMode.valueOf in onCreate.
        intent.putExtra (LIST_MODE_EXTRA, mode.name ());

        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The fragments are added anew below, so none is restored from the saved state.
        super.onCreate (null);

        binding = ActivityBrowseAssetsBinding.inflate (getLayoutInflater ()) ;
        setContentView (binding.getRoot ());
        binding.ivBack.setOnClickListener (v -> onBackPressed ()); 

        Window window = this.getWindow();
        // setStatusBarColor has no effect unless the window draws the system bar backgrounds. The
        // light-status-bar flag below switches the status bar icons to dark so they stay visible
        // on the white background.
        window.addFlags (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor (getColor (R.color.white));
        getWindow ().getDecorView ().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Throws NullPointerException when the extra is absent and IllegalArgumentException when
        // the name matches no ListMode constant.
        TokenValueAdapter.ListMode mode = TokenValueAdapter.ListMode.valueOf (getIntent ().getStringExtra (LIST_MODE_EXTRA));
        assetList = new AssetListFragment (mode);
        progressHandler = new ProgressHandler (this, binding.lblProgressLabel, binding.progressBar);
        progressHandler.setCompletedBehavior (REBIND_TOKENS_TASK, ProgressBehavior.hide);

        // The fragment receives its error handler, selector and progress handler before the
        // transaction below adds it, and so before onResume asks it to refresh.
        assetList.setErrorHandler (BaseApplication.getInstance ());
        assetList.setAssetSelector (this);
        assetList.setProgressHandler (progressHandler);

        // The fragment is added under its own unique tag; commit is asynchronous, so the fragment
        // attaches later on the main thread rather than during this call.
        fm.beginTransaction ().add (R.id.assetListFragmentContainer, assetList, assetList.getUniqueTag ()).show (assetList).commit ();
    }

    @Override
    protected void onResume() {
        super.onResume ();

        // Starts the loading task each time the screen resumes, with the browseLoadingAssets text
        // as its label.
        progressHandler.onTaskStarted (LIST_ASSETS_TASK, getString (R.string.browseLoadingAssets));
        assetList.setup (null, Collections.emptyList ());
        // Posting defers refresh to a later message on this thread's queue, so it runs after
        // onResume returns rather than inside it.
        new Handler ().post (assetList::refresh);
    }

    @Override
    public void onAssetSelected(String issuer, String assetCode) {
        // The callback receives the issuer first and the code second, but the intent builder takes
        // the code first, so the two arguments swap places here.
        startActivity (AssetDetailActivity.buildViewAssetDetailsIntent (this, assetCode, issuer));
    }

    @Override
    public void onAssetSearched(StellarToml orgDescr, OrgCurrency asset) {
        // A searched asset leads to the same detail screen, with the code and issuer taken from
        // the OrgCurrency.
        startActivity (AssetDetailActivity.buildViewAssetDetailsIntent (this, asset.getCode (), asset.getIssuer ()));
    }

    @Override
    public void onAssetBrowse() {

    }

    @Override
    public void onNoTrustLine(String issuer, String assetCode) {

    }
}
