/*
 * Guides the user from scanning an organization's QR code to holding that organization's new asset
 * on Stellar. The scanned pipe-separated text fills the organization fields, and processQrScan
 * then checks whether the asset already exists and whether its issuer account is on the network.
 * The accountCreated flag chooses each step. While it is false, confirmTransaction and
 * doTransaction fund the issuer account with the starting balance; once it is true, they pay the
 * setup fee to clearAccount. After the creation succeeds the flag turns true and its observer
 * starts the pay step, whose success leads to a trust line, an optional issuance from derived
 * issuer keys, and the dashboard. Handlers and callbacks carry the flow between threads, and
 * taskError holds the message of the last failed transaction.
 */
package com.dranoren.digitalwallet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityScanOrganizationQRCodeBinding;
import com.dranoren.digitalwallet.helper.BiometricConfirmation;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.IOException;
import java.util.function.Function;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.xdr.CreateAccountResult;
import org.stellar.sdk.xdr.CreateAccountResultCode;
import org.stellar.sdk.xdr.PaymentResult;
import org.stellar.sdk.xdr.PaymentResultCode;

public class ScanOrganizationQRCodeActivity extends BaseActivity implements ITransactionHandler, IStellarRemoteErrorHandler {
    // Constants
    private static final String TAG = "ScanOrganizationQRCodeActivity";
    /**
     * Task names reported to the progress handler; getTaskName picks one of them from
     * accountCreated.
     */
    private static final String CREATE_ACCOUNT_TASK = "clearpay/task/create";
    private static final String PAY_CONTACT_TASK = "clearpay/task/pay";
    /**
     * Request code that onRequestPermissionsResult matches to recognise its own permission
     * request.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * True once the issuer account exists on the network; getConfirmationMessage, getTaskName,
     * getTaskDescription and doTransaction all branch on it, and the observer registered in
     * onCreate starts confirmTransaction each time it becomes true.
     */
    private final MutableLiveData<Boolean> accountCreated = new MutableLiveData<>(false);
    /**
     * Amount of the native asset used to fund a new issuer account; String.valueOf turns it into
     * "3.0" for createAccount.
     */
    private final double startingBalance = 3.0;
    /**
     * Fee in the native asset paid to clearAccount once the issuer account exists.
     */
    private final double setupFee = 5.0;
    private final Asset asset = AssetList.nativeAsset;
    /**
     * This field and the six after it hold QR fields 0 to 6, all assigned in onActivityResult
     * before processQrScan runs.
     */
    private String clearAccount;
    private String issuerPublicKey;
    private KeyPair issuerAccountKeys;
    private String organizationName;
    private String assetTicker;
    private String quantityIssued;
    private String quantityAuthorized;
    private String id;

