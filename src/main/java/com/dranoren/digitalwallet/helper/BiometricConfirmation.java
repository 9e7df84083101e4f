package com.dranoren.digitalwallet.helper;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.BaseActivity;

import java.util.concurrent.Executor;

/**
 * Wraps BiometricPrompt so that a transaction is run only after the user authenticates.
 */
public class BiometricConfirmation {
    /** Used for logging. */
    private static final String TAG = "BiometricConfirmation";
    /** This is the activity we were created from. */
    private final FragmentActivity appContext;
    /** This executor is used to get a thread to run the biometric callback on. */
    private final Executor biometricExecutor;

    public BiometricConfirmation(FragmentActivity appContext) {
        this.appContext = appContext;
        // Callbacks are delivered on the main thread through the activity's main executor.
        this.biometricExecutor = ContextCompat.getMainExecutor(this.appContext);
    }

    private String getString(int key) {
        return this.appContext.getString(key);
    }

    /**
     * Displays the biometric confirmation prompt for the  user.
     * @param biometricText The short text to tell the user what they're about to approve.
     * @param onPositiveOutcome The function to call if the user positively authenticates.
     * @param onNegativeOutcome The function to call if the user negatively authenticates or never does but cancels.
     */
    public void confirmTransactionViaBiometrics(String biometricText, Runnable onPositiveOutcome, Runnable onNegativeOutcome) {
        // A new prompt and callback are created on every call, so the outcome runnables are bound
        // per request.
        BiometricPrompt promptManager = new BiometricPrompt(this.appContext, biometricExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.e(TAG, "Biometric auth error: " + errString);
                // Cancelling or pressing the negative button also arrives here as an error, so the
                // user sees the failure toast in that case too.
                BaseActivity.threadSafeToast(appContext, getString(R.string.biometric_failure));
                if(onNegativeOutcome != null) {
                    appContext.runOnUiThread(onNegativeOutcome);
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // onPositiveOutcome must not be null; unlike the negative outcome, it is not
                // checked.
                onPositiveOutcome.run();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Log.d(TAG, "User authentication failed; probably just a misplaced finger.");
            }
        });

        // Build the prompt values.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(biometricText)
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                .build();

        // Show the prompt.
        promptManager.authenticate(promptInfo);
    }
}
