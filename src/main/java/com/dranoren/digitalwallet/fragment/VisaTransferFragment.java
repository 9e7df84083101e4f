/*
 * Lets the user send an amount of the CLEAR asset toward their linked Visa debit card and reports
 * the result to the host activity. setup() or onAmountChanged stores the amount, and
 * bindTransaction shows it and turns on the host's confirm button only for positive amounts. The
 * host must call getConfirmationMessage first, because that is where the wallet is stored.
 * doTransaction then submits a Stellar payment; when the payment result is a success, it asks the
 * app's API to trigger the Visa transfer with the amount and transaction hash. The callback gets
 * true only when both the payment and the server request succeed.
 */
package com.dranoren.digitalwallet.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.databinding.FragmentVisaTransferBinding;
import com.dranoren.digitalwallet.helper.IConfirmButtonActivity;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressBehavior;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.stellar.sdk.responses.SubmitTransactionResponse;
import org.stellar.sdk.xdr.OperationResult;
import org.stellar.sdk.xdr.PaymentResult;
import org.stellar.sdk.xdr.PaymentResultCode;

/**
 * This fragment displays the user interface that allows a user to
 * transfer money to their Visa debit card.
 */
public class VisaTransferFragment extends BaseFragment implements ITransactionHandler {
    private static final String TAG = "VisaTransferFragment";
    private static final String TRANSFER_TASK = "task/visa/transfer";
    /**
     * Maps Stellar payment result codes to the string resource ids used for the failure message.
     */
    private static final Map<PaymentResultCode, Integer> errorMessages = Constants.errorMessages;
    private double amount;
    IConfirmButtonActivity parent;
    /**
     * Set only when Stellar returns a payment code other than success. Other failure paths leave
     * it unchanged. It is read back through getTaskFailureError.
     */
    private Throwable taskError;
    /**
     * Stays null until getConfirmationMessage stores the host's wallet, and doTransaction stops
     * early without it.
     */
    private StellarClient wallet;

    private FragmentVisaTransferBinding binding;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.binding = FragmentVisaTransferBinding.inflate(inflater, container, false);
        View fragmentView = this.binding.getRoot();
        this.parent = (IConfirmButtonActivity)getActivity();
        if(this.parent == null) {
            Log.w(TAG, "This view fragment has no parent activity.");
        } else {
            // The button starts disabled until an amount above zero is bound.
            this.parent.disableConfirmButton();
        }

