package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.TradePath;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityReplenishXlmBinding;
import com.dranoren.digitalwallet.fragment.PathPaymentFragment;
import com.dranoren.digitalwallet.helper.IConfirmButtonActivity;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.dlt.SharedPrefs;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.time.Instant;
import java.util.concurrent.Executor;
import java.util.function.Function;

/**
 * Allows a user to replenish the XLM in their wallet by swapping CLEAR --> XLM
 */
public class ReplenishXLMActivity extends BaseActivity implements IConfirmButtonActivity {
    private static final String TAG = "ReplenishXLMActivity";
    private static final String WALLET_NAME_EXTRA = "walletName";

    /**
     * The name of the task started when finding asset payment paths.
     */
    private static final String FIND_PATHS_TASK = "replenish/findPaths";

    /**
     * The milliseconds between checking for a wallet update.
     */
    private static final int WALLET_REFRESH_FREQUENCY = 2500;

    /**
     * The XLM bought when no path is shown yet: enough to lift the spare XLM that isXLMLow wants.
     */
    private static final double REPLENISH_XLM_AMOUNT = 1.0;

    /**
     * The key prefix for the preference where we store the last time as a millisecond UNIX timestamp we checked for an XLM update.
     */
    private static final String LAST_CHECK_TIME = "replenish/xlm/%s/lastChecked";

    /**
     * The reusable fragment for path payments.
     */
    private final PathPaymentFragment pathPaymentFragment = new PathPaymentFragment();

    /**
     * Fragment manager for the path payment fragment.
     */
    private final FragmentManager fm = getSupportFragmentManager();

    /**
     * The wallet to replenish.
     */
    private String walletName;

    /**
     * The logical stellar client.
     */
    private StellarClient wallet;

    /**
     * The view.
     */
    private ActivityReplenishXlmBinding binding;

    /**
     * Handler on the main looper.
     */
    private Handler uiExecutor;

    /**
     * The executor for biometric callbacks.
     */
    private Executor biometricExecutor;

    /**
     * Used to synchronize offer refreshes.
     */
    private final Object syncWalletSetup = new Object();

    /**
     * The progress handler for this activity.
     */
    private ProgressHandler progressHandler;

    /**
     * Tracks the last wallet update time to cap at WALLET_REFRESH_FREQUENCY milliseconds.
     */
    private long lastWalletRefresh = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are added anew below, so none is restored from the saved state.
        super.onCreate(null);
        binding = ActivityReplenishXlmBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Setup progress handler for this activity
        progressHandler = new ProgressHandler(this, binding.lblProgressLabel, binding.progressBar);
        progressHandler.setCompletedBehavior(FIND_PATHS_TASK, ProgressBehavior.hide);

        // Create and enable fragments
        pathPaymentFragment.setErrorHandler(BaseApplication.getInstance());
        pathPaymentFragment.setProgressHandler(progressHandler);
        // The fragment is added on every onCreate, including a recreate after a configuration
        // change.
        fm.beginTransaction()
                .add(R.id.fragContainer, pathPaymentFragment, pathPaymentFragment.getUniqueTag())
                .show(pathPaymentFragment)
                .commit();

        uiExecutor = new Handler(getMainLooper());
        biometricExecutor = ContextCompat.getMainExecutor(this);

        // The callback fires once the client is ready, possibly after onCreate has returned. It is
        // the first trigger for loading an offer.
        if (!setupWalletAccess(wallet -> {
            refreshOffer();
            return null;
        })) {
            String error = String.format(getString(R.string.walletSetupError), walletName);
            BaseApplication.getInstance().threadSafeToast(error);
            // Returning early skips wireButtons, so neither button does anything on this path.
            return;
        }

        // Set the wallet title
        binding.toolbarLayout.toolbarTitle.setText(walletName);
        binding.toolbarLayout.toolbarTitle.setVisibility(View.VISIBLE);

        wireButtons();

