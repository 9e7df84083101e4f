/*
 * Links one of the user's wallets to a rewards account by sending a challenge, an account and the
 * wallet's account id to the app API. The challenge and account come either from intent extras
 * built from a deep link or from a scanned QR code of the form "challenge|account". The fields
 * challenge, account and updateViaLink hold this state between onCreate, wallet selection, the
 * scan result and the submit. In link mode, selecting a wallet submits at once. Otherwise the scan
 * result posts the submit after a short delay. The API callback either returns to the dashboard or
 * offers a retry.
 */
package com.dranoren.digitalwallet.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.ChooseWalletAdapter;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityUpdateRewardsPkBinding;
import com.dranoren.dlt.SharedPrefs;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class UpdateRewardsPkActivity extends BaseActivity {
    private static final String TAG =  "UpdateRewardsPkActivity";
    /**
     * One string is used both as the intent extra name and as the shared-prefs key, so a deep-link
     * account and a stored account are read and written under the same name.
     */
    private static final String CLEAR_UNITED_ACCOUNT_PREFS_KEY = "clearunited/account";

    private static final int PERMISSION_REQUEST_CODE = 200;

    private ActivityUpdateRewardsPkBinding binding;
    private ChooseWalletAdapter chooseWalletAdapter;

    private String challenge;
    private String account;
    /**
     * Set in onCreate only when a challenge extra is present and an account is known, either from
     * the extra or from prefs.
     */
    private boolean updateViaLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityUpdateRewardsPkBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        toolbar();
        hideDisplayTitle();
        populateWallets();
        setupClickListeners();

        challenge = getIntent().getStringExtra("clearunited/challenge");
        account = getIntent().getStringExtra(CLEAR_UNITED_ACCOUNT_PREFS_KEY);
        // Only an account that arrives as an extra is saved, so a stored value is not rewritten
        // with itself.
        if (account == null) {
            account = getStoredAccountPref(this);
        } else {
            saveAccountToPrefs();
        }

        // With both values known no scan is needed, so the setup steps are hidden; choosing a
        // wallet will then submit directly.
        if (challenge != null && account != null) {
            binding.layoutSetupSteps.setVisibility(View.INVISIBLE);
            updateViaLink = true;
        }
    }

    private long mLastClickTime = 0;

    /**
     * Static, so other code can read the last saved account without an instance of this activity.
     */
    public static String getStoredAccountPref(Context context) {
        return SharedPrefs.getInstance(context).getValue(CLEAR_UNITED_ACCOUNT_PREFS_KEY);
    }

    public static Intent createUpdateRewardsPublicKeyIntent(Activity from, Uri incomingDeepLink) {
        String scheme = incomingDeepLink.getScheme();
        String host = incomingDeepLink.getHost();
        String path = incomingDeepLink.getPath();

        if (scheme != null && scheme.equals("clearpay") &&
            host != null && host.equals(from.getString(R.string.clearUnitedLinkHost)) &&
            path != null) {

            // The URI path begins with "/", which would otherwise produce an empty first segment.
            String[] parsedPath = (path.startsWith("/") ? path.substring(1) : path).split("/");

            // Java's split drops trailing empty strings, so "/update/ACC/CH/" still gives three
            // segments, while "/update/ACC" gives two and returns null.
            if (parsedPath.length == 3 && parsedPath[0].equals("update")) {
                Intent i = new Intent(from, UpdateRewardsPkActivity.class);
                i.putExtra(CLEAR_UNITED_ACCOUNT_PREFS_KEY, parsedPath[1]);
                i.putExtra("clearunited/challenge", parsedPath[2]);

                return i;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private void populateWallets() {
        binding.rvChooseWallet.setNestedScrollingEnabled(true);
        binding.rvChooseWallet.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        binding.rvChooseWallet.setItemAnimator(new DefaultItemAnimator());
        // Kept in a field because changeRewardsWallet reads the current selection from it and
        // onResume redraws it.
        chooseWalletAdapter = new ChooseWalletAdapter(this);
        binding.rvChooseWallet.setAdapter(chooseWalletAdapter);
    }

    public void onWalletSelected(Wallet selectedWallet) {
        // The client is looked up by wallet name; a missing client shows the "no client" text
        // instead of a key.
        StellarClient sClient = WalletCache.getCachedClient(selectedWallet.getName());

        String displayText;
        if (sClient == null) {
            displayText = getString(R.string.updateRewardsNoClient);
        } else {
            String pk = sClient.getDisplayPublicKey();
            displayText = String.format(getString(R.string.updateRewardsWalletPk), pk);
        }

        // UI changes are posted with runOnUiThread so this method works whatever thread calls it.
        runOnUiThread(() -> {
            binding.lblSelectedWalletPK.setText(displayText);
            binding.lblSelectedWalletPK.setVisibility(View.VISIBLE);
            binding.layoutSetupSteps.setVisibility(View.VISIBLE);
        });

        // In link mode every selection triggers a submit with the stored challenge and account.
        if (updateViaLink) {
            changeRewardsWallet();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the wallet list each time the activity returns to the foreground.
        chooseWalletAdapter.notifyDataSetChanged();
    }

    private void openCamera() {
        Log.d(TAG, "Opening camera to scan code.");
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setPrompt("Scan a QR code");
        intentIntegrator.setBeepEnabled(true);
        // The scan result comes back through onActivityResult below.
        intentIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.initiateScan();
    }

    private boolean checkPermission() {
        Log.d(TAG, "Checking camera permissions.");
        // Only the camera permission decides whether scanning can start, even though the request
        // also asks for storage.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==    PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        Log.d(TAG, "Requesting camera permission and r/w storage permission");
        // The answer arrives in onRequestPermissionsResult under code 200.
        requestPermissions(new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE},
            PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only grantResults[0] is checked, which is the camera entry because it is first
                // in the request array.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission granted to use camera.");
                    openCamera();
                } else {
                    Toast.makeText(this, getString(R.string.permissionDenied), Toast.LENGTH_SHORT).show();
                    // The explanation dialog appears only while the camera is still denied; its OK
                    // button asks again.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        new AlertDialog.Builder(this).setMessage(R.string.updateRewardsPermissionsFailure)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    requestPermission();
                                })
                                .setNegativeButton(R.string.cancel, null).create().show();
                    }
                }
            break;
        }

    }

    private void saveAccountToPrefs() {
        Log.d(TAG, String.format("Saving account %s to shared prefs", account));
        SharedPrefs.getInstance(this).saveValue(CLEAR_UNITED_ACCOUNT_PREFS_KEY, account);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that did not come from the scanner, and those go to super.
        IntentResult baseResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (baseResult != null) {
            if (baseResult.getContents() == null) {
                showQrCodeReadError();
            } else {
                Log.d(TAG, "onActivityResult: " + baseResult.getContents());
                // The pipe is escaped because split takes a regex. "CH|ACC" gives two parts, while
                // "CH|ACC|X" or a value without a pipe fails the length check.
                String[] arrResult = baseResult.getContents().split("\\|");

                if (arrResult.length != 2) {
                    showQrCodeReadError();
                    return;
                }

                challenge = arrResult[0];
                account = arrResult[1];
                // Persisted so getStoredAccountPref returns the scanned account later.
                saveAccountToPrefs();

                binding.progressBar.setVisibility(View.VISIBLE);
                binding.layoutSetupSteps.setVisibility(View.INVISIBLE);

                // Submit the change after a short delay.
                Handler handler = new Handler();
                // The no-argument Handler uses the current thread's looper, so the submit runs 250
                // ms later on the main thread.
                handler.postDelayed(UpdateRewardsPkActivity.this::changeRewardsWallet, 250);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showQrCodeReadError() {
        Toast.makeText(this, getString(R.string.updateRewardsNoQrCode), Toast.LENGTH_LONG).show();
    }

    private void changeRewardsWallet() {
        // Uses the adapter's current selection, so a wallet must already be chosen.
        Wallet wallet = chooseWalletAdapter.getSelectedWallet();
        StellarClient sClient = WalletCache.getCachedClient(wallet.getName());

        if (sClient == null) {
            Log.w(TAG, "The wallet client doesn't exist; this should be impossible...");
            threadSafeToast(this, getString(R.string.updateRewardsNoClient));
            return;
        }

        // Sends the test-net flag, the challenge, the account and the wallet's account id. The
        // callback's result is wrapped in runOnUiThread because it touches views.
        BaseApplication.getInstance().getApi().setRewardsAccount(ValueSettingsActivity.isTestNet(this),
                challenge, account, sClient.getAccountId(), response -> {
            runOnUiThread(() -> {
                binding.progressBar.setVisibility(View.INVISIBLE);
                // A null response and a failed response both lead to the retry dialog.
                if (response != null && response.isSuccess()) {
                    threadSafeToast(this, getString(R.string.updateRewardsSuccessful));
                    returnToDashboard(true);
                } else {
                    dialogRetry();
                }
            });

            // The callback type requires a return value, so null is returned.
            return null;
        });
    }

    private void dialogRetry() {
        // Yes repeats the submit with the same challenge, account and selection; No leaves through
        // returnToDashboard(false).
        new AlertDialog.Builder(this).setMessage(R.string.updateRewardsFailure)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    changeRewardsWallet();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    returnToDashboard(false);
                }).create().show();
    }

    private void returnToDashboard(boolean success) {
        // In link mode the dashboard is started whatever the outcome; otherwise the outcome is
        // reported to the starting activity as a result code.
        if (updateViaLink) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else if (success) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    public void setupClickListeners() {
        binding.layoutScanQr.setOnClickListener((view) -> {
            // Scanning starts immediately when the camera is already granted; otherwise the
            // permission flow opens the camera on success.
            if (checkPermission()) {
                openCamera();
            } else {
                requestPermission();
            }
        });

        binding.layoutOpenClearUnited.setOnClickListener((v) -> {
            String url = getString(R.string.clearUnitedRewardsPage);
            // Opens the rewards page in whichever app handles a view intent for the URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
    }
}
