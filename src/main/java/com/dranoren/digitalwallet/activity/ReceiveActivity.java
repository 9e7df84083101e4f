/*
 * Shows the receive screen for one asset of one wallet. It reads the asset code, the address, the
 * wallet name and the savings flag from the launching intent. The address is shown as text and as
 * a QR code, with copy and share actions. For savings entries the balance comes from ERC20 token,
 * ETH or BNB lookups on the intent's address. Other entries load the named wallet, get a Stellar
 * client from WalletCache and subscribe to auto-refreshing balances, which are routed to the CLEAR
 * display or to a matched asset. Every view update is posted back to the main thread, and
 * setValues must run before any other step reads the fields.
 */
package com.dranoren.digitalwallet.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.BinanceSmartChain;
import com.dranoren.digitalwallet.crypto.ColoredQrGenerator;
import com.dranoren.digitalwallet.crypto.ERC20Token;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityReceiveBinding;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.Asset;
import org.stellar.sdk.responses.AccountResponse;

public class ReceiveActivity extends AppCompatActivity implements IStellarRemoteErrorHandler {
    private static final String TAG = "ReceiveActivity";
    private static final String WALLET_NAME_EXTRA = "walletName";
    /**
     * Static, so every instance of this activity shares one value. While it holds names,
     * setBalance leaves the balance at 0.00 and updateAssetBalances returns without updating. Any
     * other value, including the initial null, lets balances show.
     */
    private static final AtomicReference<TokenValueAdapter.ListMode> mode = new AtomicReference<>();

    // Wallet instance.
    private StellarClient crypto;
    private ActivityReceiveBinding binding;
    /**
     * Main-looper handler. Balance callbacks and bindUi post view work through it, so it must
     * exist before either runs.
     */
    private Handler uiExecutor;
    private Boolean isSavings;
    /**
     * Set only on the non-savings path. bindUi uses it to decide whether to bind the Stellar
     * account address.
     */
    private Wallet activeWallet = null;
    private String walletName;
    private String assetCode = null;
    /**
     * On the savings path this is both the displayed address and the address whose balance is
     * queried. Otherwise it is the issuer used to match the asset in updateAsset.
     */
    private String issuerPK;
    private static final String ASSET_CODE_EXTRA = "assetCode";
    private static final String ISSUER_PK_EXTRA = "issuerPublicKey";
    private static final String IS_SAVINGS_EXTRA = "isSavings";
    /**
     * Filled by updateAsset, either directly or from a lookup callback, before updateAssetBalances
     * filters the balances by it.
     */
    private Asset asset;
    /**
     * Told when the account has no CLEAR trust line. A null selector is skipped.
     */
    private IAssetSelector selector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityReceiveBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        uiExecutor = new Handler(getMainLooper());

