/*
 * Adds this wallet's signature to a multi-signature Stellar transaction that is stored, keyed by
 * its hash, through S3Utils. The user types or scans the hash into lblScannedHash; the action
 * button asks for biometric confirmation, downloads "transactions/<hash>" into the cache
 * directory, parses the XDR and signs it with the client for the wallet named in the launching
 * intent. The signature count is then compared with the source account's high threshold: when the
 * threshold is reached, the transaction is submitted after a second biometric prompt; otherwise
 * the signed envelope is uploaded back under the transaction's hash. onCreate sets up the client
 * through a WalletCache callback, and signing uses the crypto field that this callback fills.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivitySignTransactionBinding;
import com.dranoren.digitalwallet.helper.BiometricConfirmation;
import com.dranoren.digitalwallet.helper.FileUtils;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.helper.S3Utils;
import com.dranoren.digitalwallet.helper.Utils;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.stellar.sdk.Transaction;
import org.stellar.sdk.xdr.DecoratedSignature;

public class SignTransactionActivity extends BaseActivity implements IStellarRemoteErrorHandler {
    private static final String TAG = "SignTransactionActivity";
    /**
     * One progress key is shared by the whole flow, so any step can report completion or failure
     * against the task started by the action button.
     */
    private static final String ADD_SIGNATURE_TASK = "clearpay/task/addingSignature";
    /**
     * Must match the extra written by createSignTransition, which is how callers supply the
     * wallet.
     */
    private static final String WALLET_NAME_EXTRA = "walletName";

    private Wallet activeWallet = null;
    private String walletName;

    private ActivitySignTransactionBinding binding;
    private ProgressHandler progressHandler;
    private BiometricConfirmation biometrics;
    /**
     * setupStellarClient sets this field and the inherited static BaseActivity.crypto to the same
     * client.
     */
    private StellarClient crypto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySignTransactionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorGradientBg2));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        biometrics = new BiometricConfirmation(this);
        progressHandler = new ProgressHandler(this, null, binding.progressBar);

        // Order matters: walletName must be read before setDefaultWallet looks it up, and
        // activeWallet must be set before setupStellarClient calls getName on it.
        walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
        setDefaultWallet();
        setupStellarClient();
        setOnClickListeners();
    }

    private void setOnClickListeners() {
        binding.ivBack.setOnClickListener(view -> onBackPressed());
        binding.vwScanPK.setOnClickListener(view -> startQrScan());
        binding.tvAction.setOnClickListener(view -> {
            // The task is started before validation, so the empty-input and cancel paths both
            // report failure against a task that already exists.
            progressHandler.onTaskStarted(ADD_SIGNATURE_TASK, "Adding signature to transaction");
            if(binding.lblScannedHash.getText() == null || binding.lblScannedHash.getText().toString().isEmpty()){
                progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Please enter a transaction hash."));
            }else{
                String hash = binding.lblScannedHash.getText().toString();
                biometrics.confirmTransactionViaBiometrics("Do you want to add your wallet's signature to this transaction?", () -> {
                    // The download happens only after the user confirms, so a cancel leaves
                    // nothing fetched.
                    getTransactionFromS3(hash);
                }, () -> {
                    progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Cancelled."));
                });
            }
        });
    }

    private void startQrScan() {
        // Uses the shared Utils permission and camera helpers; the scan result comes back through
        // onActivityResult.
        if (Utils.checkPermission(this)) {
            Utils.openCamera(this);
        } else {
            Utils.requestPermission(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Returns null for results that did not come from the scanner, which are then ignored
        // after super has handled them.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            if (result.getContents() == null) {
                showQrCodeReadError();
            } else {
                Log.d(TAG, "onActivityResult: "+ result.getContents());
                updateScannedHash(result.getContents());
            }
        }
    }

    /**
     * Whatever the scan contained is written into the hash field; runOnUiThread allows this to be
     * called from any thread.
     */
    public void updateScannedHash(String accountId) {
        runOnUiThread(() -> binding.lblScannedHash.setText(accountId));
    }

    private void getTransactionFromS3(String hash){
        S3Utils s3Utils = new S3Utils(this);
        File outputDir = getApplicationContext().getCacheDir();
        // The hash is used directly as the file name, so the containment check below rejects a
        // value such as "../x" that resolves outside the cache directory.
        File hashFile = new File(outputDir.getPath() + File.separator + hash);
        if (!isInsideDirectory(outputDir, hashFile)) {
            progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Could not get transaction."));
            return;
        }

        String transactionUrl = String.format("transactions/%s", hash);

        // The callback gets the downloaded File, or null if the download failed.
        s3Utils.downloadFileFromS3(hashFile, getString(R.string.S3bucket), transactionUrl, result -> {
            if (result != null) {
                processTransactionFile(result);
            } else {
                progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Could not get transaction."));
            }
            return null;
        });
    }

    /**
     * The trailing separator stops a sibling directory from matching: with base "/data/cache/",
     * the path "/data/cache2/x" fails. Any IOException during canonicalisation counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void processTransactionFile(File hashFile){
        String xdrString = FileUtils.readFile(hashFile.getPath());

        // The file holds an XDR string, which is parsed and then signed by this wallet's client.
        Transaction transaction = crypto.xdrStringToTransaction(xdrString);
        Transaction signedTransaction = crypto.signTransaction(transaction);
        // If this wallet had already signed, the new signature equals one already present and is
        // caught here, so the same signer is never counted twice.
        if (hasDuplicates(signedTransaction.getSignatures())) {
            Utils.showToast("Signature already exists on transaction.");
            progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Signature already exists on transaction."));
        }else{
            compareSignaturesToThreshold(signedTransaction);
        }
    }

    /**
     * Relies on DecoratedSignature equality: three signatures of which two are equal collapse to a
     * set of 2, and 2 < 3 gives true.
     */
    private boolean hasDuplicates(List<DecoratedSignature> signatures) {
        HashSet<DecoratedSignature> set = new HashSet<>(signatures);
        return set.size() < signatures.size();
    }

    private void compareSignaturesToThreshold(Transaction signedTransaction){
        // Looks up the source account to read its thresholds; a null response means the lookup
        // failed.
        crypto.getAnyAccount(signedTransaction.getSourceAccount(), response -> {
            if(response != null){
                int signaturesCount = signedTransaction.getSignatures().size();
                // The signature count is compared with the high threshold: 2 signatures against a
                // threshold of 2 leads to submission, and against a threshold of 3 the transaction
                // is uploaded for the next signer.
                int threshold = response.getThresholds().getHighThreshold();
                // compare signaturesCount to the threshold of the multisig account
                if(signaturesCount >= threshold){
                    // Threshold reached (Multisig signing complete), ready to send to Network after confirmation
                    confirmTransaction(signedTransaction, "All required signatures have been added. Submit transaction?");
                }else{
                    // Threshold not reached, resubmit to S3
                    saveTransactionToAws(signedTransaction);
                }
            }else{
                progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Something went wrong. Try again."));
            }

            return null;
        }, null);
    }

    private void confirmTransaction(Transaction signedTransaction, String message) {
        // The biometric prompt is placed on the UI thread; only a confirmed prompt submits, and a
        // cancel shows a toast.
        runOnUiThread(() -> biometrics.confirmTransactionViaBiometrics(message, () -> {
            crypto.submitTransaction(signedTransaction, (response) -> {
                if (response.isSuccess()) {
                    progressHandler.onTaskCompleted(ADD_SIGNATURE_TASK);
                    Utils.navigateToDashboard(this);
                    finish();
                } else {
                    progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Something went wrong submitting transaction"));
                }
                return null;
            });
        }, () -> {
            BaseApplication.getInstance().threadSafeToast("Transaction cancelled");

        }));
    }

    /**
     * The base64 envelope is written to a file named by the hash and uploaded to the same
     * "transactions/<hash>" key that getTransactionFromS3 reads, so the next signer can find it
     * with the same hash.
     */
    private void saveTransactionToAws(Transaction signedTranscation){
        String envelope = signedTranscation.toEnvelopeXdrBase64();
        String hash = signedTranscation.hashHex();

        S3Utils s3Utils = new S3Utils(this);

        // createAndWriteFile receives the progress handler and task key, and a null return is
        // treated as a write failure.
        File hashFile = FileUtils.createAndWriteFile(this, envelope, hash, progressHandler, ADD_SIGNATURE_TASK);
        if (hashFile != null) {
            String transactionUrl = String.format("transactions/%s", hash);
            s3Utils.uploadFileToS3(hashFile, getString(R.string.S3bucket), transactionUrl, (result)->{
                if(result){
                    BaseApplication.getInstance().threadSafeToast("Transaction saved successfully");
                    progressHandler.onTaskCompleted(ADD_SIGNATURE_TASK);
                    Utils.navigateToDashboard(this);
                    finish();
                }else{
                    progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Error saving transaction"));
                }
                return null;
            });
        }else{
            progressHandler.onTaskFailure(ADD_SIGNATURE_TASK, new Throwable("Error saving transaction"));
        }
    }

    private void setDefaultWallet() {
        activeWallet = Wallet.getWalletByName(this, walletName);
    }

    private void setupStellarClient() {
        try {
            // The callback stores the client in both fields; only SodiumException is caught, and
            // it is reported by toast and log.
            WalletCache.getClient(activeWallet.getName(), null, null, true, (stellarClient) -> {
                crypto = stellarClient;
                BaseActivity.crypto = stellarClient;
                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error setting up stellar client for wallet " + activeWallet, e);
            String errorMessage = String.format(getString(R.string.walletSetupError), activeWallet);
            BaseApplication.getInstance().threadSafeToast(errorMessage);
        }
    }

    /**
     * Builds the intent with the wallet-name extra that onCreate reads.
     */
    public static Intent createSignTransition(Context context, String walletName) {
        Intent intent = new Intent(context, SignTransactionActivity.class);
        intent.putExtra(WALLET_NAME_EXTRA, walletName);
        return intent;
    }


    public void showQrCodeReadError() {
        threadSafeToast(this, getString(R.string.accountInvalidPkQr));
    }

    @Override
    public void onToastStringResource(int stringResource) {
        threadSafeToast(this, getString(stringResource));
    }

    @Override
    public void onRemoteError(RemoteException e) {
        Log.e(TAG, "Remote error", e);
    }

    @Override
    public void onGenericError(Exception e) {
        Log.e(TAG, "Generic error", e);
    }

    @Override
    public void onIOError(IOException e) {
        Log.e(TAG, "I/O error", e);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage message) {
        Log.i(TAG, "Notification received from remote handler");
    }
}
