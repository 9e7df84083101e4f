/*
 * InAppUpdateActivity runs the update check and calls segueToNextActivity when it is done; the
 * segue waits for BaseApplication's key setup and then routes on permissions and keys. With both
 * permissions granted and keys present it opens the beta screen or the dashboard, then whatever
 * the launch intent points to; otherwise it opens the permission screen. The splash always
 * finishes itself after routing.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.databinding.ActivitySplashBinding;
import com.dranoren.digitalwallet.helper.LoadContacts;
import com.dranoren.updates.InAppUpdateActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Launcher: checks for an update, makes sure the app keys exist, then opens the dashboard and
 * whatever the launch intent asks for (a payment, a push, a rewards link).
 */
public class SplashActivity extends InAppUpdateActivity {
    private static final String TAG = "SplashActivity";

    private ActivitySplashBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The update flow reports progress on these views and asks for both permissions, which the
        // segue checks again before routing.
        setUpdateUiElements(binding.progressBar, binding.txtStatusLabel);
        setRequiredPermissions(new String[]{
                getString(R.string.DerivedKeyPermission),
                getString(R.string.AppUpdatePermission)});
        setUpdateSegue(this::segueToNextActivity);
        setBetaEnrolled(ValueSettingsActivity.isBetaEnrolled(this));
        // The contacts' names for the wallets in the histories.
        new LoadContacts().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notifications reuse this screen (single top); the segue reads the newest intent.
        setIntent(intent);
    }

    private void segueToNextActivity() {
        // The setup callback may run off the main thread, so the routing is posted to it.
        BaseApplication.getInstance().setup(keys -> {
            runOnUiThread(() -> {
                boolean granted = isGranted(R.string.DerivedKeyPermission) && isGranted(R.string.AppUpdatePermission);
                // Missing keys or either missing permission sends the user to the permission
                // screen, and the launch intent is then not handled.
                if (!granted || keys == null) {
                    Log.i(TAG, "Key app permissions or keys are missing.");
                    startActivity(new Intent(this, KeyDerivationPermissionActivity.class));
                } else {
                    // When hasShowTimeElapsed is true for the "BetaActivity" key, the beta screen
                    // opens instead of the dashboard.
                    if (OnceOffInfoActivity.hasShowTimeElapsed(this, "BetaActivity")) {
                        startActivity(new Intent(this, BetaActivity.class));
                    } else {
                        startActivity(new Intent(this, DashboardActivity.class));
                    }
                    // Started after the main screen so it stacks on top of it; getIntent is the
                    // newest intent because onNewIntent stores it.
                    handleLaunchIntent(getIntent());
                }
                // Runs in both branches, so the splash never stays in the back stack.
                finish();
            });
            return null;
        });
    }

    private boolean isGranted(int permissionId) {
        return ContextCompat.checkSelfPermission(this, getString(permissionId)) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens what a notification or link started this screen for, on top of the dashboard.
     */
    private void handleLaunchIntent(Intent intent) {
        String transactionHash = intent.getStringExtra("transaction");
        String body = intent.getStringExtra("body");
        Uri link = intent.getData();

        // Checked in order: a transaction hash comes before a message body, which comes before a
        // data link, and only one is opened.
        if (transactionHash != null) {
            // Payment notifications carry no wallet name; they come from the default wallet.
            String walletName = Wallet.getDefaultWallet(this).getName();
            startActivity(TransactionActivity.buildViewTransactionIntent(this, transactionHash, walletName));
        } else if (body != null && "default".equals(intent.getStringExtra("kind"))) {
            // The body is parsed as JSON: a primitive is shown as its string, an object or array
            // as its JSON text.
            JsonElement json = JsonParser.parseString(body);
            BaseApplication.getInstance().threadSafeToast(json.isJsonPrimitive() ? json.getAsString() : json.toString());
        } else if (link != null) {
            Intent rewardsIntent = UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(this, link);
            // A null intent means the link is not one the rewards screen handles, so it is only
            // logged.
            if (rewardsIntent != null) {
                startActivity(rewardsIntent);
            } else {
                Log.w(TAG, "Unknown link " + link);
            }
        }
    }
}
