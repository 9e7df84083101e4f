/*
 * Confirmation screen shown after the backend accepts the KYC start; Next returns to the
 * dashboard.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dranoren.digitalwallet.databinding.ActivityKycInfoCompletedBinding;

public class KycInfoCompletedActivity extends BaseActivity {

    private static final String TAG = "KycInfoCompletedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityKycInfoCompletedBinding binding = ActivityKycInfoCompletedBinding.inflate(
                getLayoutInflater());
        setContentView(binding.getRoot());

        binding.buttonNext.setOnClickListener((v) -> {
            Intent i = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP plus finishAffinity closes this screen and the activities below it that
            // share its affinity, so Back cannot return into the KYC screens.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finishAffinity();
        });
    }
}
