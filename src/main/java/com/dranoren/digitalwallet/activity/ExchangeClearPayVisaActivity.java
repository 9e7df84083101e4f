/*
 * Screen for sending the wallet's CLEAR balance to a card. On create it picks the default wallet,
 * obtains its client asynchronously through WalletCache, and keeps tvBalance updated from an
 * auto-refreshing balance listener. The action button checks for a notification email and then
 * compares the shown balance with the field amount, which only onAmountChanged sets. A confirmed
 * transfer then runs 250 ms later: a payment of amount CLEAR to a fixed account, then a back-end
 * call with the transaction hash. One Function callback turns the outcome into progress success,
 * with a return to the dashboard, or progress failure carrying taskError.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityExchangeClearpayVisaBinding;
import com.dranoren.digitalwallet.helper.BiometricConfirmation;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.helper.ThousandSeparatorTextWatcher;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.stellar.sdk.responses.AccountResponse;
import org.stellar.sdk.responses.SubmitTransactionResponse;
import org.stellar.sdk.xdr.OperationResult;
import org.stellar.sdk.xdr.PaymentResult;
import org.stellar.sdk.xdr.PaymentResultCode;

/**
 * Implements ITransactionHandler so the same instance supplies the task name, description, failure
 * error and doTransaction that the confirmation and progress flow use.
 */
public class ExchangeClearPayVisaActivity extends BaseActivity implements ITransactionHandler {

    private static final String TAG = "ExchangeActivity";

    /**
     * Passed to ThousandSeparatorTextWatcher together with the USD and receiving text views.
     */
    private static final int REWARDS_TO_USD_VALUE = 1;
    private static final String WALLET_NAME_EXTRA = "walletName";
    /**
     * Progress key returned by getTaskName for the transfer.
     */
    private static final String TRANSFER_TASK = "task/visa/transfer";
    /**
     * Progress key given toast behaviour on completion in onCreate.
     */
    private static final String LOAD_BALANCE_TASK = "tasks/visa/load";

    /**
     * Static, so one value is shared by every instance of this activity; setBalance compares it
     * with ListMode.names.
     */
    private static final AtomicReference<TokenValueAdapter.ListMode> mode = new AtomicReference<>();
    /**
     * Maps a payment result code to a string resource id; an id of 0 means there is no message and
     * "Unknown error" is used.
     */
    private static final Map<PaymentResultCode, Integer> errorMessages = Constants.errorMessages;

    private ActivityExchangeClearpayVisaBinding binding;
    /**
     * Handler created in onCreate on the main thread, so the delayed doTransaction runs on the UI
     * thread.
     */
    private Handler executor;
    private BiometricConfirmation biometrics;
    private ArrayList<TextView> tabItems = new ArrayList<>();
    private ProgressHandler progressHandler;

    /**
     * Amount to transfer. The precheck, the confirmation text, the payment and the server call all
     * read this field rather than the text box.
     */
    private double amount;
    private String walletID;
    /**
     * Main-looper handler used to move balance updates from the client callback onto the UI
     * thread.
     */
    private Handler uiExecutor;
    private Wallet activeWallet = null;
    private StellarClient wallet;
    /**
     * Client set inside the getBalance callback; it stays null until that callback runs, which
     * doTransaction checks.
     */
    private StellarClient crypto;
    /**
     * Set by a failed balance precheck or a failed payment result; handed to the progress handler
     * through getTaskFailureError.
     */
    private Throwable taskError;
    /**
     * Told about a missing CLEAR trust line, and only when it is non-null.
     */
    private IAssetSelector selector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityExchangeClearpayVisaBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        uiExecutor = new Handler(getMainLooper());

        progressHandler = new ProgressHandler(this, null, binding.progressBar);
        progressHandler.setCompletedBehavior(LOAD_BALANCE_TASK, ProgressBehavior.toast);

        // Must come before getBalance, which reads activeWallet.getName().
        setDefaultWallet();
        setupListeners();
        setupTextWatcher();
        getBalance();

        biometrics = new BiometricConfirmation(this);
        configTab();

        binding.ivBack.setOnClickListener(view -> {
            this.onBackPressed();
        });

