/*
 * Entry screen of the KYC flow. On resume it asks the API for pre-fill data and shows progress
 * while waiting. When the data arrives it stores it and reveals the Continue button. Continue
 * opens the names screen with that data and finishes this screen. hasKycStarted lets other code
 * check whether a KYC start was recorded.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.databinding.ActivityKycInfoBinding;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.model.KycPreFill;
import com.dranoren.dlt.SharedPrefs;

import java.time.Instant;

public class KycInfoActivity extends BaseActivity {

    private static final String TAG = "KycInfoActivity";
    /**
     * Key linking onTaskStarted and onTaskCompleted in the progress handler; its completed
     * behaviour hides the progress display.
     */
    private static final String GET_INFO_TASK = "task/kyc/prefill";

    /**
     * Starts at 0, so the first onResume always fetches.
     */
    private long recentCheckTime;
    private ActivityKycInfoBinding binding;
    private KycPreFill preFillInfo;
    private ProgressHandler progressHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityKycInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        progressHandler = new ProgressHandler(this, binding.lblProgressLabel, binding.progressBar);
        progressHandler.setCompletedBehavior(GET_INFO_TASK, ProgressBehavior.hide);

        binding.rlContinueButton.setOnClickListener((v) -> {
            // The names screen loads the saved record from file when this one is null or not
            // pre-filled.
            startActivity(KycUserNamesActivity.getTransitionIntent(this, preFillInfo));
            finish();
        });

        binding.rlCancelButton.setOnClickListener((v) -> {
            finish();
        });
    }

    /**
     * True once KycEmailActivity has stored a positive start time after a successful API start.
     */
    public static boolean hasKycStarted() {
        SharedPrefs prefs = SharedPrefs.getInstance(BaseApplication.getInstance());
        return prefs.getLong("kyc/started") > 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        long now = Instant.now().toEpochMilli();
        // A resume within 3000 ms of the last fetch start is skipped. For example, a fetch at
        // 10000 ms skips a resume at 12000 (difference 2000), and a resume at 14000 fetches again.
        // The time is recorded when the request is sent, not when it returns.
        if (now - recentCheckTime > 3 * 1000) {
            getPreFill();
            recentCheckTime = Instant.now().toEpochMilli();
        }
    }

    private void getPreFill() {
        progressHandler.onTaskStarted(GET_INFO_TASK, getString(R.string.infoPreFillTaskDescription));
        BaseApplication.getInstance().getApi().getKycPreFillInfo((preFill) -> {

            Log.d(TAG, String.format("Received %s as pre-fill information from API.", preFill));
            preFillInfo = preFill;
            progressHandler.onTaskCompleted(GET_INFO_TASK);
            // The visibility change is posted with runOnUiThread, and the button is only made
            // visible here, after the response has been stored.
            runOnUiThread(() -> binding.rlContinueButton.setVisibility(View.VISIBLE));

            return null;
        });
    }

    public static Intent getTransitionIntent(Activity from) {
        return new Intent(from, KycInfoActivity.class);
    }
}
