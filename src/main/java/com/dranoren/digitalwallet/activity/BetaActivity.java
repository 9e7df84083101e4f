/*
 * Shows a one-time beta notice. Its continue button records the notice as shown under this class's
 * tag, opens the dashboard and finishes this screen.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dranoren.digitalwallet.databinding.ActivityBetaBinding;

public class BetaActivity extends BaseActivity {
    private static final String TAG = "BetaActivity";
    private ActivityBetaBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityBetaBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.rlContinueButton.setOnClickListener(v -> {
            OnceOffInfoActivity.registerShown(this, TAG);
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        });
    }

    /**
     * Returns an intent that opens DashboardActivity directly, not this activity.
     */
    public static Intent getTransitionIntent(Activity fromActivity) {
        return new Intent(fromActivity, DashboardActivity.class);
    }
}
