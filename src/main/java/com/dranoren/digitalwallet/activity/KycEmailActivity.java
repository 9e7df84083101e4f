/*
 * Final data-entry step of the KYC flow. It prefills the email from the record, or else from the
 * notification email in app settings. Next stores the typed email in the record, saves it, and
 * copies the email into settings when none is set there. It then asks the backend to start KYC. On
 * success it records the start time that KycInfoActivity.hasKycStarted checks and opens the
 * completion screen; on failure it offers a retry dialog.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.databinding.ActivityKycEmailBinding;
import com.dranoren.digitalwallet.model.KycPreFill;
import com.dranoren.dlt.SharedPrefs;

import java.time.Instant;

public class KycEmailActivity extends BaseActivity {

    private static final String TAG = "KycAddressActivity";

    private ActivityKycEmailBinding binding;
    private KycPreFill info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityKycEmailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        info = getIntent().getParcelableExtra("kycInfo");
        if (info != null) {
            binding.lblUserName.setText(
                    String.format("%s %s %s", info.getFirstName(), info.getMiddleName(),
                            info.getLastName()));

            // A null or empty email in the record falls back to the settings value; if that is
            // also null, the field is left as the layout defines it.
            if (info.getEmailAddress() != null && !info.getEmailAddress().equals("")) {
                binding.txtEmail.setText(info.getEmailAddress());
            } else {
                String settingsEmail = ValueSettingsActivity.getNotificationEmail();
                if (settingsEmail != null) {
                    binding.txtEmail.setText(settingsEmail);
                }
            }
        }

        binding.buttonCancel.setOnClickListener((v) -> {
            finish();
        });

        binding.buttonNext.setOnClickListener((v) -> {
            // initiate the backend kyc process
            // present user with confirmation and continue button
            info.setEmailAddress(binding.txtEmail.getText().toString());
            info.saveToFile(this, BaseApplication.getInstance().getAppKeys());

            // Settings are only filled when no notification email exists, so an existing setting
            // is not replaced from this screen.
            if (ValueSettingsActivity.getNotificationEmail() == null) {
                Log.d(TAG, "Saving this email to application settings since none has been set before.");
                ValueSettingsActivity.saveNotificationEmail(info.getEmailAddress());
            }
            doApiRequest();
        });
    }

    /**
     * Stores the current epoch milliseconds under "kyc/started"; any positive value there makes
     * KycInfoActivity.hasKycStarted return true.
     */
    private void saveKycStatus() {
        SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
        prefs.saveLong("kyc/started", Instant.now().toEpochMilli());
    }

    private void doApiRequest() {
        Log.i(TAG, "Starting API call to initiate the KYC process with pre-filled info.");
        // The failure branch builds its dialog through runOnUiThread. Both branches return null
        // from the callback.
        BaseApplication.getInstance().getApi().startKyc(info, (response) -> {
            if (response.isSuccess()) {
                Log.i(TAG, "KYC process started successfully.");
                saveKycStatus();
                startActivity(new Intent(this, KycInfoCompletedActivity.class));
                finish();
            } else {
                Log.d(TAG, "API error while trying to initiate the KYC invitation process.");
                runOnUiThread(this::showUserRetryDialog);
            }
            return null;
        });
    }

    /**
     * Yes calls doApiRequest again, so the user can retry any number of times; No finishes this
     * screen and leaves the saved record as it is.
     */
    private void showUserRetryDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.kycAllApiFailed))
                .setNegativeButton(R.string.no, (d, w) -> {
                    finish();
                })
                .setPositiveButton(R.string.yes, (d, w) -> {
                    doApiRequest();
                })
                .show();
    }

    /**
     * Carries the record under "kycInfo", the key onCreate reads.
     */
    public static Intent getTransitionIntent(Activity from, KycPreFill info) {
        Intent next = new Intent(from, KycEmailActivity.class);
        next.putExtra("kycInfo", info);
        return next;
    }
}
