/*
 * Runs the issuer-lock and asset-issue flows through StellarClient callbacks and reports each step
 * to the shared ProgressHandler under a task name chosen by the caller. Issuing always takes the
 * multi-signature path. Locking takes it only when isMultiSig says the issuer account is
 * multi-sig; otherwise the lock transaction is submitted directly. On the multi-signature path the
 * transaction is written to a file and uploaded to S3 under "transactions/<hash>". A dialog then
 * offers to text the other signers. The optional cb is given false on failure and on cancel. No
 * path in this class calls it with true.
 */
package com.dranoren.digitalwallet.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.StellarClient;

import java.io.File;
import java.util.function.Function;

import org.stellar.sdk.Transaction;

public class MultiSigHelper {

    private final Context context;
    private final StellarClient crypto;
    private static final String TAG = "LockIssuerHelper";
    private final ProgressHandler progressHandler;

    public MultiSigHelper(Context context, StellarClient crypto, ProgressHandler progressHandler) {
        this.context = context;
        this.crypto = crypto;
        this.progressHandler = progressHandler;
    }

    public void handleLockIssuerAccount(final String taskName, final String issuer, final String assetCode) {
        // Without a client, the task is never started, so no ProgressHandler callback fires for
        // it; the user only sees a toast.
        if (crypto == null) {
            Utils.showToast("Issuer lock failed. Try again or contact support.");
            return;
        }
        // The task is started before the asynchronous checks. This lets later failure or
        // completion messages reuse the description "Locking issuer account".
        progressHandler.onTaskStarted(taskName, "Locking issuer account");
        crypto.isMultiSig(issuer, isMultiSig -> {
            // A null answer means the multi-sig check itself failed. It is distinct from false,
            // which means a single-signer account.
            if(isMultiSig == null) {
                logAndFailTask("Something went wrong checking issuer account. Try again.", taskName);
                return null;
            }
            crypto.lockIssuerAccountTx(issuer, assetCode, transaction -> {
                if (isMultiSig) {
                    File file = FileUtils.transactionToFile(context, transaction, progressHandler, taskName);
                    if (file != null) {
                        uploadFileToS3(file, transaction.hashHex(), taskName, null);
                    } else {
                        logAndFailTask("Something went wrong uploading transaction. Try again.", taskName);
                    }
                } else {
                    submitLockAccountTransaction(transaction, taskName);
                }
                return null;
            });
            return null;
        });
    }

    private void submitLockAccountTransaction(Transaction tx, String taskName) {
        crypto.submitLockIssuerAccount(tx, res -> {
            // Success means a non-null result whose discriminant value is 0. Both outcomes
            // complete the task rather than fail it, and both navigate to the dashboard; the only
            // difference is the toast.
            if(res == null || res.getDiscriminant().getValue() != 0) {
                Utils.showToast("Issuer lock failed. Try again or contact support.");
                handleTaskCompletion(taskName);
            } else {
                Utils.showToast("Issuer account successfully locked");
                // The account cache is dropped after a successful lock so that later reads fetch
                // the locked state again.
                crypto.resetAccountCache();
                handleTaskCompletion(taskName);
            }
            return null;
        });
    }

    public void handleIssueAssets(String issuerPK, String distributorPk, String assetCode, String amount, String memo, String task, Function<Boolean, Void> cb) {
        if (crypto == null) {
            logAndFailTask("Failed to issue assets. Try again or contact support.", task);
            if (cb != null) {
                cb.apply(false);
            }
            return;
        }
        crypto.createIssueAssetTx(issuerPK, distributorPk, assetCode, String.valueOf(amount), memo, transaction -> {
            if (transaction != null) {
                // Unlike the lock flow, issuing never checks for multi-sig: every built
                // transaction is written to a file and uploaded.
                File file = FileUtils.transactionToFile(context, transaction, progressHandler, task);
                if (file != null) {
                    uploadFileToS3(file, transaction.hashHex(), task, cb);
                } else {
                    logAndFailTask("Something went wrong uploading transaction. Try again.", task);
                    if (cb != null) {
                        cb.apply(false);
                    }
                }
            } else {
                logAndFailTask("Something went wrong getting transaction.", task);
                if (cb != null) {
                    cb.apply(false);
                }
            }
            return null;
        });
    }

    public void uploadFileToS3(File file, String hash, String task, Function<Boolean, Void> cb) {
        S3Utils s3Utils = new S3Utils(context);
        // The transaction hash becomes the object key, so hash "ab12" is stored at
        // "transactions/ab12" in the bucket named by the S3bucket string resource.
        String key = String.format("transactions/%s", hash);
        s3Utils.uploadFileToS3(file, context.getString(R.string.S3bucket), key, uploaded -> {
            if (uploaded) {
                Utils.showToast("Transaction saved successfully");
                // The task is marked completed as soon as the upload succeeds, before the dialog
                // appears. Yes then completes it again, and Cancel reports it as failed.
                progressHandler.onTaskCompleted(task);
                showMultiSigModal(hash, task, cb);
            } else {
                logAndFailTask("Error saving transaction", task);
                if (cb != null) {
                    cb.apply(false);
                }
            }
            return null;
        });
    }

    public void showMultiSigModal(String hash, String task, Function<Boolean, Void> cb) {
        ((Activity) context).runOnUiThread(() -> {
            new AlertDialog.Builder(context)
                    .setTitle("Multiple Signatures Required")
                    .setMessage("Multiple signatures are required for this transaction. Would you like to send a text message to the other signers on the account?")
                    .setPositiveButton("Yes", (dialog, id) -> {
                        Utils.sendTransactionSms(context, hash);
                        progressHandler.onTaskCompleted(task);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                        logAndFailTask("Cancelled.", task);
                        if (cb != null) {
                            cb.apply(false);
                        }
                        dialog.dismiss();
                    })
                    .create()
                    .show();
        });
    }

    /**
     * Every failure path in this class goes through here, so each is logged under TAG and surfaces
     * as onTaskFailure with the message wrapped in a Throwable.
     */
    private void logAndFailTask(String message, String taskName) {
        Log.e(TAG, message);
        progressHandler.onTaskFailure(taskName, new Throwable(message));
    }

    /**
     * Used only by the direct-submit path. It closes the task and leaves the current screen for
     * the dashboard, on both success and failure.
     */
    private void handleTaskCompletion(String taskName) {
        progressHandler.onTaskCompleted(taskName);
        Utils.navigateToDashboard(context);
    }

    private void handleTaskFailure(String taskName, Throwable throwable) {
        progressHandler.onTaskFailure(taskName, throwable);
    }
}
