/*
 * Builds the screen for one asset from its launch intent and picks one of three setups: no asset
 * code means the card, isSavings means a savings asset, anything else a Stellar asset. Each setup
 * wires the action tabs, starts an asynchronous balance load whose callback is posted to the
 * main-thread handler, and hands a history fragment to setHistory. The fragment is committed only
 * once the activity is at least STARTED, so both setHistory and onStart try showHistory and the
 * historyShown flag lets only the first success through. For Stellar assets the client arrives
 * later through WalletCache, and the balance, price, history and issuer tools all wait for it.
 */
package com.dranoren.digitalwallet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OffersQueue;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityShopBinding;
import com.dranoren.digitalwallet.fragment.AssetListSavingsFragment;
import com.dranoren.digitalwallet.fragment.BaseFragment;
import com.dranoren.digitalwallet.fragment.Erc20TransactionFragment;
import com.dranoren.digitalwallet.fragment.EthTransactionFragment;
import com.dranoren.digitalwallet.fragment.TransactionFragment;
import com.dranoren.digitalwallet.fragment.VisaTransactionFragment;
import com.dranoren.digitalwallet.helper.FileUtils;
import com.dranoren.digitalwallet.helper.MultiSigHelper;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.helper.Utils;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.responses.AccountResponse;

/**
 * The screen of one asset: its balance and value, its actions and its history. It serves Stellar
 * assets, the savings assets (isSavings, the issuer being the account address) and the card (no
 * issuer and no code).
 */
public class ShopActivity extends BaseActivity {
    private static final String TAG = "ShopActivity";
    /**
     * Intent extra keys written by createShopTransition and read back in onCreate, so the two must
     * use the same keys.
     */
    private static final String WALLET_NAME_EXTRA = "walletName";
    private static final String ISSUER_PK_EXTRA = "issuerPublicKey";
    private static final String ASSET_CODE_EXTRA = "assetCode";
    private static final String IS_SAVINGS_EXTRA = "isSavings";
    /**
     * Task ids for progressHandler; onCreate sets both to hide the bar when they complete.
     */
    private static final String LOCK_ISSUER_TASK = "task/shop/lockIssuer";
    private static final String ADD_SIGNER_TASK = "task/shop/addSigner";

    private ActivityShopBinding binding;
    private ProgressHandler progressHandler;
    /**
     * Posts work to the main thread; the wallet, balance and offer callbacks may arrive on other
     * threads and go through this before touching views.
     */
    private Handler uiExecutor;
    private String walletName;
    private String issuer;
    private boolean isSavings;
    /**
     * Set only in onWalletReady, so it stays null for savings assets, the card, or a client that
     * failed to load.
     */
    private StellarClient wallet;
    /**
     * Latest best-offer price as text; the send tabs read it at click time and pass "0" while it
     * is still null.
     */
    private String currentPrice;
    private BaseFragment history;
    private Runnable historySetup;
    /**
     * Stops the fragment being committed and set up twice when setHistory and the posted onStart
     * call both reach showHistory.
     */
    private boolean historyShown = false;

