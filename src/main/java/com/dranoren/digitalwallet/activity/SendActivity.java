/*
 * Lets the user send an amount of one asset to a recipient account. On the Stellar side this is a
 * payment or an issuance; in savings mode it goes through the BNB, ETH and ERC20 token senders
 * instead. onCreate reads the launch intent in setValues and, once checkKeys has app keys, either
 * resolves the Stellar wallet and balance streams or fetches a savings balance, then wires
 * listeners and labels. Tapping the action button checks the input and asks for biometric
 * confirmation; for Stellar it runs doTransactionAsync, doTransaction, doPayTask or doIssueTask
 * and processPaymentResult, and on success returns to the dashboard. The recipient comes from a QR
 * scan, a typed address or a contact row whose key is filtered by the asset's network type, and
 * fields such as amount, asset, wallet, crypto and selectedContactPublicKey are shared state
 * filled by asynchronous callbacks and read when the payment is built.
 */
package com.dranoren.digitalwallet.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.BinanceSmartChain;
import com.dranoren.digitalwallet.crypto.ERC20Token;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OffersQueue;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivitySendBinding;
import com.dranoren.digitalwallet.fragment.AssetButtons;
import com.dranoren.digitalwallet.helper.BiometricConfirmation;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.MultiSigHelper;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.helper.ThousandSeparatorTextWatcher;
import com.dranoren.digitalwallet.helper.Utils;
import com.dranoren.digitalwallet.helper.WalletType;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.dranoren.dlt.DidKeys;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.responses.AccountResponse;
import org.stellar.sdk.xdr.PaymentResult;
import org.stellar.sdk.xdr.PaymentResultCode;
import org.web3j.crypto.Credentials;

/**
 * A activity screen that handles sending payments to another Stellar account.
 */