        // Get rid of status bar transparency and make it colored
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getColor(R.color.colorGradientBg2));

        // Make the status bar icons dark
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Must come first, because the branch below and bindUi both read assetCode and isSavings.
        setValues();

        // On the savings path only ETH, CLEAR Token, GALA and BNB trigger a lookup. Any other
        // savings code leaves tvBalance with its layout value.
        if (isSavings) {
            if(assetCode.equals("ETH") || assetCode.equals("CLEAR Token") || assetCode.equals("GALA")){
                setERC20Balance();
            }
            else if(assetCode.equals("BNB")) {
                setBNBBalance();
            }
        } else {
            // Must precede getBalance, which dereferences activeWallet to get the wallet name.
            setDefaultWallet();
            getBalance();
        }
        // bindUi posts its work to the main queue, so the binding runs after onCreate returns.
        bindUi();
    }

    /**
     * Reads the four extras that createShopTransition writes. isSavings falls back to false when
     * the extra is absent.
     */
    private void setValues() {
        assetCode = getIntent().getStringExtra(ASSET_CODE_EXTRA);
        issuerPK = getIntent().getStringExtra(ISSUER_PK_EXTRA);
        walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
        isSavings = getIntent().getBooleanExtra(IS_SAVINGS_EXTRA, false);
    }

    private void bindUi() {
        uiExecutor.post(() -> {
            // For CLEAR the layout's default texts stay. Any other code is inserted upper-cased,
            // so "gala" shows as "GALA".
            if (!assetCode.equals("CLEAR")) {
                binding.tvTitle.setText(String.format(getString(R.string.receive_asset), assetCode.toUpperCase()));
                binding.tvBLabel.setText(String.format(getString(R.string.total_asset), assetCode.toUpperCase()));
                binding.tvAddress.setHint(String.format(getString(R.string.assetAddressLabel), assetCode.toUpperCase()));
            }

            String pK;
            // Savings entries show the intent's address. Wallet entries show the account id of the
            // Stellar client held in crypto.
            if ((activeWallet != null) || isSavings) {
                if (isSavings) {
                    pK = issuerPK;
                } else {
                    Log.d(TAG, "Binding active wallet and PK to UI.");
                    pK = crypto.getAccountId();
                }

                binding.tvCLEARAddress.setText(pK);

                // A null address leaves the QR image, the copy listeners and the share listener
                // unset.
                if (pK != null) {
                    // Create QR Code Image
                    Bitmap qr = ColoredQrGenerator.createQRImage(this, pK);
                    // Set this image to imageView
                    binding.imgWalletPK.setImageBitmap(qr);
                    binding.imgWalletPK.setOnClickListener(v -> {
                        copyToClipboard("Public Key", pK);
                    });
                    binding.addressLayout.setOnClickListener(v -> {
                        copyToClipboard("Public Key", pK);
                    });
                    // Shares the address as plain text through the system chooser.
                    binding.shareBtn.setOnClickListener(v -> {
                        // Create the share intent
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        String plainText = pK;
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, plainText);

                        // Display the chooser
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                    });
                }
            }

            binding.ivBack.setOnClickListener(v -> onBackPressed());

            binding.ivSettings.setOnClickListener(v -> startActivity(new Intent(this, ValueSettingsActivity.class)));
        });
    }

    /**
     * Shows a "Copied!" toast on success. If no clipboard service is returned, it shows a failure
     * toast and copies nothing.
     */
    private void copyToClipboard(String title, String txt) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(title, txt));
            BaseApplication.getInstance().threadSafeToast("Copied!");
        } else {
            BaseApplication.getInstance().threadSafeToast(getString(R.string.copiedToClipboardFailed));
        }
    }

    /**
     * The client callback stores the client, then subscribes to auto-refreshing balances. Each
     * delivery is posted to the main thread, where a null or "CLEAR" code goes to setBalance and
     * any other code to updateAsset.
     */
    private void getBalance() {
        try {
            WalletCache.getClient(activeWallet.getName(),
                    null,
                    null,
                    true,
                    crypto -> {
                        this.crypto = crypto;

                        crypto.getBalancesAutoRefresh(
                                balances -> {
                                    uiExecutor.post(() -> {
                                        // Anything other than CLEAR is a custom asset (assume user has trust)
                                        if ((assetCode == null) || assetCode.equals("CLEAR")) {
                                            setBalance(balances);
                                        } else {
                                            updateAsset(balances);
                                        }
                                    });

                                    return null;
                                });

                        return null;
                    }
            );
        } catch (SodiumException ex) {
            // This should be impossible (that the wallet is not valid or cannot be found).
            Log.e(TAG, "Error setting up stellar client for wallet " + activeWallet, ex);
            // The error message includes the wallet object formatted as text.
            String error = String.format(getString(R.string.walletSetupError), activeWallet);
            BaseApplication.getInstance().threadSafeToast(error);
        }
    }

    /**
     * Keeps only the CLEAR entries from the account balances and shows the single entry if there
     * is exactly one.
     */
    private void setBalance(AccountResponse.Balance[] balances) {
        List<AccountResponse.Balance> clearBalances = AssetList.filterClearBalances(balances);

        // Do not allow use of the wallet until trust is established.
        Log.d(TAG, "Updating CLEAR balances with mode " + mode);
        if (mode.get() == TokenValueAdapter.ListMode.names) {
            binding.tvBalance.setText("0.00");
        }

        // Zero matching entries and more than one matching entry are both treated as a missing
        // trust line.
        if (clearBalances.size() == 1) {
            AccountResponse.Balance b = clearBalances.get(0);

            float clearVal = Float.parseFloat(b.getBalance());
            DecimalFormat df = (DecimalFormat) NumberFormat
                    .getInstance(Locale.getDefault());
            // Values below one get four decimals, for example 0.5 shows as 0.5000. Larger values
            // get two decimals with thousands grouping, for example 1234.5 shows as 1,234.50 in a
            // US locale.
            if(clearVal < 1){
                df.applyPattern("#,#0.0000");
            }
            else{
                df.applyPattern("#,###,###,###.00");
            }
            String dfClearVal = df.format(clearVal);

            binding.tvBalance.setText(dfClearVal);
        } else {
            Log.w(TAG, "CLEAR is not trusted by this wallet; attempting to trust using selector " + selector);

            // Notifies the selector that a trust is required to do the payment.
            if (selector != null) {
                selector.onNoTrustLine(AssetList.CLEAR_ISSUER, "CLEAR");
            }

            binding.tvBalance.setText("0.00");
        }
    }

    /**
     * Picks how the asset is resolved. Native XLM needs a null issuer. The "Digital World Wallet"
     * name asks the client for any matching asset. Every other wallet searches AssetList's known
     * details.
     */
    private void updateAsset(AccountResponse.Balance[] balances) {
        // Try to load more information about the asset, because the user has it.
        if (((issuerPK == null) && (assetCode.equals("XLM") || assetCode.equals("NATIVE")))) {
            // Special case for XLM
            asset = AssetList.nativeAsset;
            updateAssetBalances(balances);
        } else if (walletName.equals("Digital World Wallet")) {
            // Match the asset against any known asset with this code and issuer.
            crypto.findAnyMatchingAsset(assetCode, issuerPK, asset -> {
                this.asset = asset;
                updateAssetBalances(balances);
                return null;
            });
        } else {
            // Use search logic
            Log.d(TAG, String.format("Search for selecting asset details %s:%s", assetCode, issuerPK));
            OrgCurrency details = AssetList.findAssetDetails(issuerPK, assetCode);

            // When no details are found, asset stays unset and the balance view is not touched.
            if (details != null) {
                asset = details.toCustomAsset();
                updateAssetBalances(balances);
            }
        }
    }

    private void updateAssetBalances(AccountResponse.Balance[] balances) {
        // Keeps the balances whose asset equals the resolved asset. Exactly one match shows its
        // formatted balance. None, or several, shows the zero-balance string.
        List<AccountResponse.Balance> assetBalances = Stream.of(balances)
                .filter(x -> x.getAsset().get().equals(asset))
                .collect(Collectors.toList());

        // Do not allow use of the wallet until trust is established.
        Log.d(TAG, "Updating asset balances with mode " + mode);
        if (mode.get() == TokenValueAdapter.ListMode.names) {
            return;
        }

        if (assetBalances.size() == 1) {
            AccountResponse.Balance b = assetBalances.get(0);
            // Posted to the main thread because this method can run inside the asset-match
            // callback as well as on the UI thread.
            uiExecutor.post(() -> binding.tvBalance.setText(AssetList.autoFormatDecimals(b.getBalance())));
        } else {
            uiExecutor.post(() -> binding.tvBalance.setText(R.string.walletZeroBalance));
        }
    }

    /**
     * Queries the BNB balance through a new BinanceSmartChain built with the application context.
     * The callback receives the balance as a string.
     */
    private void setBNBBalance()
    {
        Log.i(TAG, "Setting BNB Balance");
        BinanceSmartChain binanceSmartChain = new BinanceSmartChain(BaseApplication.getInstance().getApplicationContext());
        binanceSmartChain.getBalance(BaseApplication.getInstance().getApplicationContext(), balance -> {
            // A zero or negative balance shows the zero-balance string instead of a formatted
            // number.
            if (Double.parseDouble(balance) <= 0) {
                runOnUiThread(() -> binding.tvBalance.setText(R.string.walletZeroBalance));
            } else {
                // Format for use
                Double clearVal = Double.parseDouble(balance);
                DecimalFormat  df
                        = (DecimalFormat) NumberFormat
                        .getInstance(Locale.getDefault());

                // Uses the same formatting rule as setBalance: four decimals below one, otherwise
                // two decimals with grouping.
                if(clearVal < 1){
                    df.applyPattern("#,#0.0000");
                }
                else{
                    df.applyPattern("#,###,###,###.00");
                }

                String dfClearVal = df.format(clearVal);
                // The callback's thread is not fixed here, so the view update goes through
                // runOnUiThread.
                runOnUiThread(() -> binding.tvBalance.setText(dfClearVal));
            }
            Log.i(TAG, "Done setting BNB Balance");
            return null;
        });
    }

    private void setERC20Balance()
    {
        // The token lookups run on a background thread, and view updates are posted back to the
        // UI thread. Any exception they throw becomes a toast and a log entry.
        new Thread(() -> {
            try {
                // Look up the token balance
                double clearVal = 0.0;
                ERC20Token token = new ERC20Token();
                // On the savings path the intent's address is the account whose token balance is
                // read.
                String address = issuerPK;

                // CLEAR Token and GALA query a fixed token contract, and ETH queries the native
                // balance. Any other code keeps 0.0 and ends up showing the zero-balance string.
                switch (assetCode)
                {
                    case "CLEAR Token":
                        // CLEAR Address
                        clearVal = token.getBalanceOfToken(address, "0x410af23334e26aa13c1f3e630bae006bdd313264");
                        break;
                    case "ETH":
                        clearVal = token.getBalanceOfEth(address);
                        break;
                    case "GALA":
                        // GALA Address
                        clearVal = token.getBalanceOfToken(address, "0x15D4c048F83bd7e37d49eA4C83a07267Ec4203dA");
                        break;
                }

                // Zero or negative shows the zero-balance string. Values below one get four
                // decimals, otherwise two with grouping.
                if (clearVal <= 0) {
                    runOnUiThread(() -> binding.tvBalance.setText(R.string.walletZeroBalance));
                } else {
                    // Format for use
                    DecimalFormat df
                            = (DecimalFormat) NumberFormat
                            .getInstance(Locale.getDefault());

                    if(clearVal < 1){
                        df.applyPattern("#,#0.0000");
                    }
                    else{
                        df.applyPattern("#,###,###,###.00");
                    }

                    String dfClearVal = df.format(clearVal);
                    runOnUiThread(() -> binding.tvBalance.setText(dfClearVal));
                }
            } catch (Exception e){
                // A failed lookup leaves the balance text unchanged and only toasts and logs.
                BaseApplication.getInstance().threadSafeToast("Something went wrong getting balance. Try reloading the page.");
                Log.e(TAG, "Error, something went wrong getting balance", e);
            }
        }).start();
    }

    private void setDefaultWallet() {
        // Looks up the stored wallet by the name taken from the intent.
        activeWallet = Wallet.getWalletByName(this, walletName);
    }

    /**
     * Builds the intent that setValues reads back. For example, a savings BNB entry passes its
     * address, "BNB", the wallet name and true.
     */
    public static Intent createShopTransition(Context from, String publicKey, String assetCode, String walletName, Boolean isSavings) {
        Intent intent = new Intent(from, ReceiveActivity.class);
        intent.putExtra(ISSUER_PK_EXTRA, publicKey);
        intent.putExtra(ASSET_CODE_EXTRA, assetCode);
        intent.putExtra(WALLET_NAME_EXTRA, walletName);
        intent.putExtra(IS_SAVINGS_EXTRA, isSavings);
        return intent;
    }

    /**
     * These handler methods are empty, so errors and notifications delivered here leave the screen
     * unchanged.
     */
    @Override
    public void onGenericError(Exception e) {

    }

    @Override
    public void onIOError(IOException e) {

    }

    @Override
    public void onRemoteError(RemoteException e) {

    }

    @Override
    public void onToastStringResource(int i) {

    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage decryptedMqttMessage) {

    }
}
