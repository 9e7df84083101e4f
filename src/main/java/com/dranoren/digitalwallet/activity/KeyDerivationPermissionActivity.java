/*
 * Gate screen that continues only once both permissions named in string resources are granted. It
 * checks them on create, on resume, on the grant button and on permission result code 136; each
 * check goes through segueToMainActivity. That method sets up the app keys and opens BetaActivity,
 * or shows an indefinite snackbar to open or install the companion app when setupKeys returns
 * null. segueInProgress keeps overlapping checks from starting key setup twice.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.databinding.ActivityKeyDerivationPermissionBinding;
import com.google.android.material.snackbar.Snackbar;

public class KeyDerivationPermissionActivity extends BaseActivity {

    private static final String TAG = "KeyDerivationPermissionActivity";

    private ActivityKeyDerivationPermissionBinding binding;
    /**
     * Permission names are read from string resources in onCreate and reused by every later check.
     */
    private String keyDerivationPermission;
    private String appUpdatesPermission;
    private int resultKeyDerivation;
    private int resultAppUpdates;
    /**
     * Set before key setup starts and cleared only when it yields no keys, so a failure allows a
     * retry while success stays guarded as the activity finishes.
     */
    private volatile boolean segueInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityKeyDerivationPermissionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setClickListeners();

        keyDerivationPermission = getString(R.string.DerivedKeyPermission);
        appUpdatesPermission = getString(R.string.AppUpdatePermission);
        resultKeyDerivation = ContextCompat.checkSelfPermission(this, keyDerivationPermission);
        resultAppUpdates = ContextCompat.checkSelfPermission(this, appUpdatesPermission);

        final int granted = PackageManager.PERMISSION_GRANTED;
        // Both onCreate and onResume can reach this in one launch; the segueInProgress guard stops
        // the second call.
        if(resultKeyDerivation == granted && resultAppUpdates == granted) {
            segueToMainActivity();
        }
    }

    @Override
    protected void onResume() {
        // Rechecks after the user comes back, for example from the settings pane opened by the
        // button.
        super.onResume();

        resultKeyDerivation = ContextCompat.checkSelfPermission(this, keyDerivationPermission);
        resultAppUpdates = ContextCompat.checkSelfPermission(this, appUpdatesPermission);

        final int granted = PackageManager.PERMISSION_GRANTED;
        if(resultKeyDerivation == granted && resultAppUpdates == granted) {
            segueToMainActivity();
        }
    }

    private void setClickListeners() {
        binding.grantPermissionButton.setOnClickListener(view -> {
            checkPermissions();
        });
    }

    /**
     * The button re-reads both permissions; if either is still missing, it opens this package's
     * app details settings instead of requesting permissions.
     */
    private void checkPermissions() {
        resultKeyDerivation = ContextCompat.checkSelfPermission(this, keyDerivationPermission);
        resultAppUpdates = ContextCompat.checkSelfPermission(this, appUpdatesPermission);

        final int granted = PackageManager.PERMISSION_GRANTED;
        if(resultKeyDerivation == granted && resultAppUpdates == granted) {
            segueToMainActivity();
        } else {
            // show the settings pane so they can give the security permission prompt manually.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        final int permissionsRequestCode = 136;
        // Only request code 136 with the first two results granted continues; other codes, shorter
        // arrays or denials do nothing, and super is not called for them.
        if (requestCode == permissionsRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                segueToMainActivity();
            }
        }
    }

    private void segueToMainActivity() {
        if (segueInProgress) {
            return;
        }
        segueInProgress = true;
        BaseApplication.getInstance().setupKeys(keys -> {
            if(keys != null) {
                Log.i(TAG, String.format("Keys for this application have DID=%s", keys.getDid()));
                final int SPLASH_DELAY = 0;
                // A zero delay still posts to the main looper, so the activity start runs on the
                // main thread whatever thread the keys callback uses.
                new Handler(getMainLooper()).postDelayed(() -> {
                    Log.d(TAG, "Segue into MainActivity class from Splash.");
                    startActivity(BetaActivity.getTransitionIntent(KeyDerivationPermissionActivity.this));
                    finish();
                }, SPLASH_DELAY);
            } else {
                // pop up a snackbar to say the permission whilst trying to get derivation was denied.
                segueInProgress = false;
                popupSnackbarForError();
            }

            return null;
        }, null);
    }

    /**
     * The device type picks the app name in the message; the action opens the companion app if it
     * is installed and offers to install it otherwise.
     */
    private void popupSnackbarForError() {
        // pop up a snackbar to say the permission whilst trying to get derivation was denied.
        String buttonText = BaseApplication.isClearDevice()
                ? "ClearLIFE"
                : "Digital Life";
        String keysError = String.format(getString(R.string.noDerivedKeysError), buttonText);
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                keysError,
                Snackbar.LENGTH_INDEFINITE);

        if(BaseApplication.getInstance().isClearLifeInstalled()) {
            snackbar.setAction("OK", view -> {
                startClearLife();
            });
        } else {
            snackbar.setAction("Install", view -> {
               installClearLife();
            });
        }

        snackbar.setActionTextColor(getColor(R.color.white));
        snackbar.show();
    }

    /**
     * Install ClearLife if it is not already installed
     */
    private void installClearLife() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        String packageName = BaseApplication.isClearDevice() ? "com.dranoren.clearlife" : "com.dranoren.digitallife";
        String marketPackageName = "com.dranoren.marketplace";
        // If the marketplace package is present, its details activity is opened with the target
        // package and repo as extras; otherwise a store web page for the package is viewed.
        if (BaseApplication.getInstance().isPackageInstalled(marketPackageName)) {
            i.setClassName(
                    marketPackageName,
                    String.format("%s.ui.details.DetailsActivity", marketPackageName));
            i.putExtra("INTENT_PACKAGE_NAME", packageName);
            String repo = "ClearAPPS";
            i.putExtra("STRING_REPO", repo);
        } else {
            i.setData(Uri.parse(String.format("https://appstore.example/app/%s", packageName)));
        }
        startActivity(i);
        // finishAffinity closes this activity and the ones below it in the task after launching
        // the installer.
        finishAffinity();
    }

    /**
     * Start ClearLife if it is already installed
     */
    private void startClearLife() {
        String packageName = BaseApplication.isClearDevice() ? "com.dranoren.clearlife" : "com.dranoren.digitallife";
        Context context = getApplicationContext();
        Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package has no launcher entry; then
        // nothing starts and this activity stays open.
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finishAffinity();
        }
    }
}