    // Other activity level variables.
    private long mLastClickTime = 0;
    /**
     * Set by processCreateAccountResult and processPaymentResult on failure and returned by
     * getTaskFailureError to the progress handler.
     */
    private Throwable taskError = null;
    private StellarClient crypto;
    private ProgressHandler progressHandler;
    private BiometricConfirmation biometrics;
    /**
     * Both are created on the main thread in onCreate; executor runs the delayed transaction and
     * uiExecutor the steps that touch the flag and the views.
     */
    private Handler executor, uiExecutor;
    private ActivityScanOrganizationQRCodeBinding binding;
    /**
     * Defaults to locked; onActivityResult sets the final value from the scanned fields.
     */
    private boolean isIssuerLocked = true;
    /**
     * Passed to issueAsset; taken from the ninth QR field or built from the ticker.
     */
    private String tomlFileUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_organization_q_r_code);
        // View binding inflates the layout so its views are reached through binding fields; its
        // root becomes the content view.
        binding = ActivityScanOrganizationQRCodeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorGradientBg2));
        // The light-status-bar flag draws dark status icons over the light background colour set
        // above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Each activity instance starts in the create-account state until processQrScan learns
        // otherwise.
        accountCreated.setValue(false);

        // Initialize various fields
        biometrics = new BiometricConfirmation(this);
        progressHandler = new ProgressHandler(this, null, binding.progressBar);
        // Handler() binds to the looper of the calling thread, which in onCreate is the main
        // thread.
        executor = new Handler();
        uiExecutor = new Handler(getMainLooper());

        binding.scanOrgCodeView.setOnClickListener(this::onScanQrCode);

        binding.ivBack.setOnClickListener(view -> {
            onBackPressed();
        });

        // A true value means the issuer account is ready, so the next confirmation covers the fee
        // payment; false values are ignored because processQrScan starts the create-account
        // confirmation itself.
        accountCreated.observe(this, created -> {
            if (created) {
                uiExecutor.post(this::confirmTransaction);
            }
        });
    }

    /**
     * Method that will open the QR code scanner.
     */
    private void openCamera() {
        // Launches the ZXing scanner in the portrait capture activity; its result comes back
        // through onActivityResult.
        Log.d(TAG, "Opening camera to scan code.");
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setPrompt("Scan a QR code");
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.initiateScan();
    }

    /**
     * Method that checks for camera permission.
     */
    private boolean checkPermission() {
        Log.d(TAG, "Checking camera permissions.");
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Method that requests camera permission.
     */
    private void requestPermission() {
        // The camera permission is listed first so onRequestPermissionsResult can judge the grant
        // by grantResults[0] alone.
        Log.d(TAG, "Requesting camera permission and r/w storage permission");
        String[] permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        this.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * Method that is called after user chooses to grant or deny permission to use the camera.
     * @param requestCode the integer request code originally supplied to requestPermissions(Activity, String[], int),
     * allowing you to identify who this result came from.
     * @param permissions the requested permissions.
     * @param grantResults PERMISSION_GRANTED or PERMISSION_DENIED for each of the requested permissions.
     * Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry, the camera, decides the outcome; an empty array from a cancelled
        // request counts as a denial.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted to use camera.");
                openCamera();
            }
            else {
                threadSafeToast(this, getString(R.string.permissionDenied));

                // After a denial the dialog lets the user retry, which asks again for all three
                // permissions.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Show alert when scan is denied
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.updateRewardsPermissionsFailure)
                            .setPositiveButton(R.string.ok, (d, w) -> {
                                requestPermission();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Method that will process the result after a QR code is scanned. Checks to see if QR code
     * is usable, splits it into the organization's fields and then processes the scan.
     * @param requestCode - The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode - The integer result code returned by the child activity through its
     *                   setResult().
     * @param data - An Intent, which can return result data to the caller (various data can be
     *             attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not come from the scanner, and
        // those go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if(result != null) {
            // Null contents mean the scanner returned no text, so nothing is parsed.
            if(result.getContents() == null) {
                Log.d(TAG, "QR code scanned is null; cannot continue.");
                showQrCodeReadError();
            }
            else {
                String resultContents = result.getContents();
                Log.d(TAG, "Result of scanning QR code is " + resultContents);

                // Break string into pieces.
                final String divider = "\\|";
                // split takes a regular expression, so the pipe is escaped; trailing empty fields
                // are dropped, so text ending in an empty eighth field yields seven parts and is
                // rejected.
                String[] splitValues = resultContents.split(divider);
                // Example: "GCL|GIS|TKR|My+Org|1000|5000|42|false" gives eight parts, organization
                // name "My Org", quantities "1000" and "5000", id "42", and no ninth part, so the
                // TOML location is built from the ticker.
                if (splitValues.length >= 8) {
                    try {
                        clearAccount = splitValues[0];
                        issuerPublicKey = splitValues[1];
                        assetTicker = splitValues[2];
                        organizationName = splitValues[3].replace("+", " ");
                        quantityIssued = splitValues[4];
                        quantityAuthorized = splitValues[5];
                        id = splitValues[6];
                        // parseBoolean returns true only for "true" in any letter case and never
                        // throws; any other text gives false.
                        isIssuerLocked = Boolean.parseBoolean(splitValues[7]);

                        tomlFileUrl = splitValues.length >= 9 ? splitValues[8] : null;

                        // A non-empty issuer key in the QR means the issuer is known, so it counts
                        // as locked whatever field 7 said; issuer keys are derived only when the
                        // key field was empty and field 7 was false.
                        if (!issuerPublicKey.equals(""))
                            isIssuerLocked = true;

                        // A scan with only 8 fields gets the ticker's own home domain.
                        if (tomlFileUrl == null)
                            tomlFileUrl = assetTicker + BaseApplication.getInstance().getApplicationContext().getString(R.string.homeDomain);

                        processQrScan();
                    } catch (Exception ex) {
                        // Any exception while reading the fields or starting processQrScan ends in
                        // this toast, with the fields left as far as they were assigned.
                        Log.e(TAG, "Something went wrong reading the qr code");
                        threadSafeToast(this, "Something went wrong reading QR Code. Try again or contact support.");
                    }
                } else {
                    threadSafeToast(this, "Wrong QR code. Please try again. ");
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decides which transaction comes first. An existing asset stops the flow with a toast.
     * Otherwise the issuer account is looked up: if it is present, accountCreated becomes true and
     * the observer confirms the fee payment; if it is absent, the flag is set to false and account
     * creation is confirmed directly. The callbacks return null because their result type is Void.
     */
    private void processQrScan() {
        try {
            WalletCache.getClient("Digital World Wallet", this, null, false, crypto -> {
                this.crypto = crypto;
                this.crypto.doesAssetExist(assetTicker, assetExists -> {
                    if (assetExists) {
                        BaseApplication.getInstance().threadSafeToast(String.format("Asset \"%s\" already exists.", assetTicker));
                    }
                    else {
                        // Issuer account must be created.
                        if (!isIssuerLocked) {
                            try {
                                // For an unlocked issuer the client derives the keys from the
                                // ticker, and they are kept for issueAsset later; their account id
                                // replaces the empty key from the QR.
                                issuerAccountKeys = this.crypto.getIssuerAccount(assetTicker);
                                issuerPublicKey = issuerAccountKeys.getAccountId();
                            } catch (SodiumException e) {
                                Log.e(TAG, "Problem creating new wallet", e);
                                threadSafeToast(this, "Something went wrong creating issuer wallet. Please try again or contact support.");
                                // Returning here abandons the flow after the toast, so the issuer
                                // account is not looked up.
                                return null;
                            }
                        }

                        this.crypto.getAnyAccount(issuerPublicKey, accountResponse -> {
                            if (accountResponse != null) {
                                // postValue hands the change to the main thread, where the
                                // observer then calls confirmTransaction.
                                accountCreated.postValue(true);
                            } else {
                                // setValue must run on the main thread, and it has to come before
                                // confirmTransaction so the message and task name describe account
                                // creation.
                                uiExecutor.post(() -> {
                                    accountCreated.setValue(false);
                                    confirmTransaction();
                                });
                            }

                            return null;
                        }, null);
                    }

                    return null;
                });

                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error initializing wallet; should be impossible...", e);
        }
    }

    /**
     * Displays error message that the qr code cannot be read since it is in an unknown format.
     */
    private void showQrCodeReadError() {
        threadSafeToast(this, getString(R.string.scanCodeUnknownFormat));
    }

    private void onScanQrCode(View v) {
        // Prevent double-click.
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
            return;
        }

        // Example: a tap at 5,400 ms of uptime after one at 5,000 ms differs by 400, below 1000,
        // and is ignored; the timestamp is updated only for accepted taps.
        mLastClickTime = SystemClock.elapsedRealtime();

        // Check if user gave permission to use camera of their device.
        if(checkPermission()) {
            openCamera();
        }
        else {
            requestPermission();
        }
    }

    /**
     * Fetches the wallet client again, builds the confirmation text from the current
     * accountCreated value and asks for biometric confirmation. Approval starts doTransactionAsync
     * with this activity as the handler, while refusal reports the current task as failed with no
     * error.
     */
    private void confirmTransaction() {
        try {
            WalletCache.getClient("Digital World Wallet", this, null, false, crypto -> {
                this.crypto = crypto;

                // Display confirmation via biometrics and defer the spendTask to run once user confirms.
                String confirmationMessage = getConfirmationMessage(crypto);
                biometrics.confirmTransactionViaBiometrics(confirmationMessage,
                        () -> doTransactionAsync(this),
                        () -> {
                            progressHandler.onTaskFailure(getTaskName(), null);
                        });

                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error initializing wallet; should be impossible...", e);
        }
    }

    private void doTransactionAsync(ITransactionHandler handler) {
        // Disabling the scan view blocks a new scan while the transaction runs; each failure
        // branch below and the create-account success enable it again.
        runOnUiThread(() -> binding.scanOrgCodeView.setClickable(false));

        // Run the code after a short delay.
        progressHandler.onTaskStarted(handler.getTaskName(), handler.getTaskDescription());
        // The transaction starts 250 ms later; doTransaction creates the account or pays the fee
        // depending on accountCreated, and the callback picks one of three outcomes.
        executor.postDelayed(() -> doTransaction(transactionResult -> {
            // If the transaction was a success and the account has not been created...
            if (transactionResult && accountCreated.getValue() != null && !accountCreated.getValue()) {
                // The account was just created: posting true lets the observer show the fee
                // confirmation, which starts a second doTransactionAsync run.
                accountCreated.postValue(true);
                runOnUiThread(() -> binding.scanOrgCodeView.setClickable(true));
                progressHandler.onTaskCompleted(handler.getTaskName());
            }
            // If the transaction was a success and the account HAS been created. Proceed.
            else if (transactionResult) {
                // Create trustline between account and issuer for asset
                createTrustLine(result -> {
                    // After the fee payment succeeds the new asset is trusted; the branch below
                    // issues it only when the issuer keys were derived here.
                    if (result)
                    {
                        if (!isIssuerLocked) {
                            if (crypto != null) {
                                // The derived issuer keys send quantityIssued units of the ticker
                                // to this wallet's own account, passing tomlFileUrl; the result
                                // then goes through processPaymentResult just like the fee.
                                crypto.issueAsset(issuerAccountKeys,
                                        crypto.getAccountId(),
                                        assetTicker,
                                        quantityIssued, "Distribute new asset",
                                        tomlFileUrl,
                                        paymentResult -> {
                                            processPaymentResult(paymentResult, transactionGood -> {
                                                if (transactionGood) {
                                                    progressHandler.onTaskCompleted(handler.getTaskName());
                                                    crypto.resetAccountCache();

                                                    // The dashboard opens after 1000 ms, and finish
                                                    // removes this screen from the back stack.
                                                    uiExecutor.postDelayed(() -> {
                                                        // Move to Dashboard
                                                        Intent intent = new Intent(ScanOrganizationQRCodeActivity.this, DashboardActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }, 1000); // 1 segs
                                                } else {
                                                    runOnUiThread(() -> binding.scanOrgCodeView.setClickable(true));
                                                    progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
                                                }
                                                return null;
                                            });

                                            return null;
                                        }
                                );
                            }
                            else {
                                runOnUiThread(() -> binding.scanOrgCodeView.setClickable(true));
                                progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
                            }
                        }
                        else {
                            // With a locked issuer no asset is issued here; the trust line alone
                            // completes the flow.
                            progressHandler.onTaskCompleted(handler.getTaskName());
                            crypto.resetAccountCache();

                            uiExecutor.postDelayed(() -> {
                                // Move to Dashboard
                                Intent intent = new Intent(ScanOrganizationQRCodeActivity.this, DashboardActivity.class);
                                startActivity(intent);
                                finish();
                            }, 1000); // 1 segs
                        }
                    }
                    else {
                        runOnUiThread(() -> binding.scanOrgCodeView.setClickable(true));
                        // A trust-line failure does not set taskError, so a message is built here
                        // instead.
                        progressHandler.onTaskFailure(handler.getTaskName(), new Throwable("Trustline not created. Try again or contact support."));
                    }

                    return null;
                });
            }
            // Else the transaction was NOT a success.
            else {
                // Either the creation or the payment failed; taskError already holds the mapped
                // message from the result processor.
                runOnUiThread(() -> binding.scanOrgCodeView.setClickable(true));
                progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
            }

            return null;
        }), 250);
    }

    private void doPayTask(Function<Boolean, Void> completeAction) {
        Log.d(TAG, String.format("Sending %s %s(s) to %s", setupFee, asset, clearAccount));
        // Example: with ticker "TKR" and id "42" the memo is the memoPrefix resource followed by
        // "PY|TKR|42"; formatAssetBalance turns setupFee into the amount string passed to
        // sendPayment.
        String memo = String.format("%sPY|%s|%s", getString(R.string.memoPrefix), assetTicker, id);
        crypto.sendPayment(clearAccount, asset, AssetList.formatAssetBalance(asset, setupFee), memo, paymentResult -> processPaymentResult(paymentResult, completeAction));
    }

    private void doCreateAccountTask(Function<Boolean, Void> completeAction) {
        // Ensure for some reason the account is somehow null, we don't do anything.
        if (issuerPublicKey != null) {
            Log.d(TAG, String.format("Creating account for %s with %s NATIVE", issuerPublicKey, startingBalance));
            // The memo uses "PYASTI" where the payment uses "PY", for example the prefix followed
            // by "PYASTI|TKR|42".
            String memo = String.format("%sPYASTI|%s|%s", getString(R.string.memoPrefix), assetTicker, id);
            crypto.createAccount(issuerPublicKey, String.valueOf(startingBalance), memo, accountResult -> processCreateAccountResult(accountResult, completeAction));
        } else {
            threadSafeToast(this, "Problem creating account for issuer account. Please try again or contact ClearCARE.");
        }
    }

    /**
     * Turns a create-account result into the boolean passed to completeAction. A null result, or a
     * code missing from Constants.createAccountErrorMessages, maps to 0 and the text "Unknown
     * error"; otherwise the mapped string resource becomes taskError.
     */
    private Void processCreateAccountResult(CreateAccountResult createAccountResult, Function<Boolean, Void> completeAction) {
        boolean success;
        if (createAccountResult != null && createAccountResult.getDiscriminant() == CreateAccountResultCode.CREATE_ACCOUNT_SUCCESS) {
            success = true;
            Log.i(TAG, "The account creation was successful, returning true.");
        }
        else {
            Integer errorResult = createAccountResult != null
                    ? Constants.createAccountErrorMessages.getOrDefault(createAccountResult.getDiscriminant(), 0)
                    : Integer.valueOf(0);
            String errorMsg = errorResult != null && errorResult != 0 ? getString(errorResult) : "Unknown error";
            taskError = new Throwable(errorMsg);
            success = false;
            Log.e(TAG, "The account creation failed. Remediation may be handled in the future. Error: " + errorMsg);
        }

        // Execute callback
        completeAction.apply(success);
        return null;
    }

    /**
     * Applies the same mapping to payments using Constants.errorMessages; it serves both the fee
     * payment and the asset issuance, and the callback runs after taskError is set.
     */
    private Void processPaymentResult(PaymentResult paymentResult, Function<Boolean, Void> completeAction) {
        boolean success;
        if (paymentResult != null && paymentResult.getDiscriminant() == PaymentResultCode.PAYMENT_SUCCESS) {
            success = true;
            Log.i(TAG, "The payment was successful, returning true.");
        }
        else {
            Integer errorResult = paymentResult != null
                    ? Constants.errorMessages.getOrDefault(paymentResult.getDiscriminant(), 0)
                    : Integer.valueOf(0);
            String errorMsg = errorResult != null && errorResult != 0 ? getString(errorResult) : "Unknown error";
            taskError = new Throwable(errorMsg);
            success = false;
            Log.e(TAG, "The payment failed. Remediation may be handled in the future. Error: " + errorMsg);
        }

        // Execute callback
        completeAction.apply(success);
        return null;
    }

    private void createTrustLine(Function<Boolean, Void> onCompletion) {
        // Do not create trust lines if asset code does not exist.
        if (assetTicker != null) {
            Log.d(TAG, String.format("Creating new trust line for %s", assetTicker));
            // With a null type the Stellar SDK picks the four- or twelve-character alphanumeric
            // asset from the length of the code.
            AssetTypeCreditAlphaNum newAsset = (AssetTypeCreditAlphaNum)Asset.create(null, assetTicker, issuerPublicKey);
            // quantityAuthorized is passed with the asset to trustAsset; a null or false reply
            // counts as a failure.
            crypto.trustAsset(newAsset, quantityAuthorized, newTrustLine -> {
                if (newTrustLine == null || !newTrustLine) {
                    threadSafeToast(this, String.format("Unable to create trust line to %s", assetTicker));
                    onCompletion.apply(false);
                } else {
                    onCompletion.apply(true);
                }

                return null;
            });
        }
        else
            onCompletion.apply(false);
    }

    /**
     * The amount and asset are fixed by the scan here, so these handler notifications need no
     * handling.
     */
    @Override
    public void onAssetChanged(OrgCurrency asset) {
        // Do nothing...
    }

    @Override
    public void onAmountChanged(double newAmount) {
        // Do nothing...
    }

    @Override
    public void doTransaction(Function<Boolean, Void> onCompletion) {
        // confirmTransaction sets crypto before this runs; the flag chooses between creating the
        // issuer account and paying the fee.
        if (crypto != null) {
            if (!accountCreated.getValue())
                doCreateAccountTask(onCompletion);
            else
                doPayTask(onCompletion);
        } else {
            threadSafeToast(this, getString(R.string.accountNoWalletToUse));
        }
    }

    @Override
    public String getConfirmationMessage(StellarClient wallet) {
        // Example: before creation the template gets "the issuing account for TKR", 3.0, the
        // native asset name in upper case and the shortened issuer key; after creation it gets the
        // fee 5.0 and the shortened clearAccount.
        if (!accountCreated.getValue()) {
            return String.format(getString(R.string.accountCreateConfirm),
                    String.format("the issuing account for %s", assetTicker), startingBalance,
                    AssetList.nativeAsset.toString().toUpperCase(),
                    StellarClient.prettyPrintShortAccountId(issuerPublicKey));
        } else {
            return String.format(getString(R.string.accountPayConfirm),
                    "the Digital World", setupFee,
                    asset.toString().toUpperCase(),
                    StellarClient.prettyPrintShortAccountId(clearAccount));
        }
    }

    /**
     * The name is read again at completion and failure, so it reflects accountCreated at that
     * moment.
     */
    @Override
    public String getTaskName() {
        if (!accountCreated.getValue())
            return CREATE_ACCOUNT_TASK;
        else
            return PAY_CONTACT_TASK;
    }

    @Override
    public String getTaskDescription() {
        if (!accountCreated.getValue())
            return getString(R.string.accountCreationTaskDescription);
        else
            return getString(R.string.accountPayTaskDescription);
    }

    @Override
    public Throwable getTaskFailureError() {
        // Holds the message from the last failed result, which is set before completeAction runs.
        return taskError;
    }

    @Override
    public void onToastStringResource(int resourceId) {
        threadSafeToast(this, getString(resourceId));
    }

    /**
     * Remote, generic and I/O errors are only logged; no progress update or toast follows from
     * them here.
     */
    @Override
    public void onRemoteError(RemoteException ex) {
        Log.e(TAG, "Remote error", ex);
    }

    @Override
    public void onGenericError(Exception ex) {
        Log.e(TAG, "Generic error", ex);
    }

    @Override
    public void onIOError(IOException ex) {
        Log.e(TAG, "I/O error", ex);
    }

    /**
     * Notifications are logged and otherwise ignored.
     */
    @Override
    public void onNotificationReceived(DecryptedMqttMessage message) {
        Log.i(TAG, "Notification received from remote handler");
    }
}
