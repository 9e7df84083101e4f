/*
 * Reads and writes the wallet's settings in SharedPrefs, and its static getters let other screens
 * read the network, base asset, beta flag and notification email without opening this screen.
 * onCreate fills each row from the stored values and gives each a chooser that saves at once; the
 * email is the exception and is saved in onPause when it has changed. The base-asset chooser loads
 * a wallet client first, then shows the asset sheet, whose IAssetSelector callbacks end in
 * saveBaseAsset.
 */
package com.dranoren.digitalwallet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.StellarToml;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivitySettingsValueBinding;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.db.PayDao;
import com.dranoren.digitalwallet.db.PayDatabase;
import com.dranoren.digitalwallet.fragment.AssetListBottomSheetFragment;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.model.TransactionViewModel;
import com.dranoren.digitalwallet.model.VisaTransferViewModel;
import com.dranoren.dlt.SharedPrefs;
import com.dranoren.updates.InAppUpdateActivity;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * The wallet's settings: network, base asset, API server, notification email, the update check
 * and beta updates, the linked rewards key, resetting the stored history and the app's DID.
 * Network, server and beta updates take effect at the next start of the app.
 */
public class ValueSettingsActivity extends BaseActivity implements IAssetSelector {
    private static final String TAG = "ValueSettingsActivity";
    /**
     * Preference keys read by the static getters below and written by this screen.
     */
    private static final String TESTNET_PREFS_KEY = "settings/value/testnet";
    private static final String BASE_ASSET_PREFS_KEY = "settings/value/baseAsset";
    private static final String EMAIL_PREFS_KEY = "settings/value/email";
    private static final String BETA_UPDATES_PREFS_KEY = "settings/value/betaUpdates";
    /**
     * Labels shown in the rows and dialogs; LIVE_SERVER is also the value stored when the live
     * server is chosen.
     */
    private static final String MAIN_NET = "Main net";
    private static final String TEST_NET = "Test net";
    private static final String LIVE_SERVER = "Live";

    private ActivitySettingsValueBinding binding;
    private ProgressHandler progressHandler;
    private AssetListBottomSheetFragment assetSheet;

    public static boolean isTestNet(Context context) {
        // False when never set, so the main net is the default.
        return SharedPrefs.getInstance(context).getBoolean(TESTNET_PREFS_KEY, false);
    }

    public static boolean isBetaEnrolled(Context context) {
        return SharedPrefs.getInstance(context).getBoolean(BETA_UPDATES_PREFS_KEY, false);
    }

    /**
     * The base asset values are shown in, or null for the native asset.
     */
    public static OrgCurrency getChosenBaseAsset(Context context) {
        String key = SharedPrefs.getInstance(context).getValue(BASE_ASSET_PREFS_KEY);
        // The stored key is turned back into a currency by getAssetByAssetKey; saveBaseAsset
        // writes it with getAssetKey from the code and issuer.
        return key == null ? null : AssetList.getAssetByAssetKey(key);
    }

    public static String getChosenBaseAssetCode(Context context) {
        OrgCurrency baseAsset = getChosenBaseAsset(context);
        // "NATIVE" is the label for the native asset, shown here and as the unit of values in
        // ShopActivity.
        return baseAsset == null ? "NATIVE" : baseAsset.getCode();
    }

    public static String getNotificationEmail() {
        // Uses the application instance, so no activity is needed; null when no email was saved.
        return SharedPrefs.getInstance(BaseApplication.getInstance()).getValue(EMAIL_PREFS_KEY);
    }

    public static void saveNotificationEmail(String email) {
        SharedPrefs.getInstance(BaseApplication.getInstance()).saveValue(EMAIL_PREFS_KEY, email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsValueBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        progressHandler = new ProgressHandler(this, null, binding.progressBar);
        progressHandler.setCompletedBehavior("crypto/rebind", ProgressBehavior.hide);

        binding.ivBack.setOnClickListener(v -> finish());
        binding.ddlNetwork.setText(isTestNet(this) ? TEST_NET : MAIN_NET);
        // The stored server is shown only when it equals the demo label; anything else, nothing
        // stored included, shows as Live.
        binding.ddlApiServer.setText(getString(R.string.valueSettingsDemo).equals(getServer()) ? getServer() : LIVE_SERVER);
        bindBaseAsset();
        binding.txtEmail.setText(getNotificationEmail());
        binding.switchBetaUpdates.setChecked(isBetaEnrolled(this));
        bindRewardsKey();

        binding.rlNetwork.setOnClickListener(v -> chooseNetwork());
        binding.rlApiServer.setOnClickListener(v -> chooseServer());
        binding.rlBaseAsset.setOnClickListener(v -> chooseBaseAsset());
        binding.rlCheckUpdates.setOnClickListener(v ->
                startActivity(InAppUpdateActivity.getCheckForUpdatesIntent(this, SplashActivity.class)));
        // Saved as soon as the switch changes; SplashActivity reads it through isBetaEnrolled.
        binding.switchBetaUpdates.setOnCheckedChangeListener((v, checked) ->
                SharedPrefs.getInstance(this).saveBoolean(BETA_UPDATES_PREFS_KEY, checked));
        binding.rlResetTransactions.setOnClickListener(v -> resetTransactions());
        // Shows the app keys' DID as the plain text of a dialog.
        binding.rlGetDid.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(BaseApplication.getInstance().getAppKeys().getDid()).create().show());
    }

