/*
 * Runs an asset exchange screen that trades one asset for another through strict-receive path
 * payments on the Stellar network. onCreate reads the wallet name, issuer and asset code from the
 * intent, makes CLEAR the source (buySource) and the chosen asset the target (buyTarget), then
 * asks WalletCache for a StellarClient; the client arrives through a callback that binds labels
 * and runs the first path search. Edits to the target amount, the preset tabs, the swap button and
 * the asset list fragment all rewrite buySource, buyTarget and the amount fields, and then trigger
 * balance refreshes and new path searches that store the cheapest TradePath and its rate.
 * Confirming checks the committed amount against that path, asks for biometrics, makes sure a
 * trust line exists, and submits the payment; success opens the dashboard.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OffersQueue;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.StellarToml;
import com.dranoren.digitalwallet.crypto.TradePath;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityExchangeBinding;
import com.dranoren.digitalwallet.fragment.AssetButtons;
import com.dranoren.digitalwallet.fragment.AssetListFragment;
import com.dranoren.digitalwallet.helper.BiometricConfirmation;
import com.dranoren.digitalwallet.helper.DelayedRunnable;
import com.dranoren.digitalwallet.helper.IAssetList;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.IAsssetButtonHandler;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.responses.AccountResponse;
import org.stellar.sdk.xdr.PathPaymentStrictReceiveResult;
import org.stellar.sdk.xdr.PathPaymentStrictReceiveResultCode;

/**
 * The activity serves as its own error handler, asset selector for the list fragment, asset-button
 * handler and transaction handler, so the fragment, AssetButtons and the confirmation flow all
 * call back into it. The ITransactionHandler methods near the end supply the task name,
 * confirmation text and payment execution that doTransactionAsync drives.
 */
public class ExchangeActivity extends AppCompatActivity implements IStellarRemoteErrorHandler, IAsssetButtonHandler, IAssetSelector, IAssetList, ITransactionHandler {
    private static final String TAG = "ExchangeActivity";

    /**
     * Intent extra keys written by createShopTransition and read by setValues, loadAssetDetails
     * and setupWalletAccess.
     */
    private static final String WALLET_NAME_EXTRA = "walletName";
    private static final String ISSUER_PK_EXTRA = "issuerPublicKey";
    private static final String ASSET_CODE_EXTRA = "assetCode";

    /**
     * Task names under which progressHandler tracks work; onCreate tells it to hide the progress
     * bar when FIND_PATHS_TASK completes.
     */
    private static final String FIND_PATHS_TASK = "path/find";
    private static final String PATH_PAYMENT_TASK = "pay/path";
    private static final String PATH_TRUST_TASK = "pay/trust";

    /**
     * Static, so every instance shares it. When it holds names, setBalance writes a zero balance
     * and updateAsset returns before touching the screen.
     */
    private static final AtomicReference<TokenValueAdapter.ListMode> mode = new AtomicReference<>();