        executor = new Handler();
    }

    /**
     * Each tab highlights itself and then fills the amount box from the currently displayed
     * balance.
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
            halfAmount(getTotal());
        });
        binding.tabMax.setOnClickListener(view -> {
            selectTab(binding.tabMax);
            maxAmount(getTotal());
        });
    }

    /**
     * Only the chosen tab gets the rounded background; resource 0 clears it on the others.
     */
    private void selectTab(TextView tab) {
        for (TextView tabModel : tabItems) {
            tabModel.setBackgroundResource((tabModel == tab) ? R.drawable.round_tab_item_bg : 0);
        }
    }

    /**
     * The action button checks in order: notification email, then enough balance, then input
     * validation and confirmation inside initiateTransferTransaction.
     */
    private void setupListeners() {
        binding.tvAction.setOnClickListener(view -> {

            String walletEmail = ValueSettingsActivity.getNotificationEmail();
            if (walletEmail == null || walletEmail.isEmpty()) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("Cannot Transfer Without Email")
                        .setMessage("To proceed do the following:\n\n1. Go to settings\n2. Enter a notification email\n3. Try to transfer again")
                        .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(getApplicationContext(), ValueSettingsActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                Log.d(TAG, "No notification email");
                return;
            }

            // Compares against the stored amount, not the text box; for example, balance 10.00 and
            // amount 12 gives the underfunded message.
            if (getTotal() < amount) {

                // precheck if we have enough balance to make the payment.
                Map<PaymentResultCode, Integer> errorMessages = ExchangeClearPayVisaActivity.errorMessages;
                int errorResourceId = errorMessages.get(PaymentResultCode.PAYMENT_UNDERFUNDED);
                if(amount == 0) {
                    // Inside the insufficient-balance branch, a zero amount swaps the message for
                    // the malformed-payment one.
                    errorResourceId = errorMessages.get(PaymentResultCode.PAYMENT_MALFORMED);
                }
                String error = errorResourceId != 0
                        ? getString(errorResourceId)
                        : "Unknown error";
                taskError = new Throwable(error);

                // log the error.
                Log.e(TAG,"The payment failed. Remediation may be handled in the future. Error: " + error);
                threadSafeToast(this, getString(errorResourceId));

                return;
            }

            initiateTransferTransaction(view, this);
        });
    }

    /**
     * setBalance writes this text with "%.2f" in Locale.ENGLISH and no grouping, so for example
     * "12.50" parses to 12.5.
     */
    private double getTotal() {
        return Double.parseDouble(binding.tvBalance.getText().toString());
    }

    /**
     * A non-zero balance always fills the fixed minimumSendAmount resource, whatever the balance
     * is.
     */
    private void minAmount(double total) {
        if (total == 0) {
            binding.etAmount.setText(R.string.walletZeroBalance);
            return;
        }
        binding.etAmount.setText(R.string.minimumSendAmount);
    }

    private void halfAmount(double total) {
        if (total == 0) {
            binding.etAmount.setText(R.string.walletZeroBalance);
            return;
        }
        // Half the balance, shown with grouping and two decimals; for example 2501.00 gives
        // "1,250.50". Locale.ENGLISH keeps a dot as the decimal separator.
        binding.etAmount.setText(String.format(Locale.ENGLISH, "%,.2f", (float) (total / 2)));
    }

    /**
     * String.valueOf gives no grouping or fixed decimals; 12.5 becomes "12.5".
     */
    private void maxAmount(double total) {
        if (total == 0) {
            binding.etAmount.setText(R.string.walletZeroBalance);
            return;
        }

        binding.etAmount.setText(String.valueOf(total));
    }

    private void setupTextWatcher() {
        binding.etAmount.addTextChangedListener(
                new ThousandSeparatorTextWatcher(
                        this,
                        binding.etAmount,
                        binding.tvUsdAmount,
                        binding.tvReceivingV2,
                        REWARDS_TO_USD_VALUE)
        );
    }

    private void setDefaultWallet() {
        activeWallet = Wallet.getDefaultWallet(getApplicationContext());
    }

    /**
     * Requests the client for the active wallet; the callback stores it with its account id and
     * registers an auto-refresh listener whose updates are posted to the main thread.
     * onAmountChanged also calls this.
     */
    private void getBalance() {
        try {
            WalletCache.getClient(
                activeWallet.getName(),
                null,
                    null,
                true, crypto -> {
                        this.crypto = crypto;
                        walletID = crypto.getAccountId();
                        this.crypto.getBalancesAutoRefresh(balances -> {
                            uiExecutor.post(() -> setBalance(balances));

                            return null;
                        });

                        return null;
                    }
                );
        } catch (SodiumException e) {
            Log.e(TAG, "Error setting up stellar client for wallet " + activeWallet, e);
            String stringFormat = String.format(getString(R.string.walletSetupError), activeWallet);
            BaseApplication.getInstance().threadSafeToast(stringFormat);
        }
    }

    /**
     * Exactly one CLEAR balance is shown to two decimals, for example "12.3456789" becomes
     * "12.35". With none or several, the selector is asked to add the CLEAR trust line and zero is
     * shown.
     */
    private void setBalance(AccountResponse.Balance[] balances) {
        List<AccountResponse.Balance> balancesToCheck = AssetList.filterClearBalances(balances);

        Log.d(TAG, "Updating CLEAR balances with mode " + mode);
        // This reset to zero is always overwritten by one of the two branches below.
        if (mode.get() == TokenValueAdapter.ListMode.names) {
            binding.tvBalance.setText(R.string.walletZeroBalance);
            binding.tvLabel.setText("I have 0.00 CLEAR Reward");
        }

        if (balancesToCheck.size() == 1) {
            binding.tvBalance.setText(String.format(
                Locale.ENGLISH,
                    "%.2f",
                    Float.parseFloat(balancesToCheck.get(0).getBalance())
                    )
            );

            binding.tvLabel.setText("I have " + String.format(
                   Locale.ENGLISH,
                   "%.2f",
                   Float.parseFloat(balancesToCheck.get(0).getBalance())
            ) + " CLEAR Reward");

        } else {
            // we don't have a CLEAR balance; probably because we don't trust the asset, so trust it.
            Log.w(TAG, "CLEAR is not trusted by this wallet; attempting to trust using selector " + selector);
            if(selector != null) {
                selector.onNoTrustLine(AssetList.CLEAR_ISSUER, "CLEAR");
            }
            binding.tvBalance.setText(R.string.walletZeroBalance);
            binding.tvLabel.setText("I have 0.00 CLEAR Reward");
        }
    }

    /**
     * Strips the grouping commas the text watcher adds, so "1,250.50" gives 1250.5. It throws
     * NumberFormatException on empty or non-numeric text.
     */
    public float getSelectedAmount() {
        String amountText = binding.etAmount.getText().toString().replaceAll(",", "");

        return Float.parseFloat(amountText);
    }

    /**
     * Only checks that the text box parses; on failure it toasts visaInvalidAmount and returns
     * false.
     */
    private boolean validateInputs() {

        boolean result = true;
        String errorMsg;
        try {
            // exception will be thrown if bad value is entered.
            getSelectedAmount();
        } catch (Exception e) {
            errorMsg = getString(R.string.visaInvalidAmount);

            threadSafeToast(this, errorMsg);

            result = false;
        }

        return result;
    }

    /**
     * Initiate a $CLEAR transfer from the Stellar wallet to the Digital Wallet Visa card.
     * @param v The view that called this method
     * @param transactionHandler The transaction handler calling this handler (i.e, the Activity instance)
     */
    private void initiateTransferTransaction(View v,
                                             ITransactionHandler transactionHandler) {

        // Confirming runs doTransactionAsync; the other path marks the transfer task failed with a
        // null error.
        if(validateInputs()) {
            Log.d(TAG, "Asking user for confirmation of transaction.");
            String message = getConfirmationMessage();

            // show the user a popup so that they can review their transaction.
            biometrics.confirmTransactionViaBiometrics(
                    message,
                    () -> doTransactionAsync(transactionHandler),
                    () -> {
                        progressHandler.onTaskFailure(transactionHandler.getTaskName(),
                                null);
                    });

            Log.d(TAG, "Issuing transfer request for %f CLEAR to Digital Wallet Visa card.");
        }
    }

    /**
     * Run the transfer after a short delay and report its progress.
     */
    private void doTransactionAsync(ITransactionHandler transactionHandler) {
        progressHandler.onTaskStarted(transactionHandler.getTaskName(),
                transactionHandler.getTaskDescription());

        // True completes the task, clears the client's account cache so later balance reads are
        // fresh, and goes to the dashboard. False reports failure with taskError.
        final Function<Boolean, Void> balanceVisaAfterClearTransfer = (result) -> {
            if(result) {
                progressHandler.onTaskCompleted(transactionHandler.getTaskName());
                crypto.resetAccountCache();
                returnToMainActivity();
            } else {
                // handle error.
                progressHandler.onTaskFailure(transactionHandler.getTaskName(),
                        transactionHandler.getTaskFailureError());
            }

            return null;
        };

        // The transfer starts 250 ms after the progress task is reported as started.
        executor.postDelayed(() -> doTransaction(balanceVisaAfterClearTransfer), 250);
    }

    /**
     * Perform a $CLEAR transfer from the Stellar wallet to the Digital Wallet Visa card.
     * @param callback The callback to fire when the transaction completes.
     */
    @Override
    public void doTransaction(Function<Boolean, Void> callback) {

        // crypto is null when the getBalance callback has not run or client setup failed; the
        // method then toasts and returns without invoking the callback.
        if(crypto == null) {
            BaseApplication.getInstance().threadSafeToast(getString(R.string.accountNoWalletToUse));

            return;
        }

        doTransferPayment(callback);
    }

    @Override
    public void onAssetChanged(OrgCurrency assetDetails) {
        Log.d(TAG, "Asset changed event called for visa transfer, doesn't make sense. It should never happen.");
    }

    /**
     * Stores the new amount and re-reads balances so the display reflects any transaction made
     * meanwhile.
     */
    @Override
    public void onAmountChanged(double amount) {
        this.amount = amount;
        getBalance(); // Update display to reflect existing state, in case another transaction has occurred.
    }

    /**
     * Stores the given client in wallet and formats the visaConfirmationMessage resource with
     * amount. The transfer flow uses the private no-argument overload instead.
     */
    @Override
    public String getConfirmationMessage(StellarClient wallet) {
        this.wallet = wallet;
        return String.format(getString(R.string.visaConfirmationMessage), amount);
    }

    @Override
    public String getTaskName() {
        return TRANSFER_TASK;
    }

    @Override
    public String getTaskDescription() {
        return getString(R.string.visaTransferTaskDescription);
    }

    @Override
    public Throwable getTaskFailureError() {
        return taskError;
    }

    private void doTransferPayment(Function<Boolean, Void> callback) {
        // The amount is formatted to seven decimals, the precision Stellar amounts use; for
        // example 12.5 becomes "12.5000000". Locale.ENGLISH keeps a dot as the decimal
        // separator.
        crypto.sendPaymentVerbose(
                // receiving account for the transfer
                "GDLD5BYR6OOAMMN6ISA4DNTWWVG3LPLZDFXP476WPOSDUSOXMAREEVXO",
                AssetList.clearAsset,
                String.format(Locale.ENGLISH, "%.7f", amount),
                BaseApplication.getInstance().getAppKeys().getDid(),
                response -> {

                    // A null response counts as failure; any other response is checked for its
                    // payment result.
                    if(response != null) {
                        processTransactionResult(response, callback);
                    } else {
                        Log.e(TAG, "While trying to send verbose payment; null response.");
                        callback.apply(false);
                    }

                    return null;
                });

    }

    /**
     * Check result of the CLEAR payment and notify the server on success.
     * @param response The Stellar response from payment method
     * @param callback The callback to invoke to return from this handler when done.
     */
    private void processTransactionResult(SubmitTransactionResponse response,
                                          Function<Boolean, Void> callback) {

        // Extracts the operation result for the "sendPayment" operation; with none, the transfer
        // fails.
        OperationResult.OperationResultTr resultTr = StellarClient.getResultTr(response, "sendPayment");
        if (resultTr == null) {
            Log.w(TAG, "The CLEAR payment result is null; returning false.");
            callback.apply(false);
            return;
        }

        PaymentResult paymentResult = resultTr.getPaymentResult();
        // Only a successful payment reaches the server call, and only a successful server reply
        // yields true. A payment that succeeded on the ledger but got a failed server reply still
        // reports failure.
        if (paymentResult.getDiscriminant() == PaymentResultCode.PAYMENT_SUCCESS) {
            Log.i(TAG, "The payment was sucessful, continuing with API call to ClearFoundation server.");

            // make the back-end call for the transfer with the payment hash.
            BaseApplication.getInstance().getApi().triggerVisaTransfer(amount,
                    response.getHash(),
                    result -> {
                if(result != null && result.isSuccess()) {
                    Log.i(TAG, "Transfer request to foundation server was successful: " + result);

                    callback.apply(true);
                } else {
                    Log.w(TAG, "Response from server for Visa transfer transaction was null or unsuccessful; returning false.");
                    callback.apply(false);
                }

                return null;
            });
        } else {

            // get an error message if possible.
            Integer errorResourceId = errorMessages.getOrDefault(paymentResult.getDiscriminant(), 0);
            String error = errorResourceId != 0
                    ? getString(errorResourceId)
                    : "Unknown error";
            taskError = new Throwable(error);

            // log the error.
            Log.e(TAG,"The visa transfer failed. Remediation may be handled in the future. Error: " + error);

            callback.apply(false);
        }
    }

    /**
     * Uses the default locale and two decimals; amount 12.5 gives "Send 12.50 CLEAR Reward to your
     * Digital Wallet Visa card? Please confirm."
     */
    private String getConfirmationMessage() {
        return String.format("Send %.2f CLEAR Reward to your Digital Wallet Visa card? Please confirm.", amount);
    }

    /**
     * Finishing this activity keeps Back from returning to the transfer screen after a success.
     */
    private void returnToMainActivity() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the wallet name under WALLET_NAME_EXTRA.
     */
    public static Intent getTransitionIntent(Activity activity, String name) {
        Intent intent = new Intent(activity, ExchangeClearPayVisaActivity.class);
        intent.putExtra(WALLET_NAME_EXTRA, name);
        return intent;
    }
}