    /**
     * The wallet key linked to the rewards account that the rewards link stored, and when.
     */
    private void bindRewardsKey() {
        String member = UpdateRewardsPkActivity.getStoredAccountPref(this);
        // Nothing is shown until the rewards link has stored a member account.
        if (member == null) {
            return;
        }
        BaseApplication.getInstance().getApi().getRewardsPublicKey(member, response -> {
            // A null or failed response leaves both rows as laid out, with no message.
            if (response != null && response.isSuccess()) {
                runOnUiThread(() -> {
                    binding.lblRewardsPK.setText(StellarClient.prettyPrintAccountId(response.getPublicKey()));
                    binding.lblUpdatedDate.setText(response.getUpdatedDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)));
                });
            }
            return null;
        });
    }

    /**
     * Empties the stored payments and Visa transfers; the database is not used on the main thread.
     */
    private void resetTransactions() {
        new Thread(() -> {
            PayDao dao = PayDatabase.getInstance(this).payDao();
            // All stored payments are loaded and passed to deleteTransactions, then the same is
            // done for card transfers; the toast comes after both calls return.
            new TransactionViewModel(Injection.provideTransactionDataSource(this)).deleteTransactions(dao.loadAllTransactions());
            new VisaTransferViewModel(Injection.provideVisaTransferDataSource(this)).deleteVisaTransactions(dao.loadAllVisaTransactions());
            BaseApplication.getInstance().threadSafeToast("The stored transactions were reset.");
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        String email = binding.txtEmail.getText().toString();
        String saved = getNotificationEmail();
        // A null saved email is compared as empty, so an empty field does not write anything; any
        // other change is saved, clearing the field included.
        if (!email.equals(saved == null ? "" : saved)) {
            saveNotificationEmail(email);
        }
    }

    private String getServer() {
        return SharedPrefs.getInstance(this).getValue(Constants.IS_DEMO_PREFS_KEY);
    }

    private void chooseNetwork() {
        String[] choices = {MAIN_NET, TEST_NET};
        new AlertDialog.Builder(this)
                .setItems(choices, (dialog, which) -> {
                    // which is the tapped index in choices, so the flag is true only for Test net
                    // at index 1.
                    SharedPrefs.getInstance(this).saveBoolean(TESTNET_PREFS_KEY, which == 1);
                    binding.ddlNetwork.setText(choices[which]);
                    BaseApplication.getInstance().threadSafeToast("Restart the app to use the chosen network.");
                })
                .create().show();
    }

    /**
     * BaseApplication reads the choice at start: the demo server when it equals valueSettingsDemo.
     */
    private void chooseServer() {
        String[] choices = {LIVE_SERVER, getString(R.string.valueSettingsDemo)};
        new AlertDialog.Builder(this)
                .setItems(choices, (dialog, which) -> {
                    // The chosen label itself is stored: Live, or the demo string that getServer
                    // is later compared against.
                    SharedPrefs.getInstance(this).saveValue(Constants.IS_DEMO_PREFS_KEY, choices[which]);
                    binding.ddlApiServer.setText(choices[which]);
                    BaseApplication.getInstance().threadSafeToast("Restart the app to use the chosen server.");
                })
                .create().show();
    }

    private void bindBaseAsset() {
        binding.lblChosenBaseAsset.setText(getChosenBaseAssetCode(this));
    }

    /**
     * Offers the Digital World wallet's assets in a bottom sheet; the native row clears the choice.
     */
    private void chooseBaseAsset() {
        try {
            // The client is loaded before the sheet opens; its callback may run off the main
            // thread, so the sheet is built inside runOnUiThread.
            WalletCache.getClient(Constants.DIGITAL_WORLD_WALLET_NAME, BaseApplication.getInstance(), progressHandler, true, client -> {
                runOnUiThread(() -> {
                    assetSheet = AssetListBottomSheetFragment.newInstance();
                    assetSheet.setErrorHandler(BaseApplication.getInstance());
                    assetSheet.setProgressHandler(progressHandler);
                    // Picks in the sheet come back through this activity's IAssetSelector methods.
                    assetSheet.setAssetSelector(this);
                    assetSheet.show(getSupportFragmentManager(), assetSheet.getUniqueTag());
                    // The sheet's list needs its view before setup.
                    getSupportFragmentManager().executePendingTransactions();
                    assetSheet.setup(client, TokenValueAdapter.ListMode.balances);
                    assetSheet.refresh();
                });
                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error setting up stellar client for the base asset list", e);
        }
    }

    private void saveBaseAsset(String issuer, String code) {
        SharedPrefs prefs = SharedPrefs.getInstance(this);
        // A null issuer means the native asset: the key is removed, so getChosenBaseAsset returns
        // null again.
        if (issuer == null) {
            prefs.rmValue(BASE_ASSET_PREFS_KEY);
        } else {
            prefs.saveValue(BASE_ASSET_PREFS_KEY, AssetList.getAssetKey(code, issuer));
        }
        bindBaseAsset();
        // assetSheet is still null if the sheet was never opened.
        if (assetSheet != null) {
            assetSheet.dismiss();
        }
    }

    @Override
    public void onAssetSelected(String issuer, String code) {
        saveBaseAsset(issuer, code);
    }

    @Override
    public void onAssetSearched(StellarToml toml, OrgCurrency currency) {
        // A searched currency is saved the same way as a picked one, by its issuer and code.
        saveBaseAsset(currency.getIssuer(), currency.getCode());
    }

    @Override
    public void onAssetBrowse() {
    }

    @Override
    public void onNoTrustLine(String issuer, String code) {
    }
}
