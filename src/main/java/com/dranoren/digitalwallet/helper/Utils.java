/*
 * Static helpers shared across the app: a throttle for savings balance refreshes kept in the app's
 * private preferences, a loop that shrinks a TextView's font until its text fits, and launchers
 * for SMS, the dashboard and a portrait QR scan. canUpdateSavingsBalances reads the time that
 * updateSavingsBalancesTime last stored. For scanning, checkPermission reports whether the camera
 * permission is held, requestPermission asks for it together with storage access, and openCamera
 * starts the scan.
 */
package com.dranoren.digitalwallet.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.activity.CaptureActivityPortrait;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.HashMap;

public class Utils {

    /**
     * Process-wide state shared through a static field; populateContactWalletMap replaces the
     * whole reference rather than merging entries.
     */
    public static HashMap<String, String> contactWalletMap = new HashMap<>(0);

    /**
     * Asks the package manager for the package's info; only a NameNotFoundException yields false.
     */
    public static Boolean doesPackageExist(Context context, String targetPackage) {
        try {
            context.getPackageManager().getPackageInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Stores the caller's map itself, not a copy, so later edits to the passed map are seen
     * through contactWalletMap.
     */
    public static void populateContactWalletMap(HashMap<String, String> contactMap) {
        contactWalletMap = contactMap;
    }

    public static void setSavingsBalancesTime(Context context, long seconds) {
        context.getSharedPreferences("com.dranoren.digitalwallet", Context.MODE_PRIVATE)
                .edit().putLong(Constants.SAVINGS_BALANCES_TIME_PREF, seconds).apply();
    }

    /**
     * Returns 0 when nothing has been stored yet, which makes canUpdateSavingsBalances return true
     * on first use.
     */
    public static long getSavingsBalancesTime(Context context) {
        return context.getSharedPreferences("com.dranoren.digitalwallet", Context.MODE_PRIVATE)
                .getLong(Constants.SAVINGS_BALANCES_TIME_PREF, 0);
    }

    /**
     * True once at least 15000 ms have passed since the stored time. Example: stored 1,000,000
     * gives nextUpdate 1,015,000, so a clock reading of 1,014,999 returns false and 1,015,000
     * returns true.
     */
    public static boolean canUpdateSavingsBalances(Context context) {
        // 15 seconds
        long intervalMillis = 15000;

        long lastUpdate = getSavingsBalancesTime(context);

        long nextUpdate = lastUpdate + intervalMillis;

        return System.currentTimeMillis() >= nextUpdate;
    }

    /**
     * Stores the current wall-clock time in milliseconds, the unit canUpdateSavingsBalances
     * compares against.
     */
    public static void updateSavingsBalancesTime(Context context) {
        setSavingsBalancesTime(context, System.currentTimeMillis());
    }

    /**
     * Lowers the size in 1 dp steps from textMax until the measured text width fits the view's
     * width minus its horizontal padding, stopping at textMin. Does nothing while the view's width
     * is 0, for example before layout.
     */
    public static void refitText(TextView textView, float textMin, float textMax) {

        String text = textView.getText().toString();
        int availableWidth = textView.getWidth();
        if (availableWidth > 0) {
            // exclude horizontal padding
            availableWidth = availableWidth - textView.getPaddingLeft() - textView.getPaddingRight();

            float trySize = textMax;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, trySize);
            // Each pass measures with the paint as set by the last setTextSize. Example: textMax
            // 20, textMin 16, and the text first fits at 17: sizes 20, 19, 18 and 17 are tried and
            // 17 stays. If nothing fits, the break stops the loop at 16.
            while ((trySize > textMin) && (textView.getPaint().measureText(text) > availableWidth)) {
                trySize -= 1;
                if (trySize <= textMin) {
                    trySize = textMin;
                    break;
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, trySize);
            }
            // Applies the final size; the break path sets trySize to textMin without calling
            // setTextSize.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, trySize);
        }
    }

    public static void showToast(String theToast) {
        BaseApplication.getInstance().threadSafeToast(theToast);
    }

    /**
     * Opens an SMS app with no recipient and a prefilled body. startActivity throws
     * ActivityNotFoundException when no app handles smsto.
     */
    public static void sendTransactionSms(final Context theContext, final String theSignableContent) {
        final Uri theUri = Uri.parse("smsto:");
        Intent theSmsIntent = new Intent(Intent.ACTION_SENDTO, theUri);

        theSmsIntent.putExtra("sms_body", String.format("Please sign transaction using your Pay app: %s", theSignableContent));

        theContext.startActivity(theSmsIntent);
    }

    public static void navigateToDashboard(Context context) {
        Intent theIntent = new Intent(context, DashboardActivity.class);
        context.startActivity(theIntent);
    }

    /**
     * Any type other than the two named constants falls through to the default label.
     */
    public static String getWalletTypeText(int theWalletType) {
        switch (theWalletType) {
            case Constants.WALLET_TYPE_STELLAR:
                return "CLEAR Reward";
            case Constants.WALLET_TYPE_ETHEREUM:
                return "Ethereum";
            default:
                return "DigitalWorld";
        }
    }

    /**
     * Only the camera permission is checked, although requestPermission also asks for storage
     * access.
     */
    public static boolean checkPermission(Context context) {
        Log.d(context.getClass().getName(), "Checking camera permissions.");
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses ZXing's IntentIntegrator with the portrait capture activity and a locked orientation;
     * the scan result comes back through the activity's onActivityResult.
     */
    public static void openCamera(Activity activity) {
        Log.d(activity.getLocalClassName(), "Opening camera to scan code.");
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        intentIntegrator.setPrompt("Scan a QR code");
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.initiateScan();
    }

    /**
     * Asks for camera plus read and write external storage in one prompt. The answer arrives in
     * the activity's onRequestPermissionsResult with request code 102. Activity.requestPermissions
     * needs API 23 or later.
     */
    public static void requestPermission(Activity activity) {
        Log.d(activity.getLocalClassName(), "Requesting camera permission and r/w storage permission");
        activity.requestPermissions(
                new String[]{ Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                102);
    }

}