    /**
     * Maps each failing path payment result code to a string resource. Codes not in the map,
     * success among them, fall back to 0 in processTransactionResult, which then reports "Unknown
     * error".
     */
    private static final Map<PathPaymentStrictReceiveResultCode, Integer> errorMessages = new HashMap<PathPaymentStrictReceiveResultCode, Integer>()
    {{
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_MALFORMED, R.string.paymentErrorMalformed);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_UNDERFUNDED, R.string.paymentErrorUnderfunded);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SRC_NO_TRUST, R.string.paymentErrorSrcNoTrust);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SRC_NOT_AUTHORIZED, R.string.paymentErrorSrcNoAuth);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NO_DESTINATION, R.string.paymentErrorNoDest);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NO_TRUST, R.string.paymentErrorNoTrust);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NOT_AUTHORIZED, R.string.paymentErrorNoAuth);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_LINE_FULL, R.string.paymentErrorLineFull);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NO_ISSUER, R.string.paymentErrorNoIssuer);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_TOO_FEW_OFFERS, R.string.paymentErrorTooFewOffers);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_OFFER_CROSS_SELF, R.string.paymentErrorCrossSelf);
        put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_OVER_SENDMAX, R.string.paymentErrorOverSendMax);
    }};

    private String walletName;
    /**
     * setupWalletAccess sets wallet and crypto to the same client for the intent's wallet name;
     * getBalance later replaces crypto with the client for the default wallet, which can be a
     * different wallet.
     */
    private StellarClient wallet;
    private StellarClient crypto;

    /**
     * Created with the balances list mode. It stays hidden in fragContainer until the source label
     * is tapped.
     */
    private final AssetListFragment assetListFragment = new AssetListFragment(TokenValueAdapter.ListMode.balances);
    /**
     * Checked for null in setBalance before it is asked to add a CLEAR trust line.
     */
    private IAssetSelector selector;
    private final FragmentManager fm = getSupportFragmentManager();

    private ProgressHandler progressHandler;

    private ActivityExchangeBinding binding;
    private ArrayList<TextView> tabItems =  new ArrayList<>();
    private String targetAssetCode;
    private String walletPK;

    /**
     * buySource is the asset spent and buyTarget the asset received; runPathFinder always searches
     * from the first to the second.
     */
    private Asset buySource;
    private Asset buyTarget;
    /**
     * onAssetSelected uses this to decide whether a picked asset replaces the source (true) or the
     * target.
     */
    private Boolean isBuy = true;
    /**
     * Cheapest path from the last search that returned paths, or null when none was found. Both
     * confirmation and payment read it.
     */
    private TradePath path;
    /**
     * Units of source asset per unit of target asset from that path; 0 when no path was found.
     */
    private double rate;
    private String walletID;
    private Throwable taskError;

    private BiometricConfirmation biometrics;
    private Handler uiExecutor;
    private Handler executor;
    private double amount;
    private DelayedRunnable<SeekBar> amountUpdater;
    /**
     * Turned off while code resets etTargetAmount so that the reset does not start a path search.
     */
    private boolean searchOnChangeText = true;
    private AssetButtons assetButtons;

    private OffersQueue offersQueue;

    /**
     * The first path search uses a fixed amount of 1 instead of the text field.
     */
    private boolean firstLoad = true;

    /**
     * Hands the issuer and asset code extras to AssetButtons; a false result makes onCreate stop
     * before any listeners are set.
     */
    private boolean loadAssetDetails() {
        String issuer = getIntent().getStringExtra(ISSUER_PK_EXTRA);
        String asset = getIntent().getStringExtra(ASSET_CODE_EXTRA);
        return assetButtons.loadAssetDetails(issuer, asset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are added anew below, so none is restored from the saved state.
        super.onCreate(null);
        // View binding must be inflated and set as content before any binding field is used below.
        binding = ActivityExchangeBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorGradientBg2));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // FIND_PATHS_TASK hides the bar on completion, while the other tasks keep the handler's
        // own completion behaviour.
        progressHandler = new ProgressHandler(this, null, binding.progressBar);
        progressHandler.setCompletedBehavior(FIND_PATHS_TASK, ProgressBehavior.hide);

        assetListFragment.setErrorHandler(this);
        assetListFragment.setProgressHandler(progressHandler);

        // The fragment is added once, hidden, and later only shown or hidden, so its state lives
        // for the whole activity.
        fm.beginTransaction().add(R.id.fragContainer, assetListFragment, assetListFragment.getUniqueTag()).hide(assetListFragment).commit();
        assetListFragment.setAssetSelector(this);
        assetButtons = new AssetButtons(this, binding.vwAssetButtons.getRoot(), this);
        // Without asset extras the method returns here, so the executors, wallet access and every
        // click listener stay unset.
        if (!loadAssetDetails()) {
            Log.w(TAG, "Account page loaded without asset code/issuer; cannot continue.");
            return;
        }

        // uiExecutor posts to the main thread. executor is bound to the looper of the thread
        // running onCreate, which is also the main thread, so delayed transaction work runs there
        // too.
        uiExecutor = new Handler(getMainLooper());
        executor = new Handler();
        // setValues must run before setupWalletAccess because the client callback passes buySource
        // and buyTarget to the path finder.
        setValues();
        // getBalance reads activeWallet's name, so the default wallet has to be loaded first.
        setDefaultWallet();
        // bindUI runs from the callback when the client arrives, and again right after, since the
        // client may not be ready yet. The first path search runs once the client is there.
        if(setupWalletAccess(stellarClient -> {
            bindUI();
            if (firstLoad)
                runPathFinder(buySource, buyTarget);
            return null;
        }))
        {
            getBalance();
            bindUI();
        }
        else
            return;

        // A false return from setupWalletAccess returns before this point, leaving the amount
        // field, tabs and buttons without listeners.
        setupTextWatcher();
        this.biometrics = new BiometricConfirmation(this);

        configTab();

        binding.ivBack.setOnClickListener(v ->
        {
            onBackPressed();
        });

        binding.ivSettings.setOnClickListener(v ->
        {
            startActivity(new Intent(this, ValueSettingsActivity.class));
        });

        // Swaps source and target: labels, title, balance label and the two asset fields trade
        // places, and both amounts reset to 0.00. Only the target field reset is guarded, since
        // only etTargetAmount has a text watcher.
        binding.imgExchange.setOnClickListener(v ->
        {

            uiExecutor.post(() -> {
                String oldTargetLabel = binding.tvTargetLabel.getText().toString();
                String oldSourceLabel = binding.tvSourceLabel.getText().toString();

                binding.tvTargetLabel.setText(oldSourceLabel);
                searchOnChangeText = false;
                binding.etTargetAmount.setText("0.00");
                searchOnChangeText = true;
                binding.tvSourceLabel.setText(oldTargetLabel);
                binding.etSourceAmount.setText("0.00");

                binding.tvReceivingV1.setText(oldSourceLabel);
                binding.tvBLabel.setText("Total " + oldTargetLabel);
                binding.tvTitle.setText("Exchange " + oldTargetLabel);

                targetAssetCode = AssetList.getAssetCode(buySource);
                sourceAssetCode = AssetList.getAssetCode(buyTarget);

                Asset temp = buySource;
                buySource = buyTarget;
                buyTarget = temp;

                if (targetAssetCode.equals("CLEAR")) {
                    binding.tvLabel.setText("I want CLEAR Reward");
                } else {
                    binding.tvLabel.setText("I want " + targetAssetCode);
                }
                // Only the balance is refreshed here; the next edit of the target amount starts a
                // new path search for the swapped pair.
                getBalance();
            });
        });

        // Toggles the asset list. Each time it is shown, it is set up again with the current
        // wallet and exclusions and refreshed.
        binding.tvSourceLabel.setOnClickListener(v ->
        {
            if(this.assetListFragment.isVisible())
            {
                fm.beginTransaction().hide(this.assetListFragment).commit();
            }
            else
            {
                assetListFragment.setup(wallet, getAssetExclusions());
                assetListFragment.refresh();
                fm.beginTransaction().show(this.assetListFragment).commit();
            }
        });

        binding.tvAction.setOnClickListener(this::confirmTransaction);
    }

    /**
     * Builds the exclusion list passed to the asset list fragment: a null entry and the asset
     * currently held by assetButtons.
     */
    private List<Asset> getAssetExclusions() {

        ArrayList<Asset> ret = new ArrayList<>();
        ret.add(null);
        ret.add(assetButtons.getAsset());
        return ret;
    }

    /**
     * Turns the intent extras into buyTarget. With no issuer and code XLM or NATIVE the target is
     * the native asset; with an issuer, the issuer and code are looked up in AssetList. walletPK
     * is filled from the issuer extra.
     */
    private void setValues() {

        targetAssetCode = getIntent().getStringExtra(ASSET_CODE_EXTRA);
        walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
        walletPK = getIntent().getStringExtra(ISSUER_PK_EXTRA);

        if (walletPK == null && (targetAssetCode.equals("XLM") || targetAssetCode.equals("NATIVE"))) {
            buyTarget = AssetList.nativeAsset;
        } else {
            if(walletPK == null && targetAssetCode == null) {
                buyTarget = null;
            } else {
                Log.d(TAG, String.format("Search for selecting asset details %s:%s", targetAssetCode, walletPK));
                buyTarget = AssetList.findAssetDetails(walletPK, targetAssetCode).toCustomAsset();
            }
        }

        // The source is reset to CLEAR on every call, matching the initial sourceAssetCode.
        buySource = AssetList.findAssetDetails(AssetList.CLEAR_ISSUER, "CLEAR").toCustomAsset();
    }

    /**
     * Binds labels for the current source. With a CLEAR or null source it refreshes the balance
     * and writes target labels, where CLEAR is shown as "CLEAR Reward". With any other source it
     * registers a balance callback on crypto that rewrites the labels and runs updateAsset on each
     * delivery.
     */
    private void bindUI() {
        if (sourceAssetCode == null || sourceAssetCode.equals("CLEAR")) {
            getBalance();
            uiExecutor.post(() -> {
                if (targetAssetCode == null || targetAssetCode.equals("CLEAR")) {
                    binding.tvTargetLabel.setText("CLEAR Reward");
                    binding.tvLabel.setText("I want CLEAR Reward");

                    // bind default amount
                    binding.tvReceivingV1.setText("0.00 CLEAR Reward");
                } else {
                    binding.tvTargetLabel.setText(targetAssetCode);
                    binding.tvLabel.setText("I want " + targetAssetCode);

                    // bind default amount
                    binding.tvReceivingV1.setText("0.00 " + targetAssetCode);
                }
                binding.tvTitle.setText(String.format(getString(R.string.exchange_asset), targetAssetCode));
            });
        } else {
            crypto.getBalancesAutoRefresh( balances -> {
                    uiExecutor.post(() -> {
                        binding.tvTitle.setText(String.format(getString(R.string.exchange_asset), targetAssetCode));
                        binding.tvBLabel.setText(String.format(getString(R.string.total_asset), sourceAssetCode));
                        binding.tvTargetLabel.setText(targetAssetCode);
                        // bind default amount
                        binding.tvReceivingV1.setText(String.format("0.00 %s", targetAssetCode));
                    });
                    updateAsset(balances);
                    return null;
            });
        }
    }

    /**
     * Wires the three preset tabs. Min passes the raw balance, while half and max divide the
     * source balance by rate to give target units; for example, a balance of 100 with rate 2 gives
     * 50 for max and 25 for half. With rate 0 the balance is used unchanged.
     */
    private void configTab() {
        tabItems.add(binding.tabMin);
        tabItems.add(binding.tabHalf);
        tabItems.add(binding.tabMax);

        binding.tabMin.setOnClickListener(view -> {
            selectTab(binding.tabMin);
            minAmount(getTotal());
        });

        binding.tabHalf.setOnClickListener(view -> {
            selectTab(binding.tabHalf);
            halfAmount(rate > 0 ? getTotal() / rate : getTotal());
        });

        binding.tabMax.setOnClickListener(view -> {
            selectTab(binding.tabMax);
            maxAmount(rate > 0 ? getTotal() / rate : getTotal());
        });
    }

    /**
     * Parses the displayed balance after removing thousands separators, so "1,234.50" becomes
     * 1234.5.
     */
    private double getTotal() {
        String total = binding.tvBalance.getText().toString().replaceAll(",", "");
        return Double.parseDouble(total);
    }

    /**
     * A zero total shows the zero-balance text and a total of 0.1 or more shows the
     * minimumSendAmount text. A smaller total is shown as is, so 0.05 becomes "0.05". Writing into
     * etTargetAmount fires the text watcher, so each preset also starts a path search.
     */
    private void minAmount(double total) {
        uiExecutor.post(() -> {
            if (total == 0) {
                binding.etTargetAmount.setText(R.string.walletZeroBalance);
            } else if (total >= 0.1) {
                binding.etTargetAmount.setText(R.string.minimumSendAmount);
            } else {
                binding.etTargetAmount.setText(AssetList.autoFormatDecimals(total));
            }
        });
    }

    /**
     * Shows half of the given total, so 50 becomes 25; zero shows the zero-balance text.
     */
    private void halfAmount(double total) {
        uiExecutor.post(() -> {
            if (total == 0) {
                binding.etTargetAmount.setText(R.string.walletZeroBalance);
            } else {
                binding.etTargetAmount.setText(AssetList.autoFormatDecimals(total / 2));
            }
        });
    }

    /**
     * Shows the full given total; zero shows the zero-balance text.
     */
    private void maxAmount(double total) {
        uiExecutor.post(() -> {
            if (total == 0) {
                binding.etTargetAmount.setText(R.string.walletZeroBalance);
            } else {
                binding.etTargetAmount.setText(AssetList.autoFormatDecimals(total));
            }
        });
    }

    /**
     * Background resource 0 clears the highlight, so only the selected tab keeps the rounded
     * background and white text.
     */
    private void selectTab(TextView selected) {
        for (TextView tab : tabItems) {
            tab.setBackgroundResource(tab == selected ? R.drawable.round_tab_item_bg : 0);
            tab.setTextColor(tab == selected ? Color.WHITE : Color.BLACK);
        }
    }

    /**
     * The wallet whose client getBalance requests. setDefaultWallet loads it in onCreate.
     */
    private  Wallet activeWallet = null;


    private void setDefaultWallet() {
        activeWallet = Wallet.getDefaultWallet(getApplicationContext());
    }




    /**
     * Only afterTextChanged acts, and only while searchOnChangeText is true, so programmatic
     * resets do not start searches.
     */
    private void setupTextWatcher() {


        binding.etTargetAmount.addTextChangedListener(new android.text.TextWatcher() {


            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                if(searchOnChangeText) {
                    textChanged();
                }
            }
        });
    }

    /**
     * An empty field or a lone "." sets amount to 0 and starts no search, because neither text
     * parses as a number.
     */
    private void textChanged()  {
        if (binding.etTargetAmount.getText().toString().equals("") ||
                binding.etTargetAmount.getText().toString().equals(".")) {
            amount = 0;
            return;
        }
        // The path search is asynchronous. The delayed block below reads whatever path holds after
        // 500 ms, which may still come from an earlier search; the search's own answer then shows
        // its source amount when it arrives.
        runPathFinder(buySource, buyTarget);
        // After 500 ms the field is parsed again with commas removed. The source field then shows
        // the stored path's amount, or amount times rate without a path; for example, 10 at rate
        // 0.5 shows 5. The receiving labels get the formatted amount, and the second one gets "$"
        // followed by the unformatted number.
        uiExecutor.postDelayed(() -> {

            if(!binding.etTargetAmount.getText().toString().equals(""))
                amount = Double.parseDouble(binding.etTargetAmount.getText().toString().replaceAll(",", ""));
            else
                amount = 0;

            final String total = path != null ? path.getSourceAmountString() : AssetList.autoFormatDecimals(String.valueOf(amount * rate));
            binding.etSourceAmount.setText(total);

            if (targetAssetCode.equals("CLEAR")) {
                binding.tvReceivingV1.setText(AssetList.autoFormatDecimals(amount) + " CLEAR Reward");
            } else {
                binding.tvReceivingV1.setText(AssetList.autoFormatDecimals(amount) + " " + targetAssetCode);
            }

            binding.tvReceivingV2.setText("$" + amount);
        }, 500);
    }

    /**
     * Starts as CLEAR, matching buySource from setValues. bindUI and getBalance branch on it, and
     * onAssetSelected recomputes it.
     */
    private String sourceAssetCode = "CLEAR";

    /**
     * Requests the default wallet's client from WalletCache, stores it in crypto along with its
     * account id, and registers a balance callback. Each delivery posts to the main thread and
     * goes to setBalance for a CLEAR source, or to updateAsset for any other source. A
     * SodiumException is logged and shown as a toast.
     */
    private void getBalance() {
        try {
            WalletCache.getClient(activeWallet.getName(), null, null,  true, crypto -> {
                this.crypto = crypto;
                walletID = crypto.getAccountId();
                crypto.getBalancesAutoRefresh( balances -> {
                    uiExecutor.post(() -> {
                        if (sourceAssetCode == null || sourceAssetCode.equals("CLEAR")) {
                            setBalance(balances);
                        } else {
                            updateAsset(balances);
                        }
                    });
                    return null;
                });
                return null;
            });
        } catch (SodiumException e) {
            Log.e("ExchangeActivity", "Error setting up stellar client for wallet " + activeWallet, e);
            String err = String.format(getString(R.string.walletSetupError), activeWallet);
            BaseApplication.getInstance().threadSafeToast(err);
        }
    }

    private final Asset clearRewardsSource = AssetList.findAssetDetails(AssetList.CLEAR_ISSUER, "CLEAR").toCustomAsset();

    private long lastWalletRefresh = 0;
    private final AtomicReference<Double> assetBalance = new AtomicReference<>();

    /**
     * Runs on the main thread. Exactly one CLEAR balance is shown with two decimals in the English
     * locale, so "12.3456" becomes "12.35". With no match, or with more than one, the balance
     * shows 0.00 and the selector, if set, is asked to add a CLEAR trust line.
     */
    private void setBalance(AccountResponse.Balance[] balances) {
        List<AccountResponse.Balance> matches = AssetList.filterClearBalances(balances);
        Log.d(TAG, "Updating CLEAR Reward balances with mode " + mode.get());
        if(mode.get() == TokenValueAdapter.ListMode.names)
            binding.tvBalance.setText(String.format(Locale.ENGLISH,"%.2f", 0.00f));
        if(matches.size() == 1 )
        {
            binding.tvBalance.setText(String.format(Locale.ENGLISH,"%.2f", Float.parseFloat(matches.get(0).getBalance())));
        }
        else {

            Log.w(TAG, "CLEAR is not trusted by this wallet; attempting to trust using selector " + selector);
            if(selector != null)
                selector.onNoTrustLine(AssetList.CLEAR_ISSUER, "CLEAR");
            binding.tvBalance.setText(String.format(Locale.ENGLISH,"%.2f", 0.00f));
        }
    }

    /**
     * Prices the source balance. A new OffersQueue is built on each call, quoting in the base
     * asset chosen in ValueSettingsActivity, or the native asset when none is chosen. The balances
     * are then filtered to the one whose asset equals buySource.
     */
    private void updateAsset(AccountResponse.Balance[] balances) {
        OrgCurrency oc = ValueSettingsActivity.getChosenBaseAsset(this);
        offersQueue = new OffersQueue(crypto, oc == null ? AssetList.nativeAsset : oc.toAsset());

        final AssetTypeNative nt = new AssetTypeNative();

        List<AccountResponse.Balance> matches = Stream.of(balances)
                .filter(item -> item.getAsset().get().equals(buySource))
                .collect(Collectors.toList());

        Log.d(TAG, "Updating asset balances with mode " + mode.get());

        // In names mode it returns after building the queue, before any label is written.
        if(mode.get() == TokenValueAdapter.ListMode.names)
            return;

        // With exactly one matching balance, that balance is shown while offers are searched. The
        // best offer price times the balance gives the value in the base asset; for example, price
        // 0.2 and balance 50 show 10. No offer shows the no-offers text, and no match shows zero
        // and the default value text.
        if(matches.size() == 1) {
            AccountResponse.Balance b = matches.get(0);
            uiExecutor.post(() ->
            {
                binding.tvBalance.setText(AssetList.autoFormatDecimals(b.getBalance()));
                if (targetAssetCode.equals("CLEAR")) {
                    binding.tvLabel.setText("I want CLEAR Reward");
                } else {
                    binding.tvLabel.setText("I want " + targetAssetCode);
                }
                binding.tvClrAmount.setText(R.string.walletFindingOffers);
            });


            offersQueue.getBestOffer(b, price ->
            {
                if (price != null) {
                    String usd = AssetList.autoFormatDecimals(price * Double.parseDouble(b.getBalance()));
                    uiExecutor.post(() -> binding.tvClrAmount.setText(String.format("%s %s", usd, ValueSettingsActivity.getChosenBaseAssetCode(this))));
                }
                else {
                    uiExecutor.post(() -> binding.tvClrAmount.setText(R.string.accountNoOffers));
                }
                return null;
            }, false);
        }
        else {
            uiExecutor.post(() ->
            {
                binding.tvBalance.setText(R.string.walletZeroBalance);
                binding.tvClrAmount.setText(R.string.walletClearDefaultUSD);
                if (targetAssetCode.equals("CLEAR")) {
                    binding.tvLabel.setText("I want CLEAR Reward");
                } else {
                    binding.tvLabel.setText("I want " + targetAssetCode);
                }
            });
        }
    }

    /**
     * Returns false when the intent has no wallet name or the client setup throws. A true result
     * only means the request was made: the callback later sets wallet and crypto to the client and
     * then runs the given callback, so bindUI in onCreate may run before either is set.
     */
    private boolean setupWalletAccess(Function<StellarClient, Void> callback) {
        walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
        if(walletName == null) {
            Log.w(TAG, "No wallet name passed to the account detail activity; things are going to break!");
            return false;
        }
        try {
            WalletCache.getClient( walletName, this, progressHandler, false, client -> {
                this.wallet = client;
                this.crypto = client;
                callback.apply(client);
                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error initializing wallet; should be impossible...", e);
            return false;
        }
        return true;
    }

    /**
     * Reads the target amount as a float with commas removed, or 0 for an empty field;
     * runPathFinder uses it as the amount to receive.
     */
    public float getSelectedAmount() {
        float safeAmount = 0f;
        if (!binding.etTargetAmount.getText().toString().equals("")) {

            safeAmount = Float.parseFloat(binding.etTargetAmount.getText().toString().replaceAll(",", ""));
        }
        return safeAmount;
    }

    /**
     * Builds the intent that opens this screen for a wallet name, an issuer key and an asset code.
     */
    public static Intent createShopTransition(Context ctx, String fromWallet, String pk, String assetCode) {
        Intent result = new Intent(ctx, ExchangeActivity.class);
        result.putExtra(WALLET_NAME_EXTRA, fromWallet);
        result.putExtra(ISSUER_PK_EXTRA, pk);
        result.putExtra(ASSET_CODE_EXTRA, assetCode);
        return result;
    }

    private void confirmTransaction(View view) {
        // This also stores the wallet and checks the inputs. The returned text is null when the
        // committed source amount is too small (already toasted), and nothing is submitted.
        String confirm = getConfirmationMessage(wallet);
        if (confirm == null) {
            return;
        }

        ExchangeActivity self = this;
        // When biometrics succeed, the activity runs its own transaction. The second callback
        // re-enables the action button and marks the payment task failed without an error.
        biometrics.confirmTransactionViaBiometrics(confirm,
                () -> doTransactionAsync(self),
                () -> {
                    binding.tvAction.setClickable(true);
                    progressHandler.onTaskFailure(getTaskName(), null);
                });
    }

    /**
     * Disables the action button so the payment cannot be submitted twice, then runs doTransaction
     * on executor after 250 ms. On success it resets the wallet's account cache, opens the
     * dashboard and finishes this activity. On failure it re-enables the button and reports
     * taskError.
     */
    private void doTransactionAsync(ITransactionHandler handler) {
        binding.tvAction.setClickable(false);
        progressHandler.onTaskStarted(handler.getTaskName(), handler.getTaskDescription());
        executor.postDelayed(() ->
        {
            handler.doTransaction(result ->
            {
                if (result) {
                    progressHandler.onTaskCompleted(handler.getTaskName());
                    wallet.resetAccountCache();
                    startActivity(new Intent(this, DashboardActivity.class));
                    finish();
                } else {
                    binding.tvAction.setClickable(true);
                    progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
                }
                return null;
            });
        }, 250);
    }

    /**
     * Resolves the string resource and shows it as a toast through BaseActivity.
     */
    @Override
    public void onToastStringResource(int resID) {
        BaseActivity.threadSafeToast(this, getString(resID));
    }

    @Override
    public void onAmountChanged(double amount) {

    }

    /**
     * runPathFinder returns without searching while this is null.
     */
    @Override
    public StellarClient getWallet() {
        return wallet;
    }

    @Override
    public void onBuy() {

    }

    @Override
    public void onSell() {

    }

    @Override
    public void onTransfer() {

    }

    @Override
    public void onListTransactions() {

    }

    @Override
    public void onAssetChanged(OrgCurrency assetDetails) {

    }

    @Override
    public void onAssetLabelChanged(String label) {

    }

    /**
     * Delegates to assetButtons, which loaded its asset from the intent extras.
     */
    @Override
    public String getAssetCode() {
        return assetButtons.getAssetCode();
    }

    /**
     * Called by the asset list fragment. Both amounts reset to 0.00 with the search guard off, the
     * picked issuer and code become an Asset, labels and title are rewritten, and the list is
     * hidden.
     */
    @Override
    public void onAssetSelected(String issuerPK, String assetCode) {
        searchOnChangeText = false;
        binding.etTargetAmount.setText("0.00");
        binding.etSourceAmount.setText("0.00");
        searchOnChangeText = true;

        Asset newAsset;

        if(issuerPK == null && assetCode.equals("XLM"))
            newAsset = AssetList.nativeAsset;
        else if(issuerPK == null && assetCode == null) {
            newAsset = null;
        } else {
            Log.d(TAG, String.format("Search for selecting asset details %s:%s", assetCode, issuerPK));
            newAsset = AssetList.findAssetDetails(issuerPK, assetCode).toCustomAsset();
        }

        if(assetCode.equals("CLEAR")) {
            binding.tvSourceLabel.setText("CLEAR Reward");
            binding.tvReceivingV1.setText(AssetList.autoFormatDecimals(amount)+ " CLEAR Reward");
            binding.tvTitle.setText("Exchange CLEAR Reward");
            binding.tvBLabel.setText("Total ClearREARDS");
        } else {
            binding.tvSourceLabel.setText(assetCode);
            binding.tvReceivingV1.setText(AssetList.autoFormatDecimals(amount)+ " " + targetAssetCode);
            binding.tvTitle.setText("Exchange " + assetCode);
            binding.tvBLabel.setText("Total " + assetCode);
        }
        fm.beginTransaction().hide(assetListFragment).commit();

        // With isBuy true, the picked asset becomes the source and the target is kept; otherwise
        // it becomes the target and the old target turns into the source. For example, with target
        // XLM and ABC picked, ABC becomes the source and XLM stays the target.
        Asset tempB = buyTarget;
        buySource = isBuy ? newAsset : tempB;
        buyTarget = isBuy ? tempB : newAsset;

        // The codes are recomputed from the new assets before the balance refresh and path search,
        // because both read them.
        sourceAssetCode = AssetList.getAssetCode(buySource);
        targetAssetCode = AssetList.getAssetCode(buyTarget);

        getBalance();
        Log.d(TAG, String.format("Transaction source/dest are %s and %s", buySource, buyTarget));
        runPathFinder(buySource, buyTarget);
    }

    /**
     * Searches for paths that deliver a fixed destination amount of dest paid in source. The first
     * search asks for 1 unit and records no typed amount; later searches use the field and
     * remember its text.
     */
    private void runPathFinder(Asset source, Asset dest) {
        if (getWallet() == null)
            return;
        progressHandler.onTaskStarted(FIND_PATHS_TASK, getString(R.string.pathPaymentTaskDescription));
        final float searched = firstLoad? 1 : getSelectedAmount();
        final String typedAmount = firstLoad? null : binding.etTargetAmount.getText().toString();
        getWallet().findReceivePaymentPathway(searched, source, dest, paths -> {

            // The callback keeps the cheapest path. rate is source per destination, so 25 source
            // for 10 destination gives 2.5. With no cheapest path, rate drops to 0, the no-offers
            // text shows and the action button hides. A null result marks the task failed and
            // leaves path and rate as they were.
            firstLoad =false;
            if (paths != null) {
                TradePath p = TradePath.findCheapestPath(paths);
                if(p != null) {
                    rate = p.getSourceAmount()/p.getDestinationAmount();
                    uiExecutor.post( () -> {
                        binding.tvNoOffers.setVisibility(View.INVISIBLE);
                        binding.tvAction.setVisibility(View.VISIBLE);
                    });
                } else{
                    rate = 0.0;
                    uiExecutor.post( () -> {
                        binding.tvNoOffers.setVisibility(View.VISIBLE);
                        binding.tvAction.setVisibility(View.INVISIBLE);
                    });
                }
                path = p;
                // A typed amount's search shows its own source amount when it arrives, however long
                // it took, as long as that amount is still in the field.
                if (p != null && typedAmount != null && searched > 0) {
                    uiExecutor.post(() -> {
                        if (typedAmount.equals(binding.etTargetAmount.getText().toString()))
                            binding.etSourceAmount.setText(p.getSourceAmountString());
                    });
                }
                progressHandler.onTaskCompleted(FIND_PATHS_TASK);
            } else {
                progressHandler.onTaskFailure(FIND_PATHS_TASK, new Throwable("Error searching for asset trade paths."));
                uiExecutor.post( () -> {
                    binding.tvNoOffers.setVisibility(View.VISIBLE);
                    binding.tvAction.setVisibility(View.INVISIBLE);
                });
            }

            return null;
        });

        // firstLoad is also cleared right away, not only in the callback, so a search started
        // before the first answer arrives already uses the typed amount.
        firstLoad = false;
    }

    private void updateAmount() {

    }

    /**
     * The search result is only logged.
     */
    @Override
    public void onAssetSearched(StellarToml toml, OrgCurrency assetDetails) {
        Log.d(TAG, "Asset selected via search is: " + assetDetails);
    }

    /**
     * Only logged; setBalance calls onNoTrustLine on selector, not on this activity.
     */
    @Override
    public void onNoTrustLine(String issuerPublickKey, String assetCode) {
        Log.d(TAG, String.format("Asset %s:%s has no trust line.", assetCode, issuerPublickKey));
    }

    /**
     * Opens the asset browser in names mode.
     */
    @Override
    public void onAssetBrowse() {

        Intent intent = AssetBrowserActivity.browseAssetsIntent(
                this, TokenValueAdapter.ListMode.names);
        startActivity(intent);
    }

    /**
     * onPay and onCharge record in this field which of the two was picked.
     */
    private boolean isPay = false;

    @Override
    public void onPay() {
        updateAmount();
        isPay = true;
    }

    @Override
    public void onCharge() {
        updateAmount();
        isPay = false;
    }

    /**
     * Remote, generic and I/O errors, and notifications, are only logged.
     */
    @Override
    public void onRemoteError(RemoteException ex) {
        Log.e(TAG, "Remote error", ex);
    }

    @Override
    public void onGenericError(Exception ex) {
        Log.e(TAG, "Generic error", ex);
    }

    @Override
    public void onIOError(IOException ex) {
        Log.e(TAG, "I/O error", ex);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage message) {
        Log.i(TAG, "Notification received from remote handler");
    }

    // -----------------------------------------------------------------------------------------
    // Begin: transaction handler implementation
    // -----------------------------------------------------------------------------------------


    private void doPathPayment(Function<Boolean, Void> callback) {
        // Sends the committed amount from etSourceAmount, with commas removed, along the stored
        // path. The result goes to processTransactionResult, which reports back through callback.
        wallet.receivePathPayment(binding.etSourceAmount.getText().toString().replaceAll(",", ""),
                path, "", result -> processTransactionResult(result, callback));
    }

    /**
     * A null result reports false. A success code reports true. Any other code is mapped to its
     * message through errorMessages and stored in taskError so getTaskFailureError can return it,
     * then false is reported.
     */
    private Void processTransactionResult(PathPaymentStrictReceiveResult result,
                                          Function<Boolean, Void> callback) {
        Boolean boolResult = false;
        if (result == null) {
            Log.w(TAG, "The path payment result is null; returning false.");
            callback.apply(boolResult);
            return null;
        }

        if (result.getDiscriminant() == PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SUCCESS) {
            Log.i(TAG, "The path payment was sucessful, returning true.");
            boolResult = true;
            callback.apply(boolResult);
        } else {
            Integer erIdx = errorMessages.getOrDefault(result.getDiscriminant(), 0);
            String message = erIdx != 0 ? getString(erIdx) : "Unknown error";

            taskError = new Throwable(message);
            Log.e(TAG, "The path payment failed. Remediation may be handled in the future. Error: " + message);

            callback.apply(boolResult);
        }
        return null;
    }

    /**
     * Requires path to be set. Rejects a committed source amount smaller than the path's required
     * amount; for example, 12 against a required 12.5 shows a toast naming 12.5 and the start
     * asset, and returns false.
     */
    private boolean validateInputs() {

        double sourceAmount = Double.parseDouble(binding.etSourceAmount.getText().toString().replaceAll(",", ""));
        if (sourceAmount < path.getSourceAmount()) {
            String err = String.format(getString(R.string.pathPaymentTooLittleCommited), path.getSourceAmountString(), path.getStartAssetCode());
            BaseApplication.getInstance().threadSafeToast(err);
            return false;
        }
        return true;
    }

    /**
     * Without a wallet, shows a toast and reports false right away.
     */
    @Override
    public void doTransaction(Function<Boolean, Void> callback) {
        if (wallet == null) {
            BaseApplication.getInstance().threadSafeToast(getString(R.string.accountNoWalletToUse));
            callback.apply(false);
            return;
        }

        // A non-native ending asset needs a trust line before it can be received. The payment
        // starts only after trust is confirmed. If trust fails, the callback reports failure.
        if (!path.isEndingNative()) {
            progressHandler.onTaskStarted(PATH_TRUST_TASK, getString(R.string.pathPaymentVerifyingTrustTask));
            wallet.ensureAssetTrusted(path.getCustomEndingAsset(), trusted -> {
                if (trusted) {
                    // The payment is started before the trust task is marked complete, so both
                    // tasks briefly overlap in the progress handler.
                    doPathPayment(callback);
                    progressHandler.onTaskCompleted(PATH_TRUST_TASK);
                } else {
                    progressHandler.onTaskFailure(PATH_TRUST_TASK, null);
                    callback.apply(false);
                }
                return null;
            });
        } else {
            // A native ending asset needs no trust line, so the payment starts directly.
            doPathPayment(callback);
        }
    }

    /**
     * Stores the given client as the wallet used for the payment, then builds the confirmation
     * text from the committed source amount and the source and target labels.
     */
    @Override
    public String getConfirmationMessage(StellarClient wallet) {
        this.wallet = wallet;

        if (!validateInputs()) {
            return null;
        }

        return String.format(getString(R.string.pathPaymentConfirmation),
                binding.etSourceAmount.getText().toString().replaceAll(",", ""),
                binding.tvSourceLabel.getText(), binding.tvTargetLabel.getText());
    }

    /**
     * The same name is used to start, complete and fail the task in doTransactionAsync and in the
     * biometric failure callback.
     */
    @Override
    public String getTaskName() {
        return PATH_PAYMENT_TASK;
    }

    @Override
    public String getTaskDescription() {
        return getString(R.string.pathPaymentTaskDetail);
    }

    /**
     * Holds the message from the last non-success payment result; it starts as null.
     */
    @Override
    public Throwable getTaskFailureError() {
        return taskError;
    }
}