public class SendActivity extends BaseActivity implements IStellarRemoteErrorHandler,
        ITransactionHandler {
    private static final String TAG = "SendActivity";

    /**
     * Static, so every instance reads the same list mode; when it holds names, updateCLEAR writes
     * a zero balance before its own branches, and updateAssetBalances returns before touching the
     * balance label.
     */
    private static final AtomicReference<TokenValueAdapter.ListMode> mode = new AtomicReference<>();
    /**
     * Maps a Stellar payment result code to a string resource id; the action button uses it for
     * local amount failures and processPaymentResult for results passed back by sendPayment and
     * issueAsset.
     */
    public static final Map<PaymentResultCode, Integer> errorMessages = Constants.errorMessages;

    /**
     * Mime type of contact data rows that hold wallet keys; getPublicKey keeps only rows of this
     * type, reading the key from DATA2 and the network type from DATA3.
     */
    private static final String PUBLIC_KEY_ITEM_TYPE = "vnd.android.cursor.item/wallet";
    /**
     * Mime type of contact data rows that hold a DID, matched by getDid together with the raw
     * contact id.
     */
    private static final String DID_ITEM_TYPE = "vnd.android.cursor.item/did";
    private static final String SELECTION = "mimetype = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND "
            + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
    private static final String[] PROJECTION = new String[]{
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.Data.DATA1,
            ContactsContract.Contacts.Data.DATA2};

    /**
     * Extra keys written by createSendTransition; setValues reads them only when the launch intent
     * has no action, while IS_DISTRIBUTE_EXTRA is read for every launch.
     */
    private static final String ASSET_CODE_EXTRA = "assetCode";
    private static final String WALLET_NAME_EXTRA = "walletName";
    private static final String ISSUER_PK_EXTRA = "issuerPublicKey";
    private static final String ASSET_PRICE = "assetPrice";
    private static final String IS_SAVINGS_EXTRA = "isSavings";
    private static final String IS_DISTRIBUTE_EXTRA = "isDistribute";

    /**
     * Task identifiers returned by getTaskName according to isPay and handed to ProgressHandler
     * and MultiSigHelper to label progress and failure reports.
     */
    private static final String CHARGE_CONTACT_TASK = "clearpay/task/charge";
    private static final String PAY_CONTACT_TASK = "clearpay/task/pay";

    /**
     * When the launching intent carries this string extra, getPublicKey returns it for any contact
     * without querying the contacts provider.
     */
    private static final String EXTRA_PK = "cleardid/pk";

    /**
     * Integer extra read by setValues only for intents with an action; -1 means it is absent,
     * which falls back to the CLEAR defaults.
     */
    private static final String EXTRA_WALLET_TYPE = "cleardid/wallet/type";
    private String[] selectionArgs = new String[]{
            DID_ITEM_TYPE, "183"};
    /**
     * Recipient account, set by a valid scan or typed address, a contact's matching key, the
     * wallet chooser or confirmSavingsTransaction, and read by doPayTask and the confirmation
     * message.
     */
    private String selectedContactPublicKey = null;
    /**
     * Wallet record found by walletName in setDefaultWallet; getBalance and setupWalletAccess
     * dereference it, so onCreate resolves it before calling either.
     */
    private Wallet activeWallet = null;
    /**
     * Changed only through onAmountChanged; the action button compares it with the shown balance
     * before a Stellar payment.
     */
    private double amount = 0.00;
    /**
     * Last failure text, wrapped in a Throwable so ProgressHandler can report it through
     * getTaskFailureError.
     */
    private Throwable taskError = null;

    private String walletID;
    private String issuerPK;
    private String walletName;
    private AssetButtons assetButtons;

    // pay/charge; pay by default
    private Boolean isPay = null;
    /**
     * Selects the path in bindUI, getBalance, updateAsset, confirmSavingsTransaction,
     * getWalletType and getPublicKey; the codes they test are CLEAR, XLM, NATIVE, BNB, ETH, GALA
     * and CLEAR Token, and bindUI and getBalance treat null like CLEAR.
     */
    private String assetCode = null;
    private String contactName;
    private Uri photo;
    /**
     * Set by onAssetChanged; getAsset and getAssetCode fall back to the native asset and XLM while
     * it is null.
     */
    private OrgCurrency assetDetails;
    /**
     * Kept as a string; the separator text watcher is installed only when it is non-null, and
     * setupTextWatcher parses it as a float.
     */
    private String currentPrice;
    private String selectedContactDID = null;
    private Uri contactUri = null;

    private ActivitySendBinding binding;
    /**
     * In savings mode the action button skips the Stellar checks and sends through the BNB, ETH or
     * ERC20 helpers instead.
     */
    private boolean isSavings = false;
    /**
     * Switches doTransaction from paying selectedContactPublicKey to issuing assetCode into this
     * wallet's own account.
     */
    private boolean isDistribute = false;
    /**
     * Becomes true only after the user confirms the lock dialog; after a successful transaction
     * doTransactionAsync then hands over to MultiSigHelper instead of returning to the dashboard.
     */
    private boolean lockIssuer = false;
    /**
     * Both handlers are created on the main thread in onCreate, so posts to either run on the main
     * looper; executor is used only to delay the transaction start.
     */
    private Handler uiExecutor;
    private Handler executor;
    private BiometricConfirmation biometrics;

    /**
     * Stellar asset sent by doPayTask; it starts as the CLEAR asset and is replaced when
     * updateAsset resolves another code, so until then CLEAR is what a payment would use.
     */
    Asset asset = AssetList.clearAsset;
    /**
     * crypto comes from getBalance and feeds balances, the account id and offers; wallet comes
     * from setupWalletAccess and performs sends, trust lines and issuance, and
     * getConfirmationMessage reassigns it.
     */
    private StellarClient crypto, wallet;
    /**
     * Updated by the best-offer callback in updateAssetBalances; a null rate keeps the previous
     * value.
     */
    private double exchangeRate = 0.00;
    /**
     * Rebuilt on each updateAsset call around crypto and the chosen base asset.
     */
    private OffersQueue offersQueue;
    /**
     * Notified in updateCLEAR about a missing CLEAR trust line, and only when it is non-null.
     */
    private IAssetSelector selector;
    private ProgressHandler progressHandler;

    /**
     * Builds the view and records the launch values, then defers wallet and balance setup to the
     * checkKeys callback, which runs at once when app keys exist or after they are derived.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySendBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Pans the window instead of resizing it, so the focused amount or address field stays
        // visible above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Has to come first: the checkKeys callback, bindUI and the listeners read the assetCode,
        // walletName, isSavings, issuerPK and currentPrice values set here.
        setValues();
        Window window = getWindow();
        // The window draws the status bar color only with this flag set; the light status bar flag
        // below then switches the status bar icons to a dark tint.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorGradientBg2));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        uiExecutor = new Handler(getMainLooper());
        // new Handler() binds to the current thread's looper, which inside onCreate is the main
        // one.
        executor = new Handler();
        biometrics = new BiometricConfirmation(this);
        progressHandler = new ProgressHandler(this, null, binding.progressBar);

        // Starts rotated sideways to match the hidden memo field; the memo toggle rotates it to 0
        // when the memo is shown.
        binding.imgArrow.setRotation(-90F);

        // default to pay!
        isPay = true;

        // ensure the app keys are set up
        checkKeys((v) -> {
            // We have derived keys and a profile. Continue setup.

            if (!isSavings) {
                // Must run first, since setupWalletAccess and getBalance both dereference
                // activeWallet.
                setDefaultWallet();
                // With the no-op callback, wallet is filled in later, whenever WalletCache
                // delivers the client.
                setupWalletAccess(wallet -> null);
                getBalance();
            } else {
                // Savings balances bypass Stellar: BNB has its own chain helper, and every other
                // savings code goes to the ERC20 balance reader.
                if (assetCode.equals("BNB")) {
                    setBNBBalance();
                } else {
                    setERC20Balance();
                }
            }

            // A null price, as from an explicit intent built without one, leaves the amount field
            // without the separator watcher.
            if (currentPrice != null) {
                setupTextWatcher();
            }

            // Listeners are attached only here, after keys are ready, so taps on these views do
            // nothing until then.
            setupListeners();
            bindUI();

            return null;
        });

        // if this was called is fired by the contact
        final Intent intent = getIntent();

        // Launched by the send-to-contact action with a contact URI; the contact is loaded at
        // once, independently of the checkKeys callback, and a failure is only printed so the
        // screen still opens.
        if (intent.getAction() != null && intent.getAction().equals("com.dranoren.clearpay.SEND_TO_CONTACT") &&
                intent.getData() != null) {
            try {
                contactUri = intent.getData();
                loadContact(contactUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setup the encrypted credential manager.
     *
     * @param callback a callback for when it's done.
     */
    private void checkKeys(Function<Void, Void> callback) {
        // Existing keys make the callback run synchronously inside onCreate; missing keys are
        // derived by setupKeys, and the callback runs from its completion handler, so UI setup
        // waits for that.
        DidKeys keys = BaseApplication.getInstance().getAppKeys(getPackageName());

        if (keys == null) {
            Log.d(TAG, "Setting up user keys for base application.");
            BaseApplication.getInstance().setupKeys(getPackageName(), keys1 -> {
                Log.d(TAG, "Derived keys were setup with a DID " + keys1.getDid());
                callback.apply(null);
                return null;
            }, null, false);
        } else {
            callback.apply(null);
        }
    }

    /**
     * Binds the UI components on the view.
     */
    private void bindUI() {
        // The default CLEAR screen uses fixed CLEAR labels and requests the balance stream through
        // getBalance.
        if (assetCode == null || assetCode.equals("CLEAR")) {
            asset = AssetList.clearAsset;
            binding.tvTitle.setText(R.string.send_clearrewards);
            binding.tvBLabel.setText(R.string.total_clearrewards);
            binding.tvClrLabel.setText(R.string.clearrewards);
            getBalance();
        } else {
            // crypto is assigned asynchronously in getBalance, so the distribute layout appears
            // only if that client has arrived; it hides memo and address input and shows the
            // wallet's own account id, which the action button then validates as the recipient
            // key.
            if (isDistribute && crypto != null) {
                binding.tvTitle.setText(String.format("Distribute %s", assetCode.toUpperCase()));
                binding.tvMemo.setText("Issue to distributor");
                binding.memoView.setVisibility(View.GONE);
                binding.addressView.setVisibility(View.GONE);
                binding.lblScannedPK.setText(crypto.getAccountId());
            } else {
                binding.tvTitle.setText(String.format(getString(R.string.send_asset), assetCode.toUpperCase()));
            }

            // Labels use the upper-cased code, so gala is shown as GALA.
            binding.tvBLabel.setText(String.format(getString(R.string.total_asset), assetCode.toUpperCase()));
            binding.tvClrLabel.setText(assetCode.toUpperCase());

            // Balances for other Stellar codes go through updateAsset; savings balances are filled
            // by setBNBBalance or setERC20Balance instead.
            if (!isSavings){
                crypto.getBalancesAutoRefresh(balances -> {
                    updateAsset(balances);
                    return null;
                });
            }
        }
    }

    /**
     * Setup the text watcher that automatically creates commas
     */
    private void setupTextWatcher() {
        // Float.parseFloat throws NumberFormatException for a non-numeric price, such as an empty
        // string passed as the price extra.
        binding.tvCLRAmount.addTextChangedListener(new ThousandSeparatorTextWatcher(this, binding.tvCLRAmount, null, null, Float.parseFloat(currentPrice)));
    }

    /**
     * Setup the assets and wallets values passed through extra/default
     */
    private void setValues() {
        // Three launch sources: an action with a wallet type extra, an action without one (CLEAR
        // defaults), and an explicit intent from createSendTransition whose values all come from
        // extras.
        if (getIntent().getAction() != null) {
            int walletType = getIntent().getIntExtra(EXTRA_WALLET_TYPE, -1);
            if (walletType != -1) {
                // Example: a wallet type that WalletType.getAssetCode maps to ETH yields that
                // code, the default wallet's name, no issuer, savings mode and the price "0".
                assetCode = WalletType.getAssetCode(walletType);
                if (assetCode.equals("NATIVE")){
                    walletName = "Digital World Wallet";
                    issuerPK = null;
                } else {
                    // requireNonNull makes startup fail with an exception when no default wallet
                    // exists.
                    walletName = Objects.requireNonNull(Wallet.getDefaultWallet(this)).getName();
                    if (assetCode.equals("CLEAR")){
                        issuerPK = AssetList.CLEAR_ISSUER;
                    } else {
                        issuerPK = null;
                    }
                }
                // On this path only ETH turns on savings mode; every other code stays on the
                // Stellar path.
                if (assetCode.equals("ETH")) {
                    isSavings = true;
                }
                currentPrice = "0";
            } else {
                assetCode = "CLEAR";
                walletName = Objects.requireNonNull(Wallet.getDefaultWallet(this)).getName();
                issuerPK = AssetList.CLEAR_ISSUER;
                currentPrice = "1.00";
            }
        } else {
            assetCode = getIntent().getStringExtra(ASSET_CODE_EXTRA);
            walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
            issuerPK = getIntent().getStringExtra(ISSUER_PK_EXTRA);
            currentPrice = getIntent().getStringExtra(ASSET_PRICE);
            isSavings = getIntent().getBooleanExtra(IS_SAVINGS_EXTRA, false);
        }

        // Read for every launch source, including intents that carry an action.
        isDistribute = getIntent().getBooleanExtra(IS_DISTRIBUTE_EXTRA, false);
    }

    private void setupListeners() {
        // Toggles memo visibility and keeps the arrow in step: rotation 0 when shown, -90 when
        // hidden.
        binding.memoView.setOnClickListener(v -> {
            if (binding.tvMemo.getVisibility() == View.GONE) {
                binding.imgArrow.setRotation(0);
                binding.tvMemo.setVisibility(View.VISIBLE);
            } else {
                binding.imgArrow.setRotation(-90F);
                binding.tvMemo.setVisibility(View.GONE);
            }
        });

        binding.ivBack.setOnClickListener(v -> {
            onBackPressed();
        });

        binding.vwScanPK.setOnClickListener(v -> startQrScan());

        binding.imgContactLogo.setOnClickListener(v -> onContactClick());

        // Checking the box opens a confirmation dialog; Yes sets lockIssuer, while Cancel clears
        // it and unchecks the box, which re-enters this listener with isChecked false and clears
        // it again.
        binding.lockIssuerCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle("Lock Issuer Account")
                        .setMessage("Do you want to Lock the issuing account down so the asset’s " +
                                "supply is permanently fixed?")
                        .setPositiveButton("Yes", (dialog, which) -> lockIssuer = true)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> runOnUiThread(
                                () -> {
                                    lockIssuer = false;
                                    binding.lockIssuerCheckBox.setChecked(false);
                                }
                        ))
                        .create();
                dlg.show();
            } else {
                lockIssuer = false;
            }
        });

        binding.tvAction.setOnClickListener(v -> {
            // An empty address stops here in every mode, savings included.
            if (binding.lblScannedPK.getText().toString().isEmpty()) {
                Toast.makeText(this, "Please enter or scan a wallet address", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!isSavings) {
                // Runs the typed text through the same validation as a scan; only a valid Stellar
                // account id replaces selectedContactPublicKey.
                updateScannedPublicKey(binding.lblScannedPK.getText().toString());

                // The balance is shown in the default locale's format, so it is read back in it.
                if (amount > 0 && amount <= NumberFormat.getInstance(Locale.getDefault()).parse(
                        binding.tvBalance.getText().toString(), new ParsePosition(0)).doubleValue()) {
                    // Example: amount 12.5 against a shown 1,234.00 in an English locale parses to
                    // 1234.0, so the payment goes on to biometric confirmation; an amount of 0 or
                    // above 1234.0 falls to the else branch.
                    confirmTransaction(v);
                } else {
                    // Distribution skips the balance comparison and goes to confirmation for any
                    // amount, zero included.
                    if (isDistribute) {
                        confirmTransaction(v);
                        return;
                    }

                    // throw a toast error and locally set an error state
                    Integer errorCode = errorMessages.get(PaymentResultCode.PAYMENT_UNDERFUNDED);

                    if (amount == 0) errorCode = errorMessages.get(PaymentResultCode.PAYMENT_MALFORMED);

                    String errorText;

                    if (errorCode != 0) errorText = getString(errorCode);
                    else errorText = "Unknown error";

                    // we need to create a severity level post task-completion but we have no
                    // such hooks to process this local failure
                    taskError = new Throwable(errorText);

                    Log.e(TAG, "The payment failed. Remediation may be handled in the future. " +
                            "Error: " + errorText);

                    // the request itself failed
                    onToastStringResource(errorCode);
                }
            } else {
                // Savings sends go straight to confirmSavingsTransaction, without the Stellar
                // address and balance checks above.
                confirmSavingsTransaction();
            }
        });
        binding.lblSelectedContactName.setOnClickListener(v->{
            // Opens the contact transaction screen for the current asset; contactUri stays null
            // until a contact has been loaded.
            startActivity(ContactTransactionActivity.createContactTransactionTransition(this, assetCode, contactUri));
        });
        binding.ivSettings.setOnClickListener(v->{
            startActivity(new Intent(this, ValueSettingsActivity.class));
        });
    }

    /**
     * Runs on the calling thread, the biometric success callback, rather than on a new thread; on
     * success the callback opens the dashboard and closes this screen, otherwise it hides the
     * progress bar and makes the action button clickable again.
     */
    private void doBNBTransactionAsync(){
        BinanceSmartChain binanceSmartChain = new BinanceSmartChain(this);
        String toAddress = binding.lblScannedPK.getText().toString();
        // The amount stays a string here; it goes through getOriginalString, the same conversion
        // the ETH and ERC20 senders apply before parsing.
        String amount = ThousandSeparatorTextWatcher.getOriginalString(binding.tvCLRAmount.getText().toString());
        runOnUiThread(() -> {
            binding.progressBar.setVisibility(View.VISIBLE);
        });
        try {
            binanceSmartChain.sendBNB(this, toAddress, amount, (v)->{
                if (v){
                    startActivity(new Intent(this, DashboardActivity.class));
                    finish();
                } else {
                    runOnUiThread(() -> {binding.progressBar.setVisibility(View.GONE);});
                    runOnUiThread(() -> binding.tvAction.setClickable(true));
                }
                // Todo Show response on UI
                return null;
            });
        } catch (ExecutionException | InterruptedException e) {
            // An ExecutionException or InterruptedException from sendBNB resets the progress bar
            // and button the same way as a failed send.
            e.printStackTrace();
            runOnUiThread(() -> {binding.progressBar.setVisibility(View.GONE);});
            runOnUiThread(() -> binding.tvAction.setClickable(true));
            // Todo Show failure on UI
        }
    }

    /**
     * Reads the recipient and amount and sends the token on a new thread; the contract address is
     * picked by code, with GALA getting one and every other code the other, matching the addresses
     * setERC20Balance queries.
     */
    private void doERC20TransactionAsync(){
        new Thread(() -> {
            String contractAddress;
            if (assetCode.equals("GALA")){
                contractAddress = "0x15D4c048F83bd7e37d49eA4C83a07267Ec4203dA";
            } else {
                contractAddress = "0x410af23334e26aa13c1f3e630bae006bdd313264";
            }
            ERC20Token erc20 = new ERC20Token();
            // Credentials from ERC20Token.getCredentials for this context sign the transfer.
            Credentials credentials = erc20.getCredentials(this);
            String toAddress = binding.lblScannedPK.getText().toString();
            // An empty or non-numeric amount makes parseDouble throw inside this thread, before
            // the progress bar is shown.
            double amount = Double.parseDouble(ThousandSeparatorTextWatcher.getOriginalString(binding.tvCLRAmount.getText().toString()));
            runOnUiThread(() -> {
                binding.progressBar.setVisibility(View.VISIBLE);
            });
            // The callback may run off the main thread, so view changes go through runOnUiThread;
            // on true the dashboard is opened and this screen finished.
            erc20.sendClearTokenTransaction(credentials, contractAddress, toAddress, amount, (v) -> {
                if (v){
                    startActivity(new Intent(this, DashboardActivity.class));
                    finish();
                } else {
                    runOnUiThread(() -> {binding.progressBar.setVisibility(View.GONE);});
                    runOnUiThread(() -> binding.tvAction.setClickable(true));
                }
                // Todo Show response on UI
                return null;
            });
            return;
        }).start();
    }

    /**
     * Disables the action button before the worker starts, then sends ETH using the same
     * credential, recipient and amount reading as the ERC20 sender.
     */
    private void doEthTransactionAsync(){
        runOnUiThread(() -> binding.tvAction.setClickable(false));
        new Thread(() -> {
            ERC20Token eth = new ERC20Token();
            Credentials credentials = eth.getCredentials(this);
            String toAddress = binding.lblScannedPK.getText().toString();
            double amount = Double.parseDouble(ThousandSeparatorTextWatcher.getOriginalString(binding.tvCLRAmount.getText().toString()));
            runOnUiThread(() -> {
                binding.progressBar.setVisibility(View.VISIBLE);
                //todo Add balance checker
            });
            eth.sendEthTransaction(credentials, toAddress, amount, (v) -> {
                if (v){
                    startActivity(new Intent(this, DashboardActivity.class));
                    finish();
                } else {
                    runOnUiThread(() -> {binding.progressBar.setVisibility(View.GONE);});
                    runOnUiThread(() -> binding.tvAction.setClickable(true));
                }
                // Todo Show response on UI
                return null;
            });
            return;
        }).start();
    }

    /**
     * Execute the pay functionality.
     */
    private void doTransactionAsync(ITransactionHandler handler) {
        // Disabling the button first keeps a second tap from starting another transaction while
        // this one runs; only the failure branch below re-enables it.
        runOnUiThread(() -> binding.tvAction.setClickable(false));
        // Reports the start to ProgressHandler with the pay or charge task name and description.
        progressHandler.onTaskStarted(handler.getTaskName(), handler.getTaskDescription());

        // The transaction starts 250 ms later on the main looper, after this method has returned
        // and the progress display has been started.
        executor.postDelayed(() -> {
            // launch the payment processing; note that this will perform the broadcast
            // async always
            doTransaction((v) -> {
                if (v) {
                    // is it a multi-sig lock down operation?
                    if (lockIssuer && wallet != null) {
                        new MultiSigHelper(this, wallet, progressHandler).
                                handleLockIssuerAccount(handler.getTaskName(), issuerPK, assetCode);
                    } else {
                        // Otherwise the task is marked complete, the account cache is reset
                        // because the send changed balances, and the dashboard is opened.
                        progressHandler.onTaskCompleted(handler.getTaskName());

                        // We know the cache is stale...wipe it now.
                        wallet.resetAccountCache();

                        // we now return to the dashboard, our status page.
                        startActivity(new Intent(this, DashboardActivity.class));
                        finish();
                    }
                } else {  // fail safe if the payment doesnt land to transaction.
                    // A failed payment re-enables the button and reports taskError through
                    // getTaskFailureError.
                    runOnUiThread(() -> binding.tvAction.setClickable(true));
                    progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
                }

                return null;
            });
        }, 250);
    }

    /**
     * Confirm the choice to pay via the biometric system.
     */
    private void confirmTransaction(View v) {
        // pass down the availability and whether we should show a warning
        String paymentMessage = getConfirmationMessage(wallet);

        // The activity itself is the transaction handler; a declined biometric prompt reports
        // failure under the task name with no error.
        biometrics.confirmTransactionViaBiometrics(
                paymentMessage, () -> doTransactionAsync(this),
                () -> progressHandler.onTaskFailure(getTaskName(), null));
    }

    private void confirmSavingsTransaction(){
        // On the main thread runOnUiThread runs this at once, so the key is set before the message
        // below is built.
        runOnUiThread(() -> selectedContactPublicKey = binding.lblScannedPK.getText().toString());
        // Passing null also sets wallet to null, since getConfirmationMessage stores its argument.
        String paymentMessage = getConfirmationMessage(null);

        // Codes other than these four show no confirmation and send nothing.
        switch (assetCode){
            case "BNB":
                biometrics.confirmTransactionViaBiometrics(paymentMessage, this::doBNBTransactionAsync, null);
                break;
            case "ETH":
                biometrics.confirmTransactionViaBiometrics(paymentMessage, this::doEthTransactionAsync, () -> {});
                break;
            case "GALA":
            case "CLEAR Token":
                biometrics.confirmTransactionViaBiometrics(paymentMessage, this::doERC20TransactionAsync, () -> {});
                break;
        }
    }

    @Override
    public void doTransaction(Function<Boolean, Void> callback) {
        // Without a Stellar client only a toast is shown, and the callback is never invoked.
        if (wallet == null) {
            BaseApplication.getInstance().threadSafeToast(getString(R.string.accountNoWalletToUse));
            return;
        }

        // Distribution issues the asset; otherwise the asset is paid to selectedContactPublicKey.
        if (isDistribute) {
            doIssueTask(callback);
        } else {
            doPayTask(callback);
        }
    }

    /**
     * Resolves walletName to the stored wallet record that getBalance and setupWalletAccess read.
     */
    private void setDefaultWallet() {
        // set the default wallet as the pay wallet
        // TODO this needs to be linked to a currently-selected token, otherwise we can be paying
        //  with CLEANS when IOUs are active
        activeWallet = Wallet.getWalletByName(this, walletName);
    }

    /**
     * Execute a UI update based on a new scan result
     *
     * @param qrPublicKey result taken directly from QR scanner
     */
    public void updateScannedPublicKey(final String qrPublicKey) {
        // The label shows the text even when it fails the validation below.
        binding.lblScannedPK.setText(qrPublicKey);

        // update state if it is a valid accountID
        try {
            // KeyPair.fromAccountId throws for anything that is not a valid Stellar account id;
            // the key pair is not used further, so the call only validates.
            KeyPair pk = KeyPair.fromAccountId(qrPublicKey);
            selectedContactPublicKey = qrPublicKey;
        } catch (RuntimeException e) {
            // An invalid address leaves the previous selectedContactPublicKey in place.
            threadSafeToast(this, "Invalid address");
            Log.d(TAG, "The scanned account QR is not a valid stellar account.");
            return;
        }
    }

    /**
     * Start the camera view for QR code work
     */
    private void startQrScan() {
        // Opens the camera only when permission is held; otherwise permission is requested and
        // this tap starts no scan.
        if (Utils.checkPermission(this)) {
            Utils.openCamera(this);
        } else {
            Utils.requestPermission(this);
        }
    }

    /**
     * Fatal error when the QR was invalid.
     */
    public void showQrCodeReadError() {
        threadSafeToast(this, getString(R.string.accountInvalidPkQr));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes other than the scanner's, which sends
        // contact picker results to the else branch.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            // handle scan result if it exists
            if (scanResult.getContents() == null) {
                // A scan result without contents, as from a cancelled scan, shows the QR read
                // error.
                showQrCodeReadError();
                return;
            }

            Log.d(TAG, "onActivityResult: " + scanResult.getContents());
            // update the UI with the new scanned public key
            updateScannedPublicKey(scanResult.getContents());
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);

            if (resultCode == RESULT_OK) {
                // A contact picker result loads the returned contact URI; a load failure is logged
                // and leaves the screen as it was.
                if (requestCode == Constants.CONTACT_LIST_REQUEST_CODE) {
                    // check if user selected a contact or ClearDID
                    if (intent != null && intent.getData() != null) {
                        // load the data selected by the intent.
                        contactUri = intent.getData();
                        try {
                            loadContact(contactUri);
                        } catch (Exception e) {
                            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                            e.printStackTrace();
                        }
                    } else {
                        threadSafeToast(this, getString(R.string.accountNoContact));
                    }
                }
            }
        }
        // Only the contact branch reaches this line, since the scan branch returns early.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Get asset balances.
     */
    private void getBalance() {
        // Gets the cached client for activeWallet, stores it in crypto and walletID, and registers
        // for balance updates, each posted to the main thread; only CLEAR, null and XLM codes are
        // handled here, while other codes rely on the listener added in bindUI.
        try {
            WalletCache.getClient(activeWallet.getName(), null, null, true, stellarClient -> {
                crypto = stellarClient;
                walletID = crypto.getAccountId();

                crypto.getBalancesAutoRefresh(balances -> {
                    uiExecutor.post(() -> {
                        if (assetCode == null || assetCode.equals("CLEAR")){
                            updateCLEAR(balances);
                        } else if (assetCode.equals("XLM")){
                            updateAsset(balances);
                        }
                    });

                    return null;
                });

                return null;
            });
        } catch (SodiumException e) {
            // if we make it here we are in DEEP SHEET unless the user didnt back up their
            // mnemonic this will most likely never happen unless developers are iterating
            // on the local ledger with an invalid private key.
            Log.e(TAG, "Error setting up stellar client for wallet " + activeWallet, e);
            // The wallet object itself is formatted into the walletSetupError string.
            String cacheError = String.format(getString(R.string.walletSetupError), activeWallet);
            BaseApplication.getInstance().threadSafeToast(cacheError);
        }
    }

    private void updateCLEAR(AccountResponse.Balance[] balances) {
        // Exactly one CLEAR balance is shown; none or several are treated as a missing trust line,
        // reported to selector and shown as zero.
        List<AccountResponse.Balance> clrBalances = AssetList.filterClearBalances(balances);
        Log.d(TAG, "Updating CLEAR balances with mode " + mode);

        // filter the array into all CLEAR balances and match immutable and liability accounts
        // FIXME: filtering will be based on the value of the CLEAR token right now for IOU issuers
        //   we assume all local IOUs and balances paid with local IOUs work...
        if (mode.get() == TokenValueAdapter.ListMode.names) {
            binding.tvBalance.setText(R.string.walletZeroBalance);
        }

        if (clrBalances.size() == 1) {
            // graceful; we found our CLEAR balance. Feed the map
            final float cleanVal = Float.parseFloat(clrBalances.get(0).getBalance());
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

            // Example in an English locale: 0.5 takes the four-decimal pattern and shows 0.5000,
            // while 1234.5 takes the two-decimal pattern and shows 1,234.50; exactly 0 also takes
            // the two-decimal pattern, which has no required integer digit, and shows .00.
            if (cleanVal < 1 && cleanVal != 0.00) {
                format.applyPattern("#,#0.0000");
            } else {
                format.applyPattern("#,###,###,###.00");
            }

            binding.tvBalance.setText(format.format(cleanVal));
        } else {
            Log.w(TAG, "CLEAR is not trusted by this wallet; attempting to trust using selector " + selector);

            if (selector != null) {
                // the wallet does not trust CLEAR, execute the callback
                selector.onNoTrustLine(AssetList.CLEAR_ISSUER, "CLEAR");
            }

            // in the absence of a CLEAR balance set the balance UI to a 0 balance
            binding.tvBalance.setText(R.string.walletZeroBalance);
        }
    }

    /**
     * Rebuilds offersQueue, then resolves the Stellar asset for assetCode and issuerPK before
     * showing its balance; if no asset details are found, asset and the label are left unchanged.
     */
    private void updateAsset(AccountResponse.Balance[] balances) {
        // get the token's name which should be in shared preferences.
        OrgCurrency baseAsset = ValueSettingsActivity.getChosenBaseAsset(this);

        // assemble the base asset we'll use for sourcing trades and placing sell offers; the
        // asset selector choose this value
        offersQueue = new OffersQueue(crypto, (baseAsset == null) ? AssetList.nativeAsset : baseAsset.toAsset());

        // Without an issuer, XLM and NATIVE both mean the native asset.
        if (issuerPK == null && (assetCode.equals("XLM") || assetCode.equals("NATIVE"))) {
            asset = AssetList.nativeAsset;
            updateAssetBalances(balances);
        } else if (walletName.equals("Digital World Wallet")){
            // first search for standard supported assets on the chain; look for an asset in the network
            crypto.findAnyMatchingAsset(assetCode, issuerPK, asset -> {
                // The lambda's parameter shadows the field, hence this.asset; the match arrives
                // asynchronously.
                this.asset = asset;
                updateAssetBalances(balances);
                return null;
            });
        } else {
            // Other wallets resolve the code and issuer only through AssetList's own list.
            Log.d(TAG, String.format("Search for selecting asset details %s:%s", assetCode, issuerPK));
            OrgCurrency assetDetails = AssetList.findAssetDetails(issuerPK, assetCode);
            if (assetDetails != null) {
                asset = assetDetails.toCustomAsset();
                updateAssetBalances(balances);
            }
        }
    }

    /**
     * Shows the balance of the resolved asset and refreshes exchangeRate from the best offer;
     * label writes go through uiExecutor so they land on the main looper whichever thread calls
     * this.
     */
    private void updateAssetBalances(AccountResponse.Balance[] balances) {
        // TODO: save toggle settings in a persisted manner e.g. call onPrivateSelect during startup
        // filter the array into the provided private asset type
        List<AccountResponse.Balance> assetBalances =
                Stream.of(balances)
                        .filter(balance -> balance.getAsset().get().equals(asset))
                        .collect(Collectors.toList());

        Log.d(TAG, "Updating asset balances with mode " + mode);

        // UI feedback
        if (mode.get() == TokenValueAdapter.ListMode.names) {
            // In names mode the label is left untouched and no offer is requested.
            return;
        }

        // Exactly one balance entry equal to asset counts as held; none or several show zero.
        if (assetBalances.size() == 1) {
            final AccountResponse.Balance balanceItem = assetBalances.get(0);

            // update the UI with the "unwrapped" balance
            uiExecutor.post(() -> binding.tvBalance.setText(AssetList.autoFormatDecimals(balanceItem.getBalance())));

            // read the latest balance and calculate the buy price for that single token; note that
            // we pass a reference to ourself but use a memoized value for the record
            offersQueue.getBestOffer(balanceItem, rate -> {
                // A null rate leaves exchangeRate at its previous value, 0.00 at first.
                if (rate != null) {
                    exchangeRate = rate;
                }
                return null;
            }, true);
        } else {
            uiExecutor.post(() -> binding.tvBalance.setText(R.string.walletZeroBalance));
        }
    }

    /**
     * The native asset until onAssetChanged supplies details.
     */
    private Asset getAsset() {
        if (assetDetails == null) {
            return new AssetTypeNative();
        }

        return assetDetails.toCustomAsset();
    }

    /**
     * The code XLM until onAssetChanged supplies details.
     */
    private String getAssetCode() {
        if (assetDetails == null) {
            return "XLM";
        }

        return assetDetails.getCode();
    }

    /**
     * Handle asset selection.
     *
     * @param assetDetails metadata about a supported or unsupported asset
     */
    @Override
    public void onAssetChanged(OrgCurrency assetDetails) {
        // Stores the selection read by getAsset and getAssetCode; the asset field used for
        // payments is not changed here.
        this.assetDetails = assetDetails;
    }

    /**
     * Handle the request to change the amount specified on the client.
     *
     * @param amount amount specified on the view
     */
    @Override
    public void onAmountChanged(double amount) {
        // The stored value is what the action button checks and what doPayTask and doIssueTask
        // send.
        this.amount = amount;
    }

    @Override
    public String getConfirmationMessage(final StellarClient wallet) {
        // set a secondary state from here; it will be read locally...
        this.wallet = wallet;

        // Distribution names the amount, code and short recipient id; pay also names the contact
        // label text; charge leaves out the recipient id. isPay is unboxed here, and onCreate sets
        // it first.
        if (isDistribute) {
            // confirm token delegation
            return String.format(getString(R.string.accountDistributeConfirm),
                    amount, assetCode,
                    StellarClient.prettyPrintShortAccountId(selectedContactPublicKey));
        } else if (isPay) {
            return String.format(getString(R.string.accountPayConfirm),
                    binding.lblSelectedContactName.getText(),
                    amount, assetCode,
                    StellarClient.prettyPrintShortAccountId(selectedContactPublicKey));
        } else {
            return String.format(getString(R.string.accountChargeConfirm),
                    binding.lblSelectedContactName.getText(), amount, assetCode);
        }
    }

    @Override
    public String getTaskName() {
        // Unboxes isPay, which onCreate sets to true before any listener exists.
        if (isPay) {
            return PAY_CONTACT_TASK;
        }

        return CHARGE_CONTACT_TASK;
    }

    @Override
    public String getTaskDescription() {
        if (isPay) {
            return getString(R.string.accountPayTaskDescription);
        }

        return getString(R.string.accountChargeTaskDescription);
    }

    @Override
    public Throwable getTaskFailureError() {
        // Holds whatever the last processPaymentResult or local amount failure stored, or null.
        return taskError;
    }

    /**
     * Processing for the issuance command; this will issue assets and wait for the transaction to
     * resolve.
     */
    private void doIssueTask(final Function<Boolean, Void> callback) {
        // ensure the payment is fired
        try {
            // Issuer keys for assetCode come from wallet; Asset.create returns a credit asset for
            // a code with an issuer, which the cast relies on.
            KeyPair issuer = wallet.getIssuerAccount(assetCode);
            AssetTypeCreditAlphaNum credit = (AssetTypeCreditAlphaNum) Asset.create(null, assetCode, issuerPK);
            // establish a large trustline before firing the payment request;

            wallet.trustAsset(
                    credit,
                    Constants.MAX_ASSET_LIMIT,  // eh, LOTS of CLEAR; however its smaller than the max of INT64
                    (val) -> {
                        // Once the trust line is in place, issuance can credit this wallet's own
                        // account, which is the receiver below.
                        if (val) {
                            String receiverPk = wallet.getAccountId();
                            String memo = binding.tvMemo.getText().toString();

                            // is the ID a multi-sig account; if so issue indirectly
                            wallet.isMultiSig(issuerPK, (val2) -> {
                                // A multi-sig issuer hands issuance to MultiSigHelper, whose
                                // completion only re-enables the button; the callback given to
                                // this method is not called on that path, so doTransactionAsync's
                                // success and failure branches do not run.
                                if (val2) {
                                    // get a reference to the wallet ID;
                                    new MultiSigHelper(this, wallet, progressHandler).
                                            handleIssueAssets(issuerPK, receiverPk,
                                                    assetCode, String.valueOf(amount), memo,
                                                    getTaskName(),
                                                    (completed) -> {
                                                        runOnUiThread(() -> binding.tvAction.setClickable(true));
                                                        return null;
                                                    });
                                } else {
                                    // issue directly
                                    wallet.issueAsset(issuer, receiverPk, assetCode, String.valueOf(amount), memo,
                                            null, (result) -> processPaymentResult(result, callback));
                                }

                                return null;
                            });
                        } else {
                            // we don't allow retry here because the "connection" to the remote
                            // host hasn't been severed, this just means an exception occurred
                            // disambiguating multiasset accounts
                            callback.apply(false);
                        }

                        return null;
                    });
        } catch (SodiumException e) {
            e.printStackTrace();

            // we don't allow retry here because the "connection" to the remote host hasn't been
            // severed, this just means an exception occurred disambiguating multiasset accounts
            callback.apply(false);
        }
    }

    /**
     * Handle P2P payments (pure on-chain exchanges)
     */
    private void doPayTask(final Function<Boolean, Void> callback) {
        // The amount goes through AssetList.formatAssetBalance for asset, and the memo is the raw
        // memo text; the result is handled by processPaymentResult.
        wallet.sendPayment(selectedContactPublicKey, asset,
                AssetList.formatAssetBalance(asset, amount), binding.tvMemo.getText().toString(),
                (result) -> processPaymentResult(result, callback));
    }

    /**
     * A null result or any non-success code stores an error text in taskError and reports false;
     * PAYMENT_SUCCESS reports true. It returns Void so it can end the send callbacks.
     */
    private Void processPaymentResult(final PaymentResult result, final Function<Boolean, Void>
            callback) {
        if (result == null || result.getDiscriminant() != PaymentResultCode.PAYMENT_SUCCESS) {
            Integer errorCode = 0;

            if (result != null) {
                // Example: a code absent from errorMessages yields 0 and the text Unknown error,
                // while a mapped code yields its string resource.
                errorCode = errorMessages.getOrDefault(result.getDiscriminant(), 0);
            }

            String errorText;

            if (errorCode != null && errorCode != 0) errorText = getString(errorCode);
            else errorText = "Unknown error";

            // we need to create a severity level post task-completion but we have no
            // such hooks to process this local failure
            taskError = new Throwable(errorText);

            Log.e(TAG, "The payment failed. Remediation may be handled in the future. Error: " +
                    errorText);

            // this illustrates the ability to bail now and retry since the remote host hasn't
            // actually been engaged yet.
            callback.apply(false);
        } else {
            Log.i(TAG, "The payment was successful, returning true.");
            callback.apply(true);
        }

        return null;
    }

    /**
     * Returns true once WalletCache accepts the request without a SodiumException; wallet is set
     * only when the client callback runs, which may be later.
     */
    private boolean setupWalletAccess(final Function<StellarClient, Void> callback) {
        // walletName is overwritten from activeWallet, so the null check below tests the record's
        // name.
        walletName = activeWallet.getName();

        if (walletName == null) {
            // we're going to be doomed
            Log.w(TAG, "No wallet name passed to the account detail activity; things are going to" +
                    " break!");

            return false;
        }

        // no password for now
        try {
            // setup the wallet; its not fatal to leave it null, but it is glaringly visible
            WalletCache.getClient(walletName, this, null, false, (client) -> {
                wallet = client;
                callback.apply(wallet);
                return null;
            });

            return true;
        } catch (SodiumException e) {
            Log.e(TAG, "Error initializing wallet; should be impossible...", e);
            return false;
        }
    }

    /**
     * Switches between pay and charge, which changes getTaskName, getTaskDescription and the
     * confirmation text; onCreate starts in pay.
     */
    public void configurePayCharge(final boolean isPay) {
        this.isPay = isPay;
    }

    /**
     * Opens the ClearDID contact picker, if installed.
     */
    public void onContactClick() {
        // 1. check if ClearDID app exists
        if (Utils.doesPackageExist(this, "com.dranoren.clearnames")) {
            // 2. call contact intent
            final ComponentName cName = new ComponentName("com.dranoren.clearnames",
                    "com.dranoren.clearnames.activities.InsertOrEditContactActivity");
            // ACTION_PICK on contacts is sent explicitly to the external package's edit activity
            // together with the wallet type from getWalletType; the picked URI comes back to
            // onActivityResult under CONTACT_LIST_REQUEST_CODE.
            final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra("key_wallet_type", getWalletType());
            intent.setComponent(cName);
            startActivityForResult(intent, Constants.CONTACT_LIST_REQUEST_CODE);
        } else {
            // Without that package installed, only a toast is shown.
            threadSafeToast(this, "ClearDID Contacts is not installed.");
        }
    }

    /**
     * Example: GALA and CLEAR Token share the Ethereum type with ETH, CLEAR maps to the Stellar
     * type, and XLM, NATIVE or any other code falls to the default.
     */
    private int getWalletType() {
        int walletType;
        switch (assetCode){
            case "ETH":
            case "CLEAR Token":
            case "GALA":
                walletType = Constants.WALLET_TYPE_ETHEREUM;
                break;
            case "BNB":
                walletType = Constants.WALLET_TYPE_BNB;
                break;
            case "CLEAR":
                walletType = Constants.WALLET_TYPE_STELLAR;
                break;
            default : walletType = Constants.WALLET_TYPE_DIGITAL_WORLD;
        }
        return walletType;
    }

    private void bindSelectedContact(Cursor cursor, Uri uri) throws Exception{
        // Reads the display name and then _ID from the current row; the name is needed later by
        // getBigLetterPlaceholder and the wallet chooser.
        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        binding.lblSelectedContactName.setText(contactName);
        binding.lblSelectedContactName.setVisibility(View.VISIBLE);

        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // note that since the project is based on Stellar the controlling logic for this ... we may
        // want to use the didDoc, but then we would need to handle non-secure backends for storing
        // keys nearly all information is stored in the public key
        selectedContactPublicKey = getPublicKey(contactId);

        // When several keys match, getPublicKey shows a chooser and returns an empty string, so
        // this throws and loadContact shows its fallback until the chooser sets the key and
        // labels.
        if (selectedContactPublicKey == null || selectedContactPublicKey.isEmpty()) {
            // no public key was available via ClearDID
            throw new Exception("Contact missing Public Key");
        } else {
            binding.lblScannedPK.setText(selectedContactPublicKey);
        }

        // The photo URI points at the contact's photo directory; Picasso shows the letter
        // placeholder while loading and draws the result with a 2 dp border and 50 dp corners.
        photo = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        getBigLetterPlaceholder();

        if (photo != null) {
            Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(getColor(R.color.colorPrimaryDark))
                    .borderWidthDp(2)
                    .cornerRadiusDp(50)
                    .oval(false)
                    .build();
            Picasso.get().load(photo).placeholder(getBigLetterPlaceholder()).transform(transformation).into(binding.imgContactLogo);
        }
        // The cursor is closed here, after the last column read.
        cursor.close();
    }
    /**
     * Queries the contact URI with all columns and binds its first row; a failed bind clears both
     * recipient fields, blanks the address label and shows a generic person icon instead.
     */
    public void loadContact(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            Log.d(TAG, "The URI for selected contact was not resolved to a cursor: " + uri);
            return;
        }

        if (cursor.moveToFirst()) {
            try {
                bindSelectedContact(cursor, uri);
            } catch (Exception e) {
                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                selectedContactDID = null;
                selectedContactPublicKey = null;

                binding.lblSelectedContactName.setText(R.string.accountNoWalletToUse);
                binding.lblSelectedContactName.setVisibility(View.VISIBLE);
                binding.lblScannedPK.setText("");

                Transformation transformation = new RoundedTransformationBuilder()
                        .borderColor(getColor(R.color.colorPrimaryDark))
                        .borderWidthDp(2)
                        .cornerRadiusDp(50)
                        .oval(false)
                        .build();
                Picasso.get()
                        .load(R.drawable.ic_person)
                        .placeholder(getBigLetterPlaceholder())
                        .transform(transformation)
                        .into(binding.imgContactLogo);
            }
       }
    }

    /**
     * Returns DATA1 from the first data row with the DID mime type for the given raw contact id,
     * or null when the query returns no cursor.
     */
    private String getDid(String contactId){
        Cursor cursor;
        String selection = "mimetype = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] projection = new String[]{
                ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Contacts.Data.DATA1};
        String[] selectionArgs = new String[]{DID_ITEM_TYPE, contactId};
        cursor = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String did = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.DATA1));
            cursor.close();
            return did;
        }
        return null;
    }

    private String getPublicKey(String contactId){
        // An explicit key in the launch intent wins over contact data.
        if (getIntent().getStringExtra(EXTRA_PK) != null) {
            return getIntent().getStringExtra(EXTRA_PK);
        }
        ArrayList<String> walletList;
        // Every data row of the contact is read; rows are filtered by mime type in the loop.
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + contactId, null, null);
        String mimeType;

        if (cursor != null) {
            cursor.moveToFirst();
            walletList = new ArrayList<>(0);
            do {
                mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
                if (mimeType.equals(PUBLIC_KEY_ITEM_TYPE)) {
                    String publicKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
                    // Network type: 1 = xlm, 2 = clear, 3 = eth, 8 = bnb

                    // filter transfer request with network type
                    String networkType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3));

                    // Empty keys are skipped; ETH and CLEAR Token accept type 3, CLEAR accepts a
                    // missing type, 2 or 0, and any other code needs the decimal string of
                    // getWalletType, e.g. for BNB a row is kept when DATA3 equals
                    // String.valueOf(Constants.WALLET_TYPE_BNB).
                    if (publicKey != null && !publicKey.equals("")) {
                        if (assetCode.equals("ETH") || assetCode.equals("CLEAR Token")){
                            if (networkType.equals("3")){
                                walletList.add(publicKey);
                            }
                        } else if (assetCode.equals("CLEAR")){
                            if (networkType == null || networkType.equals("2") || networkType.equals("0")){
                                walletList.add(publicKey);
                            }
                        } else {
                            // the network type asked of the contacts app: 1, or 3 for GALA, 8 for BNB
                            if (networkType.equals(String.valueOf(getWalletType()))){
                                walletList.add(publicKey);
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();

            // One match is returned directly; several open the chooser and yield an empty string;
            // none, or no cursor, yield null.
            if (walletList.size() == 1) {
                return walletList.get(0);
            }
            else if (walletList.size() > 0) {
                return selectWalletDialog(walletList);
            }
        }
        return null;
    }

    /**
     * Labels each key as the asset code followed by the pretty-printed account id, with no item
     * preselected.
     */
    private String selectWalletDialog(ArrayList<String> walletList){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        // set the list of wallets
        builder.setTitle("Select Wallet");
        int count = walletList.size();
        String[] array;
        array = new String[count];
        for(int i=0; i<count;i++){
            array[i] = String.format("%s: %s", assetCode, StellarClient.prettyPrintAccountId(walletList.get(i)));
        }
        builder.setSingleChoiceItems(array, -1, (dialog, which) -> {
            // Picking sets the key and restores the contact name and address labels that
            // loadContact's fallback replaced.
            selectedContactPublicKey = walletList.get(which);
            runOnUiThread(() -> {
                binding.lblScannedPK.setText(selectedContactPublicKey);
                binding.lblSelectedContactName.setText(contactName);
            });

            dialog.dismiss();
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        // Touching outside or tapping Cancel closes the dialog and leaves selectedContactPublicKey
        // as it was.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", ((dialog1, which) -> {
            dialog1.cancel();
        }));
        dialog.show();

        // return empty string as we just need the array output on the click
        return "";
    }

    private Drawable getBigLetterPlaceholder(){
        // split("") yields one-character strings, so element 0 is the first letter; for Anna it is
        // A. A null contactName throws here.
        String fl = (contactName.split(""))[0];
        Bitmap myBitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);

        TextView myView = new TextView(this);
        myView.layout(0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#2396CF")); //Background colour

        // A 40 px bitmap gives a 20 px letter.
        int textSize = myBitmap.getHeight()/2; // Text size

        Paint textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#FFFFFF"));// Text Color
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        // Fills the whole bitmap with the background, then the letter is centred: x is half the
        // width, and subtracting half of descent plus ascent (ascent is negative) puts the glyph's
        // middle on the vertical centre.
        myCanvas.drawPaint(paint);

        // to get the rendered view on my custom canvas, I pass my new canvas
        myCanvas.drawText(fl, myCanvas.getWidth()/2f, myCanvas.getHeight()/2f-(textPaint.descent()+textPaint.ascent())/2, textPaint);
        myView.draw(myCanvas);

        //Converting to rounded bitmap
        RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getResources(), myBitmap);
        // Circular clipping turns the square bitmap into a round badge.
        roundedBitmap.setCircular(true);
        roundedBitmap.setCornerRadius(50);
        return roundedBitmap;
    }

    /**
     * Helper method for creating an intent that properly calls send activity for a default
     * asset handled by the wallet.
     *
     * @param from       type derivation
     * @param walletName wallet that owns the asset
     * @param issuer     account ID of the issuing account
     * @param code       the asset type architecture
     * @return the intent
     */
    public static Intent createSendTransition(Context from, String walletName, String issuer, String code, String assetPrice,boolean isSavings) {
        return createSendTransition(from, walletName, issuer, code, assetPrice, isSavings,false);
    }

    /**
     * Builds an explicit intent with no action, so setValues reads every value back from these
     * extras.
     */
    public static Intent createSendTransition(Context from, String walletName, String issuer, String code, String assetPrice,boolean isSavings, boolean isDistribute) {
        Intent intent = new Intent(from, SendActivity.class);
        intent.putExtra(WALLET_NAME_EXTRA, walletName);
        intent.putExtra(ISSUER_PK_EXTRA, issuer);
        intent.putExtra(ASSET_CODE_EXTRA, code);
        intent.putExtra(ASSET_PRICE, assetPrice);
        intent.putExtra(IS_SAVINGS_EXTRA, isSavings);
        intent.putExtra(IS_DISTRIBUTE_EXTRA, isDistribute);
        return intent;
    }

    private void setERC20Balance(){
        // Runs on a worker thread; when issuerPK is null it is replaced with this device's
        // credential address, which then serves as the queried account. Codes other than CLEAR
        // Token, ETH and GALA leave the balance at 0 and show zero.
        new Thread(() -> {
            try {
                Double balance = 0.00;
                ERC20Token erc20Token = new ERC20Token();

                if (issuerPK == null) {
                    Credentials credentials = erc20Token.getCredentials(this);
                    issuerPK = credentials.getAddress();
                }

                if (assetCode.equals("CLEAR Token")){
                    balance = erc20Token.getBalanceOfToken(issuerPK, "0x410af23334e26aa13c1f3e630bae006bdd313264");
                } else if (assetCode.equals("ETH")){
                    balance = erc20Token.getBalanceOfEth(issuerPK);
                } else if (assetCode.equals("GALA")){
                    balance = erc20Token.getBalanceOfToken(issuerPK, "0x15D4c048F83bd7e37d49eA4C83a07267Ec4203dA");
                }

                // A zero or negative balance shows the zero string, so the four-decimal pattern
                // applies only to values strictly between 0 and 1.
                if (balance <= 0){
                    runOnUiThread(() -> binding.tvBalance.setText(R.string.walletZeroBalance));
                } else {
                    DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

                    if (balance < 1 && balance != 0.00) {
                        format.applyPattern("#,#0.0000");
                    } else {
                        format.applyPattern("#,###,###,###.00");
                    }

                    // A separate copy that is never reassigned lets the lambda capture the value,
                    // since balance is reassigned above.
                    Double shownBalance = balance;
                    runOnUiThread(() -> binding.tvBalance.setText(format.format(shownBalance)));
                }
            } catch (Exception e){
                // Any exception in the lookup or formatting shows a toast and is logged.
                BaseApplication.getInstance().threadSafeToast("Something went wrong getting balance. Try reloading the page.");
                Log.e(TAG, "Error, something went wrong getting balance" , e);
            }
        }).start();
    }

    private void setBNBBalance(){
        BinanceSmartChain bnbSmartChain = new BinanceSmartChain(this);
        // The AtomicReference only serves as a holder the lambda can write; a null response leaves
        // the label unchanged.
        AtomicReference<String> balanceResponse = new AtomicReference<>();
        bnbSmartChain.getBalance(this, (s)->{
            balanceResponse.set(s);
            if (balanceResponse.get() != null){
                // Expects a plain decimal string from the chain helper; formatting then follows
                // the same rules as setERC20Balance.
                double balance = Double.parseDouble(balanceResponse.get());
                if (balance <= 0){
                    runOnUiThread(() -> binding.tvBalance.setText(R.string.walletZeroBalance));
                } else {
                    DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

                    if (balance < 1 && balance != 0.00) {
                        format.applyPattern("#,#0.0000");
                    } else {
                        format.applyPattern("#,###,###,###.00");
                    }

                    runOnUiThread(() -> binding.tvBalance.setText(format.format(balance)));
                }
            }
            return null;
        });
    }

    /**
     * Resolves the resource id to its text and shows it with threadSafeToast.
     */
    @Override
    public void onToastStringResource(int resId) {
        threadSafeToast(this, getString(resId));
    }

    /**
     * Remote, generic and I/O errors from the Stellar client are only logged; no screen state
     * changes.
     */
    @Override
    public void onRemoteError(RemoteException remoteException) {
        // We kinda only need to log this but the callback is provided anyway.
        // this would refer to an unmarshalling exception.
        Log.e(TAG, "Remote error", remoteException);
    }

    @Override
    public void onGenericError(Exception e) {
        Log.e(TAG, "Generic error", e);
    }

    @Override
    public void onIOError(IOException ioException) {
        Log.e(TAG, "I/O error", ioException);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage rev) {
        // unused.
        Log.i(TAG, "Notification received from remote handler");
    }
}