    /**
     * A null code opens the card screen and isSavings picks the savings setup, as onCreate shows.
     */
    public static Intent createShopTransition(Context from, String walletName, String issuer, String code, boolean isSavings) {
        Intent intent = new Intent(from, ShopActivity.class);
        intent.putExtra(WALLET_NAME_EXTRA, walletName);
        intent.putExtra(ISSUER_PK_EXTRA, issuer);
        intent.putExtra(ASSET_CODE_EXTRA, code);
        intent.putExtra(IS_SAVINGS_EXTRA, isSavings);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityShopBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Window window = getWindow();
        // Draws the status bar in the screen's gradient colour, with dark icons from the light
        // status bar flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorGradientBg2));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
        issuer = getIntent().getStringExtra(ISSUER_PK_EXTRA);
        assetCode = getIntent().getStringExtra(ASSET_CODE_EXTRA);
        // A missing flag reads as false, which means a Stellar asset.
        isSavings = getIntent().getBooleanExtra(IS_SAVINGS_EXTRA, false);

        uiExecutor = new Handler(getMainLooper());
        progressHandler = new ProgressHandler(this, null, binding.progressBar);
        progressHandler.setCompletedBehavior(LOCK_ISSUER_TASK, ProgressBehavior.hide);
        progressHandler.setCompletedBehavior(ADD_SIGNER_TASK, ProgressBehavior.hide);

        // There is no price history source, so the chart stays hidden.
        binding.lineChart.setVisibility(View.GONE);
        binding.loadingGraphProgressBar.setVisibility(View.GONE);
        binding.tvComingSoon.setVisibility(View.VISIBLE);
        // Card number entry and the issuer tools are not offered by default.
        binding.scanCard.setVisibility(View.GONE);
        binding.cardNumberLayout.setVisibility(View.GONE);
        binding.tabDistribute.setVisibility(View.GONE);
        binding.lockIssuer.setVisibility(View.GONE);
        binding.addSigners.setVisibility(View.GONE);

        binding.ivBack.setOnClickListener(v -> onBackPressed());

        if (assetCode == null) {
            setupCard();
        } else {
            binding.tvTitle.setText(assetCode);
            // The label puts the upper-cased code in the total_asset string, e.g. a code "abc"
            // fills in "ABC".
            binding.tvBLabel.setText(String.format(getString(R.string.total_asset), assetCode.toUpperCase()));
            if (isSavings) {
                setupSavings();
            } else {
                setupStellar();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lifecycle reads STARTED once onStart has returned.
        uiExecutor.post(this::showHistory);
    }

    @Override
    public StellarClient getWallet() {
        // This screen's own client instead of the shared static one; null until onWalletReady has
        // run.
        return wallet;
    }

    /**
     * The history fragment needs its view before its setup, so it is shown once the screen has
     * started and the fragment is known.
     */
    private void setHistory(BaseFragment fragment, Runnable setup) {
        history = fragment;
        historySetup = setup;
        // Shows the fragment at once only if the screen has already started; otherwise the call
        // posted from onStart shows it.
        showHistory();
    }

    private void showHistory() {
        // Returns early while no fragment is chosen (the client still loading, or a savings code
        // with no history), after it was shown, or before the screen has started; a later call
        // retries.
        if (history == null || historyShown || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        historyShown = true;
        // commitNow, not commit, so the fragment has its view by the time historySetup runs on the
        // next line.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragContainer, history, history.getUniqueTag())
                .commitNow();
        historySetup.run();
    }

    private void setupStellar() {
        // Both send tabs read currentPrice when tapped, so a price found after setup is used; the
        // distribute tab passes one extra true to the same transition.
        binding.tabSend.setOnClickListener(v -> startActivity(SendActivity.createSendTransition(this, walletName, issuer, assetCode, currentPrice == null ? "0" : currentPrice, false)));
        binding.tabReceive.setOnClickListener(v -> startActivity(ReceiveActivity.createShopTransition(this, issuer, assetCode, walletName, false)));
        binding.tabExchange.setOnClickListener(v -> startActivity(ExchangeActivity.createShopTransition(this, walletName, issuer, assetCode)));
        binding.tabDistribute.setOnClickListener(v -> startActivity(SendActivity.createSendTransition(this, walletName, issuer, assetCode, currentPrice == null ? "0" : currentPrice, false, true)));
        binding.lockIssuer.setOnClickListener(v -> confirmLockIssuer());
        binding.addSigners.setOnClickListener(v -> askNewSigner());

        try {
            // The client callback may run on another thread, so onWalletReady is posted to the
            // main thread.
            WalletCache.getClient(walletName, BaseApplication.getInstance(), progressHandler, true, client -> {
                uiExecutor.post(() -> onWalletReady(client));
                return null;
            });
        } catch (SodiumException e) {
            // On a key error the wallet stays null and no history or balance is shown; the user
            // sees only the toast.
            Log.e(TAG, "Error setting up stellar client for wallet " + walletName, e);
            BaseApplication.getInstance().threadSafeToast(String.format(getString(R.string.walletSetupError), walletName));
        }
    }

    private void onWalletReady(StellarClient client) {
        // A null client means it could not be loaded, and the screen keeps its empty history and
        // balance.
        if (client == null) {
            return;
        }
        wallet = client;
        TransactionFragment transactions = new TransactionFragment();
        setHistory(transactions, transactions::setup);

        // The callback can fire on every refresh; each non-null result posts updateBalance, which
        // starts a new offer search.
        client.getBalancesAutoRefresh(balances -> {
            if (balances != null) {
                uiExecutor.post(() -> updateBalance(balances));
            }
            return null;
        });

        // The issuer tools are for an asset this wallet issues.
        try {
            // The issuer from the intent is compared with the issuer account this wallet derives
            // for the code; the tools appear only when they match. getIssuerAccount can throw
            // SodiumException, caught below.
            if (issuer != null && issuer.equals(client.getIssuerAccount(assetCode).getAccountId())) {
                // A locked issuer can no longer issue or take signers.
                client.isIssuerLocked(issuer, locked -> {
                    uiExecutor.post(() -> {
                        // Boolean.TRUE.equals treats a null answer as not locked, so the tools
                        // appear unless the issuer is known to be locked.
                        if (!Boolean.TRUE.equals(locked)) {
                            binding.tabDistribute.setVisibility(View.VISIBLE);
                            binding.lockIssuer.setVisibility(View.VISIBLE);
                            binding.addSigners.setVisibility(View.VISIBLE);
                            findViewById(R.id.lblLockIssuer).setVisibility(View.VISIBLE);
                            findViewById(R.id.lblAddSigners).setVisibility(View.VISIBLE);
                        }
                    });
                    return null;
                });
            }
        } catch (SodiumException e) {
            Log.e(TAG, "Error deriving the issuer account of " + assetCode, e);
        }
    }

    private void updateBalance(AccountResponse.Balance[] balances) {
        List<AccountResponse.Balance> matches;
        // A null issuer means the native asset, matched by asset type rather than by issuer and
        // code.
        if (issuer == null) {
            matches = Stream.of(balances).filter(b -> AssetList.isAssetNative(b.getAsset().get())).collect(Collectors.toList());
        } else {
            matches = AssetList.filterBalances(balances, issuer, assetCode);
        }
        // No match, or more than one, shows a zero balance, and no price or value is looked up.
        if (matches.size() != 1) {
            binding.tvBalance.setText(R.string.walletZeroBalance);
            return;
        }

        AccountResponse.Balance balance = matches.get(0);
        binding.tvBalance.setText(AssetList.autoFormatDecimals(balance.getBalance()));
        binding.tvValue.setText(R.string.walletFindingOffers);

        OrgCurrency baseAsset = ValueSettingsActivity.getChosenBaseAsset(this);
        // Values are priced in the chosen base asset, or in the native asset when
        // getChosenBaseAsset returns null.
        OffersQueue offersQueue = new OffersQueue(wallet, baseAsset == null ? AssetList.nativeAsset : baseAsset.toAsset());
        offersQueue.getBestOffer(balance, price -> {
            uiExecutor.post(() -> {
                if (price == null) {
                    binding.tvValue.setText(R.string.accountNoOffers);
                    return;
                }
                String baseCode = ValueSettingsActivity.getChosenBaseAssetCode(this);
                // The value is price times balance: a price of 0.5 and a balance of "20" shows 10
                // followed by the base code.
                currentPrice = String.valueOf(price);
                binding.tvCurrentPrice.setText(String.format("%s %s", AssetList.autoFormatDecimals(price), baseCode));
                binding.tvValue.setText(String.format("%s %s",
                        AssetList.autoFormatDecimals(price * Double.parseDouble(balance.getBalance())), baseCode));
            });
            return null;
        }, true);
    }

    private void confirmLockIssuer() {
        new AlertDialog.Builder(this)
                .setTitle("Lock Issuer Account")
                .setMessage("Do you want to Lock the issuing account down so the asset’s " +
                        "supply is permanently fixed?")
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        new MultiSigHelper(this, wallet, progressHandler).handleLockIssuerAccount(LOCK_ISSUER_TASK, issuer, assetCode))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void askNewSigner() {
        EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Add a signer")
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> addSigner(input.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * A multi-signature issuer gets the transaction for its co-signers; otherwise it is submitted.
     */
    private void addSigner(String signerPublicKey) {
        // Started before the multi-signature check so the bar shows while isMultiSig runs; each
        // branch below either ends the task or passes ADD_SIGNER_TASK on.
        progressHandler.onTaskStarted(ADD_SIGNER_TASK, "Adding signer");
        wallet.isMultiSig(issuer, isMultiSig -> {
            // A null answer counts as not multi-signature, so the signer is added directly.
            if (Boolean.TRUE.equals(isMultiSig)) {
                wallet.createAddSignerTransaction(assetCode, signerPublicKey, transaction -> {
                    // A null transaction skips the file, and a null file from either cause fails
                    // the task.
                    File file = transaction == null ? null : FileUtils.transactionToFile(this, transaction, progressHandler, ADD_SIGNER_TASK);
                    if (file != null) {
                        // The file is uploaded under the transaction's hex hash, with the same
                        // task id for progress.
                        new MultiSigHelper(this, wallet, progressHandler).uploadFileToS3(file, transaction.hashHex(), ADD_SIGNER_TASK, null);
                    } else {
                        progressHandler.onTaskFailure(ADD_SIGNER_TASK, new Exception(getString(R.string.stellarGenericResponseFailure)));
                    }
                    return null;
                });
            } else {
                wallet.addSignerNoMultisig(assetCode, signerPublicKey, result -> {
                    // A discriminant value of 0 is the success code of a Stellar transaction
                    // result; on success the account cache is reset so the new signer shows on the
                    // next load. The task is marked completed either way.
                    if (result != null && result.getDiscriminant().getValue() == 0) {
                        Utils.showToast("Signer added");
                        wallet.resetAccountCache();
                    }
                    progressHandler.onTaskCompleted(ADD_SIGNER_TASK);
                    return null;
                });
            }
            return null;
        });
    }

    private void setupSavings() {
        // Savings assets have no exchange tab, and their send and receive transitions pass true as
        // the last argument.
        binding.tabExchange.setVisibility(View.GONE);
        binding.tabSend.setOnClickListener(v -> startActivity(SendActivity.createSendTransition(this, walletName, issuer, assetCode, currentPrice == null ? "0" : currentPrice, true)));
        binding.tabReceive.setOnClickListener(v -> startActivity(ReceiveActivity.createShopTransition(this, issuer, assetCode, walletName, true)));

        AssetListSavingsFragment.loadBalance(this, assetCode, (address, balance) -> {
            uiExecutor.post(() -> {
                // loadBalance may report the account address, which replaces the intent's issuer
                // so later Send and Receive taps use it.
                if (address != null) {
                    issuer = address;
                }
                // A null, zero or negative balance shows as the zero-balance text.
                binding.tvBalance.setText(balance == null || balance <= 0 ? getString(R.string.walletZeroBalance) : AssetList.autoFormatDecimals(balance));
            });
            return null;
        });

        // Only these three codes get a history; any other savings code leaves history null and
        // showHistory does nothing. The "CLEAR Token" history is set up with "CLEAR" and the code,
        // "GALA" with its code twice.
        if (assetCode.equals("ETH")) {
            EthTransactionFragment transactions = new EthTransactionFragment();
            setHistory(transactions, transactions::setup);
        } else if (assetCode.equals("CLEAR Token")) {
            Erc20TransactionFragment transactions = new Erc20TransactionFragment();
            setHistory(transactions, () -> transactions.setup("CLEAR", assetCode));
        } else if (assetCode.equals("GALA")) {
            Erc20TransactionFragment transactions = new Erc20TransactionFragment();
            setHistory(transactions, () -> transactions.setup(assetCode, assetCode));
        }
    }

    /**
     * The card: its balance, top-ups from CLEAR (send) or by exchange, and its transfers.
     */
    private void setupCard() {
        binding.tvTitle.setText(R.string.walletClearCardName);
        // The card has no receive tab.
        binding.tabReceive.setVisibility(View.GONE);
        binding.tabSend.setOnClickListener(v -> startActivity(ClearPayVisaActivity.getTransitionIntent(this, walletName)));
        binding.tabExchange.setOnClickListener(v -> startActivity(ExchangeClearPayVisaActivity.getTransitionIntent(this, walletName)));

        // The card balance comes from the app's API, not from Stellar; a null or failed response
        // leaves the balance text as laid out.
        BaseApplication.getInstance().getApi().getVisaCardBalance(response -> {
            if (response != null && response.isSuccess()) {
                uiExecutor.post(() -> binding.tvBalance.setText(response.getData().getFormattedAmount()));
            }
            return null;
        });

        VisaTransactionFragment transfers = new VisaTransactionFragment();
        // Set up at once, unlike the Stellar history, which waits for the client.
        setHistory(transfers, transfers::setup);
    }
}