        // Do nothing when the transfer task completes.
        getProgressHandler().setCompletedBehavior(TRANSFER_TASK, ProgressBehavior.nothing);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view binding along with the view. bindTransaction needs a live binding, so it
        // must not run after this.
        this.binding = null;
    }

    /**
     * Formats a balance as US currency.
     * @param currentBalance The balance.
     * @return The formatted currency string.
     */
    private String formatBalance(double currentBalance) {
        // With Locale.US, 12.5 becomes "$12.50".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(currentBalance);
    }

    /**
     * Displays the current amount and enables the confirm button
     * only when the amount is positive.
     */
    private void bindTransaction() {
        Log.d(TAG, String.format("Binding transfer transaction for amount %f ", this.amount));

        String balanceDest = formatBalance(this.amount);

        // The source label uses the device locale, so 12.5 shows as "12.50", or as "12,50" where
        // the locale uses a comma separator. The destination label always uses US currency.
        this.binding.lblSourceAmount.setText(String.format(Locale.getDefault(), "%.2f", this.amount));
        this.binding.lblDestinationAmount.setText(balanceDest);

        // Zero or negative amounts disable the button, so a transfer can be confirmed only for a
        // positive amount.
        if(this.amount > 0) {
            this.parent.enableConfirmButton();
        } else {
            this.parent.disableConfirmButton();
        }
    }

    /**
     * Sets the amount to transfer.
     * @param amount The amount to transfer.
     */
    public void setup(double amount) {
        this.amount = amount;
    }

    @Override
    public void refresh() {
        super.refresh();


        // Shows the stored amount again each time refresh runs.
        bindTransaction();
    }

    @Override
    public void onAssetChanged(OrgCurrency assetDetails) {
        // The asset here is fixed to CLEAR, so asset changes are only logged.
        Log.d(TAG, "Asset changed event called for visa transfer, doesn't make sense. It should never happen.");
    }

    @Override
    public void doTransaction(Function<Boolean, Void> failureCallback) {
        if(this.wallet == null) {
            // Returns without calling the callback, so the host learns nothing of this attempt
            // beyond the toast.
            BaseApplication.getInstance().threadSafeToast(getString(R.string.accountNoWalletToUse));
            return;
        }

        doTransferPayment(failureCallback);
    }

    @Override
    public void onAmountChanged(double value) {
        this.amount = value;
        bindTransaction();
    }

    /**
     * Submits a payment to Stellar blockchain. The payment will be
     * in CLEAR and the specially reserved Stellar destination address for depositing
     * funds that will be transfered to the user's linked Visa debit card.
     */
    private void doTransferPayment(Function<Boolean, Void> callback) {
        // The amount is sent with seven decimal places, the precision of Stellar amounts.
        // Locale.ENGLISH keeps a dot separator, so 12.5 becomes "12.5000000" in any device locale.
        this.wallet.sendPaymentVerbose(
                "GDLD5BYR6OOAMMN6ISA4DNTWWVG3LPLZDFXP476WPOSDUSOXMAREEVXO",
                AssetList.clearAsset,
                String.format(Locale.ENGLISH, "%.7f", this.amount),
                BaseApplication.getInstance().getAppKeys().getDid(),
                result ->
                {
                    // A null response is reported to the callback as a failure.
                    if(result != null) {
                        processTransactionResult(result, callback);
                    } else {
                        Log.e(TAG, "While trying to send verbose payment; null response.");
                        callback.apply(false);
                    }

                    return null;
                }
        );
    }

    /**
     * Processes the response to transfer transactions submitted to the Stellar blockchain.
     * @param verbosePaymentResult The result returned from the Stellar service.
     * @param callback The callback function to call when we're finished.
     */
    private void processTransactionResult(SubmitTransactionResponse verbosePaymentResult, Function<Boolean, Void> callback) {
        // Takes the result of the operation labelled sendPayment from the submit response. A null
        // result is treated as a failure.
        OperationResult.OperationResultTr paymentResult = StellarClient.getResultTr(verbosePaymentResult, "sendPayment");

        if(paymentResult == null) {
            Log.w(TAG, "The CLEAR payment result is null; returning false.");
            callback.apply(false);
            return;
        }

        PaymentResult pr = paymentResult.getPaymentResult();
        // Only PAYMENT_SUCCESS goes on to the server request. The callback waits for that request
        // instead of reporting the payment alone.
        if(pr.getDiscriminant() == PaymentResultCode.PAYMENT_SUCCESS) {
            Log.i(TAG, "The payment was sucessful, continuing with API call to ClearFoundation server.");
            // The transaction hash ties the server request to the payment just made. The callback
            // value comes from the server reply.
            BaseApplication.getInstance().getApi().triggerVisaTransfer(this.amount, verbosePaymentResult.getHash(), serverResult -> {
                if (serverResult != null && serverResult.isSuccess()) {
                    Log.i(TAG, "Transfer request to foundation server was successful: " + serverResult);

                    callback.apply(true);
                }
                else {
                    Log.w(TAG, "Response from server for Visa transfer transaction was null or unsuccessful; returning false.");
                    callback.apply(false);
                }
                return null;
            });
        }
        else {
            // A code missing from the map yields 0, which is never a valid Android resource id, so
            // the message stays "Unknown error".
            Integer messageId = errorMessages.getOrDefault(pr.getDiscriminant(), 0);
            String errorMessage = "Unknown error";
            if(messageId != 0) {
                errorMessage = getString(messageId);
            }

            taskError = new Throwable(errorMessage);
            Log.e(TAG, "The visa transfer failed. Remediation may be handled in the future. Error: " + errorMessage);
            callback.apply(false);
        }
    }

    @Override
    public String getConfirmationMessage(StellarClient wallet) {
        // Stores the wallet as a side effect, and doTransaction depends on it, so this must run
        // first.
        this.wallet = wallet;
        String formatMessage = getString(R.string.visaConfirmationMessage);
        // The resource string is used as a format pattern with the amount as its only argument.
        return String.format(formatMessage, this.amount);
    }

    @Override
    public String getTaskName() {
        // The same name the progress handler was told in onCreateView to take no action on when
        // the task completes.
        return TRANSFER_TASK;
    }

    @Override
    public String getTaskDescription() {
        return getString(R.string.visaTransferTaskDescription);
    }

    @Override
    public Throwable getTaskFailureError() {
        return this.taskError;
    }
}
