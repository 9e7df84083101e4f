package com.dranoren.digitalwallet.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.TradePath;
import com.dranoren.digitalwallet.databinding.FragmentPathPaymentBinding;
import com.dranoren.digitalwallet.helper.IConfirmButtonActivity;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.stellar.sdk.Asset;
import org.stellar.sdk.xdr.PathPaymentStrictReceiveResult;
import org.stellar.sdk.xdr.PathPaymentStrictReceiveResultCode;

/**
 * Used as the confirm fragment when a path payment transaction will occur.
 */
public class PathPaymentFragment extends BaseFragment implements ITransactionHandler {
    private static final String TAG = "PathPaymentFragment";
    private static final String PATH_TRUST_TASK = "pay/trust";
    private static final String PATH_PAYMENT_TASK = "pay/path";

    private FragmentPathPaymentBinding binding;
    private IConfirmButtonActivity parent;
    private TradePath path;
    private Asset start;
    private Asset end;
    private Throwable taskError;

    private StellarClient wallet;

    /**
     * Maps each failing strict-receive result code to a user-facing string resource. A code
     * missing from this map, including any code added later to the enum, falls back to a generic
     * "Unknown error" in processTransactionResult.
     */
    private final static Map<PathPaymentStrictReceiveResultCode, Integer> errorMessages;
    static {
        errorMessages = new HashMap<>();
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_MALFORMED, R.string.paymentErrorMalformed);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_UNDERFUNDED, R.string.paymentErrorUnderfunded);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SRC_NO_TRUST, R.string.paymentErrorSrcNoTrust);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SRC_NOT_AUTHORIZED, R.string.paymentErrorSrcNoAuth);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NO_DESTINATION, R.string.paymentErrorNoDest);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NO_TRUST, R.string.paymentErrorNoTrust);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NOT_AUTHORIZED, R.string.paymentErrorNoAuth);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_LINE_FULL, R.string.paymentErrorLineFull);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NO_ISSUER, R.string.paymentErrorNoIssuer);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_TOO_FEW_OFFERS, R.string.paymentErrorTooFewOffers);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_OFFER_CROSS_SELF, R.string.paymentErrorCrossSelf);
        errorMessages.put(PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_OVER_SENDMAX, R.string.paymentErrorOverSendMax);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = FragmentPathPaymentBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();
        // The cast fails with ClassCastException if the host activity does not implement
        // IConfirmButtonActivity. A null parent is only logged here, but validateInputs later
        // dereferences it.
        this.parent = (IConfirmButtonActivity) getActivity();
        if (this.parent == null) {
            Log.w(TAG, "This view fragment has no parent activity.");
        }

        // The trust check only marks the start of the real payment, so finishing it must not
        // trigger the handler's normal completion behavior; the payment task reports its own
        // outcome.
        this.getProgressHandler().setCompletedBehavior(PATH_TRUST_TASK, ProgressBehavior.nothing);

        this.binding.txtSourceAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-check the committed source amount on every edit.
                validateInputs();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do here
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view binding so the destroyed view hierarchy can be collected. Any callback
        // that runs after this point and touches binding will throw.
        this.binding = null;
    }

    /**
     * Binds the right hand side (destination asset) of the assets being traded. The destination amount
     * is correct, and won't change - only the amount being paid out may change.
     * @param path The trade path we are working with.
     */
    private void bindDestinationAsset(TradePath path) {
        Log.d(TAG, "Binding destination asset with code " + path.getEndingAssetCode());
        if (path.isEndingNative()) {
            this.binding.imgDestinationLogo.setImageResource(R.drawable.ic_stellar);
        } else {
            OrgCurrency details = path.getEndingCurrency();
            Picasso.get().load(details.getImage())
                    .placeholder(R.drawable.ic_refresh)
                    .error(R.drawable.ic_error)
                    .into(this.binding.imgDestinationLogo);
        }

        this.binding.lblDestinationAssetName.setText(path.getEndingAssetCode());
        String formattedAmount = AssetList.autoFormatDecimals(path.getDestinationAmount());
        this.binding.lblDestinationAmount.setText(formattedAmount);
    }

    /**
     * Binds the left hand side (source asset) of the assets being traded. The source amount is
     * calculated as the minimum amount of the source asset a user needs to commit to receive the
     * destination amount.
     * @param path Trade path we're working with.
     */
    private void bindSourceAsset(TradePath path) {
        Log.d(TAG, "Binding source asset with code " + path.getStartAssetCode());
        // The prefilled figure is the quoted source amount plus a 2% margin. validateInputs only
        // rejects values below getSourceAmount(), so the user may still lower it to the bare quote.
        String formatted = AssetList.autoFormatDecimals(path.getSourceAmount(), 1.02);
        if (path.isStartingNative()) {
            this.binding.imgSourceLogo.setImageResource(R.drawable.ic_stellar);
        } else {
            OrgCurrency details = path.getStartingCurrency();
            Picasso.get().load(details.getImage())
                    .placeholder(R.drawable.ic_refresh)
                    .error(R.drawable.ic_error)
                    .into(this.binding.imgSourceLogo);
        }
        this.binding.lblSourceAssetName.setText(path.getStartAssetCode());
        this.binding.txtSourceAmount.setText(formatted);
    }

    /**
     * Sets up the path payment transaction fragment
     * @param result The trade path with the data needed for a payment to occur.
     * @param start The starting asset type
     * @param end The end asset type
     */
    public void setup(TradePath result, Asset start, Asset end) {
        // refresh() reads these fields, so setup must run before it. A null result means no path
        // was found and selects the "no offers" view.
        this.path = result;
        this.start = start;
        this.end = end;
    }

    @Override
    public void refresh() {
        super.refresh();

        if (this.path != null) {
            this.binding.lblTransactionHeading.setText(R.string.pathPaymentHeading);
            // A trade path exists for the two assets that the user indicated they wish to trade;
            // present the trading user interface.
            this.binding.vwPathPayment.setVisibility(View.VISIBLE);
            this.binding.vwNoOffers.setVisibility(View.GONE);
            bindSourceAsset(this.path);
            bindDestinationAsset(this.path);
        } else {
            // No trade path exists for the two assets the user indicated they wished to trade.
            this.binding.vwNoOffers.setVisibility(View.VISIBLE);
            bindNoPaths();
            // Make sure the trading UI is not visible.
            this.binding.vwPathPayment.setVisibility(View.GONE);
        }
    }

    /*
     * Binds UI with the descriptive error message, along with details of the two assets that the
     *  user is attempting to trade.
     */
    private void bindNoPaths() {
        this.binding.lblTransactionHeading.setText(R.string.pathPaymentNoOffers);
        String startCode = AssetList.getAssetCode(this.start);
        String endCode = AssetList.getAssetCode(this.end);
        // The native asset code is shown as "NATIVE" only for the destination; a native source
        // keeps its "XLM" code in the message.
        if (endCode.equals("XLM")) {
            endCode = "NATIVE";
        }

        String message = String.format(getString(R.string.pathPaymentNoOfferDetail), startCode, endCode);
        this.binding.lblNoOffersMessage.setText(message);
    }

    @Override
    public void doTransaction(Function<Boolean, Void> callback) {
        // wallet is set only by getConfirmationMessage, so that method must run first. Otherwise
        // the user gets a toast and the callback is never invoked.
        if (this.wallet == null) {
            BaseApplication.getInstance().threadSafeToast(getString(R.string.accountNoWalletToUse));
            return;
        }

        // A non-native destination needs a trustline before it can be received, so the payment
        // waits for ensureAssetTrusted. A native destination needs none and goes straight to the
        // payment.
        if (!this.path.isEndingNative()) {
            getProgressHandler().onTaskStarted(PATH_TRUST_TASK, getString(R.string.pathPaymentVerifyingTrustTask));
            String sourceAmount = this.binding.txtSourceAmount.getText().toString();
            String memo = this.binding.txtPayMemo.getText().toString();
            this.wallet.ensureAssetTrusted(this.path.getCustomEndingAsset(), trusted -> {
                if (trusted) {
                    // The payment is started before the trust task is marked completed. If trust
                    // is refused, the payment never starts and the callback passed in is never
                    // called.
                    this.doPathPayment(sourceAmount, memo, callback);
                    getProgressHandler().onTaskCompleted(PATH_TRUST_TASK);
                } else {
                    getProgressHandler().onTaskFailure(PATH_TRUST_TASK, null);
                }
                return null;
            });
        } else {
            this.doPathPayment(callback);
        }
    }


    /**
     * Retrieve the amount of the destination asset type that will be received by the Stellar
     * network. This is calculated and displayed to the user during path payment view setup.
     *
     * @return The amount of the destination asset.
     */
    public double getDestinationAmount() {
        try {
            // Parses the formatted label text. Any formatting that Double.parseDouble cannot read,
            // such as grouping separators, makes this return 0.0.
            return Double.parseDouble(this.binding.lblDestinationAmount.getText().toString());
        } catch (Exception e) {
            Log.d(TAG, "Amount entered into source amount box is invalid.");
            return 0.0;
        }
    }

    /*
     * Receive a payment using the path payment operation.
     */
    private void doPathPayment(Function<Boolean, Void> callback) {
        this.doPathPayment(this.binding.txtSourceAmount.getText().toString(),
                this.binding.txtPayMemo.getText().toString(), callback);
    }

    private void doPathPayment(String sourceAmount, String memo, Function<Boolean, Void> callback) {
        // The user-edited source text is sent as entered; it was only checked against the minimum
        // in validateInputs.
        this.wallet.receivePathPayment(
                sourceAmount,
                this.path,
                memo,
                result -> this.processTransactionResult(result, callback)
        );
    }

    /*
     * Process result that was returned during the path payment Stellar operation.
     */
    private Void processTransactionResult(PathPaymentStrictReceiveResult result, Function<Boolean, Void> callback) {
        // A null result is treated as failure but leaves taskError unchanged, so
        // getTaskFailureError may return an error from an earlier attempt, or null.
        if (result == null) {
            Log.w(TAG, "The path payment result is null; returning false.");
            callback.apply(false);
            return null;
        }

        PathPaymentStrictReceiveResultCode code = result.getDiscriminant();
        if (code == PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SUCCESS) {
            Log.i(TAG, "The path payment was sucessful, returning true.");
            callback.apply(true);
        } else {
            // 0 stands for "no message" because valid resource ids are never 0.
            Integer messageId = errorMessages.getOrDefault(code, 0);
            String errorMessage;
            if (messageId != 0) {
                errorMessage = getString(messageId);
            } else {
                errorMessage = "Unknown error";
            }
            // Stored so the progress handler can fetch it through getTaskFailureError after
            // callback.apply(false).
            this.taskError = new Throwable(errorMessage);
            Log.e(TAG, "The path payment failed. Remediation may be handled in the future. Error: " + errorMessage);
            callback.apply(false);
        }

        return null;
    }

    /*
     * Validates UI; makes sure the source amount is not below the outbound payment required for the
     *  path payment to succeed; i.e., this is the minimum value required.
     */
    private boolean validateInputs() {
        double actualSourceAmount;
        try {
            actualSourceAmount = Double.parseDouble(this.binding.txtSourceAmount.getText().toString());
        } catch (NumberFormatException e) {
            // An empty or partial entry counts as nothing committed.
            actualSourceAmount = 0;
        }
        // Amounts are compared as doubles against the bare quoted source amount, not the padded
        // one. An empty entry counts as 0, so it always fails here unless the quote is 0.
        if (actualSourceAmount < this.path.getSourceAmount()) {
            // The amount of the source currency the user is committing to the path payment is too
            // little to bridge the difference between the source and destination amounts. We must
            // reset the UI and prevent the user from completing the payment.
            String message = String.format(getString(R.string.pathPaymentTooLittleCommited),
                    this.path.getSourceAmountString(),
                    this.path.getStartAssetCode());
            BaseApplication.getInstance().threadSafeToast(message);
            this.parent.disableConfirmButton();
            return false;
        } else {
            // send and receive amounts are within bounds where the path payment might work; the
            // user can now confirm this transaction.
            this.parent.enableConfirmButton();
            return true;
        }
    }

    @Override
    public void onAmountChanged(double amount) {

    }

    @Override
    public void onAssetChanged(OrgCurrency asset) {

    }

    @Override
    public String getConfirmationMessage(StellarClient wallet) {
        // Side effect: caches the wallet for a later doTransaction call. This method must run
        // before the transaction does.
        this.wallet = wallet;

        // A null return means the inputs were rejected; validateInputs has already shown a toast
        // and disabled the confirm button.
        if (validateInputs()) {
            // Only return a string when the other fields are entered correctly.
            return String.format(getString(R.string.pathPaymentConfirmation),
                    this.binding.txtSourceAmount.getText().toString(),
                    this.binding.lblSourceAssetName.getText(),
                    this.binding.lblDestinationAssetName.getText());
        } else {
            return null;
        }
    }

    @Override
    public String getTaskName() {
        return PATH_PAYMENT_TASK;
    }

    @Override
    public String getTaskDescription() {
        return getString(R.string.pathPaymentTaskDetail);
    }

    @Override
    public Throwable getTaskFailureError() {
        return this.taskError;
    }
}
