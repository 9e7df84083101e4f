/*
 * Reads a QR code from the camera, or a deep link, and sends its text to one of three flows:
 * signing and submitting a base64-encoded unsigned transaction, handing a challenge/account pair
 * to the key-update screen, or paying a scanned amount in the native asset to one fixed account.
 * Parsers are tried in turn and return false when the format does not match; a matching one posts
 * its work to the main looper. Both transaction flows load a wallet client from WalletCache into
 * the shared crypto field, ask for biometric confirmation, and then run on a Handler after 250 ms.
 * During that run the scan view cannot be clicked and ProgressHandler tracks the task. The pay
 * flow keeps amount, type and identifier in fields that the memo and the prompt read later, and it
 * stores failures in taskError for getTaskFailureError.
 */
package com.dranoren.digitalwallet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityScanQRCodeBinding;
import com.dranoren.digitalwallet.helper.BiometricConfirmation;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.function.Function;

import org.stellar.sdk.Operation;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.xdr.PaymentResult;
import org.stellar.sdk.xdr.PaymentResultCode;

public class ScanQRCodeActivity extends BaseActivity implements ITransactionHandler, IStellarRemoteErrorHandler {
    /**
     * Set only by processPaymentResult when a payment fails and returned by getTaskFailureError;
     * it is never reset, so a later success leaves the old error in place.
     */
    private Throwable taskError = null;
    /**
     * Elapsed-realtime milliseconds of the last accepted scan tap, used by onScanQrCode to drop
     * taps that come within 1000 ms.
     */
    private long mLastClickTime = 0;
    private static final String TAG = "ScanQRCodeActivity";
    /**
     * Task name given to ProgressHandler for both the signing flow and the payment flow.
     */
    private static final String PAY_CONTACT_TASK = "digitalworld/task/pay";

