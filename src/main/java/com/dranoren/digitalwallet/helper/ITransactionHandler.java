package com.dranoren.digitalwallet.helper;

import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;

import java.util.function.Function;

/**
 * The functions a transaction activity needs from any active fragments
 * for transaction processing and handling.
 */
public interface ITransactionHandler {
    /**
     * Executes the transaction on the Stellar blockchain.
     * @param failureCallback The callback to execute with whether the
     *                        transaction succeeded.
     */
    void doTransaction(Function<Boolean, Void> failureCallback);

    /**
     * Should return a string for a user to confirm the transaction via biometric
     * or password prompt.
     * @param wallet The wallet instance to create anything that needs a wallet
     *               to use.
     * @return The friendly description of the transaction that is shown when
     * the user confirms.
     */
    String getConfirmationMessage(StellarClient wallet);

    /**
     * Should return the name of the task for this transaction. This is logged
     * through the context's progress handler.
     * @return The name of the task.
     */
    String getTaskName();

    /**
     * Returns the description of the transaction task.
     * @return The description of the task for the progress handler to show.
     */
    String getTaskDescription();

    /**
     * Returns the message to tell a user why the transaction failed.
     * @return The error message.
     */
    Throwable getTaskFailureError();

    /**
     * Called when the user edits the transaction amount, so the handler can rebind its UI and
     * confirm state.
     */
    void onAmountChanged(double amount);

    /**
     * Called when the selected asset changes. Handlers for a single asset may ignore it.
     */
    void onAssetChanged(OrgCurrency assetDetails);
}