        // Disable until at least one offer is loaded
        binding.rlBuyXLM.setVisibility(View.INVISIBLE);
    }

    private void wireButtons() {
        binding.rlBuyXLM.setOnClickListener(this::confirmTransaction);
        binding.rlCancelButton.setOnClickListener(this::returnToMain);
    }

    /**
     * Gets the last time we checked for an update interval.
     *
     * @param context    The application context.
     * @param walletName The wallet name.
     * @return The last time the wallet was checked for an XLM update.
     */
    public static long getLastCheckedTime(Context context, String walletName) {
        // The key embeds the wallet name, e.g. "replenish/xlm/Main/lastChecked", so each wallet
        // keeps its own timestamp.
        return SharedPrefs.getInstance(context).getLong(String.format(LAST_CHECK_TIME, walletName));
    }

    /**
     * Sets the last time we checked the automatic XLM replenishment.
     */
    private void saveLastChecked() {
        SharedPrefs.getInstance(getApplicationContext()).saveLong(String.format(LAST_CHECK_TIME, walletName), Instant.now().toEpochMilli());
    }

    /**
     * Returns to the main application activity.
     *
     * @param btn The button clicked.
     */
    private void returnToMain(View btn) {
        // Cancelling and completing both record the check time, so either outcome counts as a
        // check.
        saveLastChecked();

        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    @Override
    public StellarClient getWallet() {
        return this.wallet;
    }

    /**
     * Confirms the default transaction (payment or offer) via biometrics.
     *
     * @param v The view clicked.
     */
    private void confirmTransaction(View v) {
        confirmViaBiometrics(
                pathPaymentFragment.getConfirmationMessage(wallet),
                () -> {
                    doTransactionAsync(pathPaymentFragment);
                },
                () -> {
                    // Also runs after a biometric error or a cancel. Both buttons are shown again
                    // so the user can retry.
                    progressHandler.onTaskFailure(pathPaymentFragment.getTaskName(), null);

                    binding.rlBuyXLM.setVisibility(View.VISIBLE);
                    binding.rlCancelButton.setVisibility(View.VISIBLE);
                });
    }

    /**
     * Executes the desired transaction in the fragment (run async so the UI does not block).
     *
     * @param handler The event handler.
     */
    private void doTransactionAsync(ITransactionHandler handler) {
        // Kick off the transaction task (on the UI thread)
        progressHandler.onTaskStarted(handler.getTaskName(), handler.getTaskDescription());

        // Both buttons are hidden while the trade runs, which stops a second tap from submitting
        // it twice.
        binding.rlBuyXLM.setVisibility(View.INVISIBLE);
        binding.rlCancelButton.setVisibility(View.INVISIBLE);

        // Run the transaction after a short delay
        Handler timer = new Handler();
        // The 250 ms delay lets the progress UI draw before the transaction starts.
        timer.postDelayed(() -> {
            // Do the trade
            handler.doTransaction(success -> {
                if (success) {
                    progressHandler.onTaskCompleted(handler.getTaskName());
                    // The cached account is dropped after a successful trade so the next screen
                    // reads fresh balances.
                    wallet.resetAccountCache();
                    returnToMain(null);
                } else {
                    progressHandler.onTaskFailure(handler.getTaskName(), handler.getTaskFailureError());
                    runOnUiThread(() -> {
                        binding.rlBuyXLM.setVisibility(View.VISIBLE);
                        binding.rlCancelButton.setVisibility(View.VISIBLE);
                    });
                }
                return null;
            });
        }, 250);
    }

    /**
     * Prompts for biometric authentication of the requested operation then evaluates the desired action *only* if it succeeded, otherwise calls onNegativeOutcome.
     *
     * @param message           The message to pop up in the biometric control for user feedback.
     * @param onConfirmation    The action to take if the user confirms the op successfully.
     * @param onNegativeOutcome The action to take after the authentication attempt fails.
     */
    private void confirmViaBiometrics(String message, Runnable onConfirmation, Runnable onNegativeOutcome) {
        BiometricPrompt prompt = new BiometricPrompt(ReplenishXLMActivity.this, biometricExecutor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.e(TAG, "Biometric auth error: " + errString);
                threadSafeToast(ReplenishXLMActivity.this, getString(R.string.biometric_failure));

                if (onNegativeOutcome != null) {
                    runOnUiThread(onNegativeOutcome);
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Runs on biometricExecutor, which is the main thread.
                onConfirmation.run();
            }

            @Override
            public void onAuthenticationFailed() {
                // A single failed match leaves the prompt open. Only onAuthenticationError
                // triggers the negative outcome.
                super.onAuthenticationFailed();
                Log.d(TAG, "User authentication failed; probably just a misplaced finger.");
            }
        });

        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(message)
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                .build();
        prompt.authenticate(info);
    }

    /**
     * Refreshes the screen swap path.
     */
    private void refreshOffer() {
        // Does nothing until the client exists. The setup callback calls this again once it is
        // assigned.
        if (wallet != null) {
            // onResume and the setup callback can both request a refresh. The lock plus the 2500
            // ms throttle ensures only one of them runs the path finder.
            uiExecutor.postDelayed(() -> {
                synchronized (syncWalletSetup) {
                    // Only check every 2.5 seconds for updates
                    if (Instant.now().toEpochMilli() - lastWalletRefresh > WALLET_REFRESH_FREQUENCY) {
                        runPathFinder();
                        // The timestamp is taken after runPathFinder returns. If that call works
                        // asynchronously, the throttle counts from when the search started.
                        lastWalletRefresh = Instant.now().toEpochMilli();
                    } else {
                        Log.d(TAG, "Not refreshing offer because insufficient time has elapsed.");
                    }
                }
            }, 350);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshOffer();
    }

    /**
     * Sets up the current session for access to the wallet info.
     *
     * @param callback Called with the stellar client once it is available.
     * @return False if the wallet name is missing or the client could not be set up.
     */
    private boolean setupWalletAccess(Function<StellarClient, Void> callback) {
        walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
        if (walletName == null) {
            return false;
        }

        try {
            WalletCache.getClient(walletName, BaseApplication.getInstance(), progressHandler, false,
                    wallet -> {
                        this.wallet = wallet;
                        callback.apply(wallet);
                        return null;
                    });
        } catch (SodiumException ex) {
            Log.e(TAG, "Error initializing wallet; should be impossible...", ex);
            return false;
        }

        return true;
    }

    /**
     * Runs the code to find the best path for a swap; in this case, buying XLM using CLEAR.
     */
    private void runPathFinder() {
        progressHandler.onTaskStarted(FIND_PATHS_TASK, getString(R.string.pathPaymentTaskDescription));
        double amount = this.pathPaymentFragment.getDestinationAmount();
        getWallet().findReceivePaymentPathway(amount > 0 ? amount : REPLENISH_XLM_AMOUNT, AssetList.clearAsset, AssetList.nativeAsset,
                paths -> {
                    if (paths != null) {
                        // Paths can be non-null but empty. This code does not handle that case
                        // here.
                        TradePath path = TradePath.findCheapestPath(paths);
                        runOnUiThread(() -> {
                            pathPaymentFragment.setup(path, AssetList.clearAsset, AssetList.nativeAsset);
                            pathPaymentFragment.refresh();
                        });

                        progressHandler.onTaskCompleted(FIND_PATHS_TASK);
                    } else {
                        progressHandler.onTaskFailure(FIND_PATHS_TASK, new Throwable("Error searching for asset trade paths."));
                    }

                    return null;
                });
    }

    /**
     * Generates a transition to the replenish XLM activity.
     *
     * @param from         The source activity.
     * @param walletName   The name of the wallet.
     * @return An intent for this activity.
     */
    public static Intent buildReplenishXLMIntent(Activity from, String walletName) {
        Intent intent = new Intent(from, ReplenishXLMActivity.class);
        intent.putExtra(WALLET_NAME_EXTRA, walletName);
        return intent;
    }

    @Override
    public void enableConfirmButton() {
        runOnUiThread(() -> binding.rlBuyXLM.setVisibility(View.VISIBLE));
    }

    @Override
    public void disableConfirmButton() {
        runOnUiThread(() -> binding.rlBuyXLM.setVisibility(View.INVISIBLE));
    }
}