    private ActivityScanQRCodeBinding binding;
    private BiometricConfirmation biometrics;
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate.
     */
    private Handler executor;
    private Handler uiExecutor;
    private ProgressHandler progressHandler;
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Filled by isDigitalWorldCode before confirmTransaction is posted, then read by
     * getConfirmationMessage and doPayTask.
     */
    private double amount = 0;
    private String type = "";
    private String identifier = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_q_r_code);
        binding = ActivityScanQRCodeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getColor(R.color.colorGradientBg2));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Progress for both flows is shown on binding.progressBar through this handler.
        progressHandler = new ProgressHandler(this, null, binding.progressBar);

        biometrics = new BiometricConfirmation(this);
        executor = new Handler();
        uiExecutor = new Handler(getMainLooper());
        binding.scanCodeView.setOnClickListener(this::onScanQrCode);
        binding.ivBack.setOnClickListener(view -> onBackPressed());

        Uri data = null;
        Intent intent = getIntent();
        if (intent != null) {
            data = intent.getData();
        }
        // A deep link's last path segment is taken as a base64 transaction; the "unsigned_tx|"
        // prefix lets isUnsignedTransaction's format check accept it.
        if (data != null) {
            String masterString = "unsigned_tx|";
            masterString += data.getLastPathSegment();
            if (masterString != null && !masterString.isEmpty()) {
                try {
                    // "+" becomes "%2B" before decoding because URLDecoder turns "+" into a space,
                    // and "+" is a base64 character: "ab+c" becomes "ab%2Bc" and decodes back to
                    // "ab+c", where a plain decode would give "ab c".
                    String decodedUTF8 = URLDecoder.decode(masterString.replace("+", "%2B"), "UTF-8");
                    masterString = decodedUTF8;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Signing transaction, XDR: " + masterString);
                // The result is ignored. A segment that contains "|" splits into more than two
                // parts, so nothing happens, while bad base64 shows the error toast.
                isUnsignedTransaction(masterString);
            }
        }
    }

    @Override
    public void onToastStringResource(int stringResource) {
        threadSafeToast(this, getString(stringResource));
    }

    /**
     * Starts a ZXing scan in the portrait-locked capture activity; the scanned text comes back
     * through onActivityResult.
     */
    private void openCamera() {
        Log.d(TAG, "Opening camera to scan code.");
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setPrompt("Scan a QR code");
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.initiateScan();
    }

    private boolean checkPermission() {
        Log.d(TAG, "Checking camera permissions.");
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        Log.d(TAG, "Requesting camera permission and r/w storage permission");
        // Three permissions are requested, but onRequestPermissionsResult checks only
        // grantResults[0], which is the camera because it is first in this array.
        requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted to use camera.");
                openCamera();
            } else {
                Toast.makeText(this, getString(R.string.permissionDenied), Toast.LENGTH_SHORT).show();
                // If the camera is still denied, the dialog's OK button calls requestPermission
                // again, so the user can go through this loop more than once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.updateRewardsPermissionsFailure)
                            .setPositiveButton(R.string.ok, (dialog, which) -> this.requestPermission())
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Log.d(TAG, "QR code scanned is null; cannot continue.");
                showQrCodeReadError();
            } else {
                String decodedString = result.getContents();
                Log.d(TAG, "Result of scanning QR code is " + decodedString);
                // The order matters. isClearUnitedLinkerCode accepts any two-field text, so
                // isUnsignedTransaction must claim "unsigned_tx|..." first, or that text would be
                // read as a challenge/account pair. Four-field payment codes are checked last.
                if (!isUnsignedTransaction(decodedString)) {
                    if (!isClearUnitedLinkerCode(decodedString)) {
                        if (!isDigitalWorldCode(decodedString)) {
                            Log.d(TAG, "The QR code isn't a ClearUnited or Digital World one; that's the only two we support right now.");
                            showQrCodeReadError();
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isDigitalWorldCode(String msg) {
        // split takes a regex, so the pipe is escaped. Trailing empty fields are dropped, so
        // "a|b|c|" gives three parts and is rejected by the length check.
        String[] split = msg.split("\\|");
        if (!split[0].equals("digitalworld") && !split[0].equals("CLEARPAY")) {
            // Expected format: digitalworld|<amount>|<type>|<identifier>
            return false;
        }

        if (split.length != 4) {
            return false;
        }

        // For example, "digitalworld|12.5|T|42" gives amount 12.5, type "T" and identifier "42";
        // these feed the memo in doPayTask.
        amount = Double.parseDouble(split[1]);
        type = split[2];
        identifier = split[3];

        // Posted rather than called directly, so the confirmation flow starts after
        // onActivityResult has returned.
        uiExecutor.post(ScanQRCodeActivity.this::confirmTransaction);
        return true;
    }

    private boolean isClearUnitedLinkerCode(String msg) {
        String[] split = msg.split("\\|");
        // Any text with exactly two fields reaches this point, because text with the
        // unsigned-transaction prefix was already handled.
        if (split.length != 2) {
            return false;
        }

        final String challenge = split[0];
        final String accountId = split[1];

        Log.i(TAG, String.format("Obtained account %s and challenge %s from QR. Navigating to updater.", accountId, challenge));
        Intent intent = new Intent(this, UpdateRewardsPkActivity.class);
        intent.putExtra("clearunited/challenge", challenge);
        intent.putExtra("clearunited/account", accountId);
        // The key-update screen gets the challenge and account as extras, and this activity
        // finishes, so going back does not return to the scanner.
        startActivity(intent);
        finish();
        return true;
    }

    private boolean isUnsignedTransaction(String msg) {
        String[] split = msg.split("\\|");
        // Once the "unsigned_tx" prefix matches, the method returns true even when decoding fails,
        // so the caller stops trying other formats and only one error toast is shown.
        if (split.length != 2) {
            return false;
        }

        final String stringType = split[0];
        final String encodedTransaction = split[1];

        if (!stringType.equals("unsigned_tx")) {
            return false;
        }
        byte[] decodedBytes;
        try {
            // The basic base64 decoder throws IllegalArgumentException for characters outside its
            // alphabet, such as the URL-safe "-" and "_".
            decodedBytes = Base64.getDecoder().decode(encodedTransaction);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unable to decode unsigned transaction.", e);
            showQrCodeReadError();
            return true;
        }
        // The decoded bytes, turned into a string with the platform default charset, are what
        // confirmSignTransaction and signAndSubmitXdrTransaction receive.
        String decodedXDRString = new String(decodedBytes);
        System.out.println("Decoded XDR String: " + decodedXDRString);

        Log.i(TAG, String.format("Obtained unsigned transaction %s from QR. Navigating to updater.", encodedTransaction));
        uiExecutor.post(() -> confirmSignTransaction(decodedXDRString));

        return true;
    }

    private void showQrCodeReadError() {
        Toast.makeText(this, getString(R.string.scanCodeUnknownFormat), Toast.LENGTH_LONG).show();
    }

    private void onScanQrCode(View view) {
        // elapsedRealtime is monotonic, so this 1000 ms debounce does not change when the wall
        // clock is changed.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (checkPermission()) {
            openCamera();
        } else {
            requestPermission();
        }
    }

    private void confirmSignTransaction(String decodedXDRString) {
        try {
            // crypto is assigned inside the callback, and doSignTransactionAsync later uses that
            // same client.
            WalletCache.getClient("Digital World Wallet", this, null, false, stellarClient -> {
                crypto = stellarClient;

                // The prompt names what is signed: each payment's amount, asset and destination, and
                // the kind of every other operation.
                StringBuilder confirmation = new StringBuilder("Sign and send transaction?");
                Transaction transaction = crypto.xdrStringToTransaction(decodedXDRString);
                // If parsing returns null, the loop runs over an empty array and the prompt shows
                // only its first sentence. A single payment adds text such as " Pay 10 CODE to
                // ACCOUNT."
                for (Operation operation : transaction != null ? transaction.getOperations() : new Operation[0]) {
                    if (operation instanceof PaymentOperation) {
                        PaymentOperation payment = (PaymentOperation) operation;
                        confirmation.append(String.format(" Pay %s %s to %s.", payment.getAmount(),
                                AssetList.getAssetCode(payment.getAsset()), StellarClient.prettyPrintAccountId(payment.getDestination())));
                    } else {
                        confirmation.append(" ").append(operation.getClass().getSimpleName()).append(".");
                    }
                }
                // On approval, signing runs with this activity as the ITransactionHandler; on
                // cancel, the task is reported as failed with no error.
                biometrics.confirmTransactionViaBiometrics(confirmation.toString(), () -> {
                    doSignTransactionAsync(decodedXDRString, this);
                }, () -> {
                    progressHandler.onTaskFailure(getTaskName(), null);
                });
                return null;
            });

        } catch (SodiumException e) {
            // This should never happen.
            Log.e(TAG, "Error initializing wallet; should be impossible...", e);
        }
    }

    private void doSignTransactionAsync(String decodedXDRString, ITransactionHandler handler) {
        runOnUiThread(() -> binding.scanCodeView.setClickable(false));
        progressHandler.onTaskStarted(handler.getTaskName(), handler.getTaskDescription());
        executor.postDelayed(
                () -> {
                    crypto.signAndSubmitXdrTransaction(decodedXDRString, (success) -> {
                        if (success) {
                            progressHandler.onTaskCompleted(handler.getTaskName());
                            // After a successful submission the app goes to the dashboard and this
                            // screen finishes.
                            Intent dashboard = new Intent(this, DashboardActivity.class);
                            startActivity(dashboard);
                            finish();
                        } else {
                            progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
                        }
                        runOnUiThread(() -> binding.scanCodeView.setClickable(true));
                        return null;
                    });
                },
                250);
    }

    private void confirmTransaction() {
        try {
            WalletCache.getClient("Digital World Wallet", this, null, false, stellarClient -> {
                crypto = stellarClient;

                // The prompt is built from the amount stored when the code was parsed.
                String confirmation = getConfirmationMessage(crypto);
                biometrics.confirmTransactionViaBiometrics(confirmation, () -> {
                    doTransactionAsync(this);
                }, () -> {
                    progressHandler.onTaskFailure(getTaskName(), null);
                });
                return null;
            });
        } catch (SodiumException e) {
            // This should never happen.
            Log.e(TAG, "Error initializing wallet; should be impossible...", e);
        }
    }

    private void doTransactionAsync(ITransactionHandler handler) {
        runOnUiThread(() -> binding.scanCodeView.setClickable(false));
        progressHandler.onTaskStarted(handler.getTaskName(), handler.getTaskDescription());
        // Runs the payment 250 ms later on executor. The callback ends the progress task and makes
        // the scan view clickable again.
        executor.postDelayed(() ->
                doTransaction(success -> {
                    if (success) {
                        progressHandler.onTaskCompleted(handler.getTaskName());
                    } else {
                        progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
                    }
                    runOnUiThread(() -> binding.scanCodeView.setClickable(true));
                    return null;
                }), 250);
    }

    private void doPayTask(Function<Boolean, Void> callback) {
        Log.d(TAG, String.format("Sending %s %s(s) to %s", amount, "NATIVE", "GAER3XPLI3ODLWCFFQJKKWM7PJ5FFJAWW6XEU2Y7E6K6VGSFTJCNJYQ2"));
        // The memo is the country code followed by "PAY|type|identifier"; with country code "ABC",
        // type "T" and identifier "42" it is "ABCPAY|T|42", which is 11 characters.
        String memoToSend = String.format("%sPAY|%s|%s", getString(R.string.countryCodeIso3), type, identifier);

        // Stellar text memos hold at most 28 bytes, so longer memos are rejected here and the
        // callback gets false without anything being sent.
        if (memoToSend.length() <= 28) {
            // The amount is formatted by AssetList for the native asset, and the network result
            // goes to processPaymentResult.
            crypto.sendPayment("GAER3XPLI3ODLWCFFQJKKWM7PJ5FFJAWW6XEU2Y7E6K6VGSFTJCNJYQ2",
                    AssetList.nativeAsset,
                    AssetList.formatAssetBalance(AssetList.nativeAsset,
                            amount), memoToSend, (result) -> processPaymentResult(result, callback));
        } else {
            BaseApplication.getInstance().threadSafeToast("Memo length too long. Please contact ClearCARE.");
            callback.apply(false);
        }
    }

    private Void processPaymentResult(PaymentResult result, Function<Boolean, Void> callback) {
        // Success needs a non-null result whose discriminant is PAYMENT_SUCCESS; anything else,
        // including null, takes the failure path.
        if ((result != null) && (result.getDiscriminant() == PaymentResultCode.PAYMENT_SUCCESS)) {
            Log.i(TAG, "The payment was successful, returning true.");
            callback.apply(true);
        } else {
            Integer errorCode = 0;
            if (result != null) {
                // Maps the result code to a string resource id; 0 means no mapping, and so does a
                // null result, and both give "Unknown error".
                errorCode = Constants.errorMessages.getOrDefault(result.getDiscriminant(), 0);
            }
            String errorMessage;
            if (errorCode != null && errorCode != 0) {
                errorMessage = getString(errorCode);
            } else {
                errorMessage = "Unknown error";
            }

            // Stored so that ProgressHandler can show it through getTaskFailureError when the
            // callback reports false.
            taskError = new Throwable(errorMessage);
            Log.e(TAG, "The payment failed. Remediation may be handled in the future. Error: " + errorMessage);
            callback.apply(false);
        }

        return null;
    }

    /**
     * No-op: the amount here comes only from the scanned code.
     */
    @Override
    public void onAmountChanged(double amount) {
    }

    @Override
    public void onAssetChanged(OrgCurrency assetDetails) {
    }

    @Override
    public void doTransaction(Function<Boolean, Void> callback) {
        // Without a wallet client the user gets a toast and the method returns without calling the
        // callback.
        if (crypto == null) {
            threadSafeToast(this, getString(R.string.accountNoWalletToUse));
            return;
        }

        doPayTask(callback);
    }

    @Override
    public String getConfirmationMessage(StellarClient stellarClient) {
        // These arguments fill the accountPayConfirm format string in order: recipient label,
        // amount, asset code and the shortened fixed account id.
        return String.format(getString(R.string.accountPayConfirm), "the Digital World", amount, "NATIVE",
                StellarClient.prettyPrintShortAccountId("GAER3XPLI3ODLWCFFQJKKWM7PJ5FFJAWW6XEU2Y7E6K6VGSFTJCNJYQ2"));
    }

    @Override
    public String getTaskName() {
        return PAY_CONTACT_TASK;
    }

    @Override
    public String getTaskDescription() {
        return getString(R.string.accountTransactionTaskDescription);
    }

    @Override
    public Throwable getTaskFailureError() {
        return taskError;
    }

    /**
     * Remote, generic and I/O errors are only logged; no progress state or UI is changed here.
     */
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
