/*
 * Shows a wallet's CLEAR balance and lets the user send part of it to a prepaid Visa card or
 * browse Visa transfer history, by switching between two fragments that onCreate adds hidden and
 * setActiveView reveals. The amount comes from a text box or from a seek bar scaled against the
 * last loaded balance, and each change is passed to the transfer fragment while it is active.
 * Pressing confirm checks for a notification email, parses the amount, asks for biometric
 * confirmation and then runs the active fragment's transaction, reporting progress through the
 * shared ProgressHandler. onResume picks the transfer view on first display and schedules a
 * throttled refresh that also reloads the balance.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityClearpayVisaBinding;
import com.dranoren.digitalwallet.fragment.BaseFragment;
import com.dranoren.digitalwallet.fragment.VisaTransactionFragment;
import com.dranoren.digitalwallet.fragment.VisaTransferFragment;
import com.dranoren.digitalwallet.helper.BiometricConfirmation;
import com.dranoren.digitalwallet.helper.IConfirmButtonActivity;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.stellar.sdk.responses.AccountResponse;

/**
 * Prepaid Clear Visa Activity
 */
public class ClearPayVisaActivity extends BaseActivity implements IConfirmButtonActivity {

    private static final String TAG = "ClearPayVisaActivity";

    /**
     * Intent extra key that getTransitionIntent writes and onCreate reads to choose the wallet.
     */
    private static final String WALLET_NAME_EXTRA = "walletName";
    private final VisaTransferFragment visaTransferFragment = new VisaTransferFragment();
    private final VisaTransactionFragment visaTransactionFragment = new VisaTransactionFragment();
    private final FragmentManager fm = getSupportFragmentManager();
    /**
     * Both fragments, in the order they are added to the container; each gets the same error
     * handler and progress handler.
     */
    private final BaseFragment[] fragments = new BaseFragment[] {
            visaTransferFragment,
            visaTransactionFragment
    };
    /**
     * Null until the first onResume selects the transfer view.
     */
    private ActiveView activeView;
    private BaseFragment activeFragment = null;
    /**
     * Task key for balance loads; onCreate sets it to show a toast when it completes.
     */
    private static final String LOAD_BALANCE_TASK = "tasks/visa/load";
    private StellarClient client;
    /**
     * Lock around the refresh throttle check, so that of overlapping refresh requests only one
     * does the work.
     */
    private final Object syncWalletSetup = new Object();
    /**
     * Minimum gap in milliseconds between two refreshes that actually run.
     */
    private static final int WALLET_REFRESH_FREQUENCY = 2500;
    /**
     * Epoch milliseconds of the last refresh; starting at 0 makes the first check always pass,
     * since the current epoch time is far above 2500.
     */
    private long lastWalletRefresh = 0;

    /**
     * Handler for UI reactions on the Utility threads
     */
    private Handler uiExecutor;
    /**
     * Handler for background Utility execution
     */
    private Handler executor;

    private BiometricConfirmation biometrics;
    private ProgressHandler progressHandler;

    /**
     * Last parsed CLEAR balance, written by the balance callback and read by the seek bar; it
     * stays 0.0 until a balance loads.
     */
    private final AtomicReference<Double> clearBalance = new AtomicReference<Double>(0.0);

    /**
     * Root binding to UI components
     */
    private ActivityClearpayVisaBinding binding;

    /**
     * Called when the activity is first created.
     * @param savedInstanceState Instance state information to persist
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are added anew below, so none is restored from the saved state.
        super.onCreate(null);
        binding = ActivityClearpayVisaBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        ImageView backButton = findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        findViewById(R.id.backButtonLabel).setVisibility(View.VISIBLE);
        backButton.setOnClickListener((v) -> {
            finish();
        });
        // A caller that supplies no wallet name gets the default wallet.
        String walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);
        if (walletName == null) {
            walletName = Wallet.getDefaultWallet(this).getName();
        }
        // refreshActiveView does nothing while this is null, so neither the fragment refresh nor
        // the balance load runs for a wallet without a cached client.
        this.client = WalletCache.getCachedClient(walletName);

        // Set up task handling...
        this.progressHandler = new ProgressHandler(this, null, binding.progressBar);
        // Only the balance-load task is given a toast on completion here.
        this.progressHandler.setCompletedBehavior(ClearPayVisaActivity.LOAD_BALANCE_TASK, ProgressBehavior.toast);

        // Each fragment is added to the same container but hidden, so switching views later only
        // toggles visibility instead of adding or replacing fragments.
        for(BaseFragment fragment : this.fragments) {
            fragment.setErrorHandler(BaseApplication.getInstance());
            fragment.setProgressHandler(this.progressHandler);
            fm.beginTransaction().add(R.id.fragContainer, fragment, fragment.getUniqueTag())
                    .hide(fragment).commit();
        }

        this.biometrics = new BiometricConfirmation(this);

        wireUiEvents();

        // Set up our "thread pool" consisting of our current UI thread and a separate background handler thread ...
        this.uiExecutor = new Handler(this.getMainLooper());
        this.executor = new Handler();
    }

    /**
     * Waits 350 ms on the main looper and then, if at least 2500 ms have passed since the last
     * run, refreshes the shown fragment and reloads the balance; otherwise it only logs.
     */
    private void refreshActiveView() {
        if(this.client != null) {
            this.uiExecutor.postDelayed(() -> {
                // We only set up one wallet so if multiple requests to refresh come in only do it for the first one
                //  we get to asserting someone else isn't already working...
                synchronized (this.syncWalletSetup) {
                    // Only refresh if it has been a few seconds since the last time...
                    long timeInMS = Instant.now().toEpochMilli();
                    // Example: a refresh at t=10000 ms stores lastWalletRefresh=10000, so a second
                    // onResume at t=11500 is skipped (gap 1500), while one at t=13000 runs (gap
                    // 3000).
                    if((timeInMS - this.lastWalletRefresh) > WALLET_REFRESH_FREQUENCY) {
                        if(this.activeFragment != null) {
                            this.activeFragment.refresh();
                        } else {
                            // Reached when no fragment is shown yet; setActiveView then selects
                            // the stored view and shows its fragment.
                            this.setActiveView(this.activeView);
                        }
                        this.triggerBalanceLoad();
                        // The timestamp is taken after the refresh and balance load have been
                        // started, so the throttle window counts from the end of this run.
                        this.lastWalletRefresh = Instant.now().toEpochMilli();
                    } else {
                        Log.d(TAG, "Not refreshing wallet because insufficient time has elapsed.");
                    }
                }
            }, 350);
        }
    }

    /**
     * Shows the fragment for the given view, hides the previous one, refreshes the new one and
     * sets the toolbar title; choosing the view already shown only refreshes it. The confirm
     * button is always hidden first, and the fragment has to show it again through
     * enableConfirmButton.
     */
    private void setActiveView(ActiveView view) {
        Log.d(TAG, "Setting active view fragment to " + view);
        // hide confirm button in case it is currently visible since it might not exist on the new screen.
        this.binding.btnConfirm.setVisibility(View.GONE);
        // Determine which fragment should be active for the view
        BaseFragment fragment;
        int title = 0;
        // Same view with a fragment already showing: no fragment transaction is needed, only new
        // contents.
        if (view.equals(this.activeView) && this.activeFragment != null) {
            // if the current view is already active then just tell it to refresh...
            Log.d(TAG, "Current view is the active view; just refreshing contents.");
            this.activeFragment.refresh();
            return;
        }
        this.activeView = view;
        switch (this.activeView) {
            case transfer:
                fragment = this.visaTransferFragment;
                title = R.string.visaPayClearHeading;
                break;
            case history:
            default:
                // The history fragment's setup runs every time it becomes the active view, before
                // it is shown and refreshed.
                this.visaTransactionFragment.setup();
                fragment = this.visaTransactionFragment;
                title = R.string.visaTransferHistory;
                break;
        }
        if(this.activeFragment != null) {
            Log.d(TAG, "We already have an active fragment; hide it and show " + fragment);
            // Hiding and showing in one transaction keeps both fragments from being visible
            // together.
            fm.beginTransaction().hide(this.activeFragment).show(fragment).commit();
        } else {
            Log.d(TAG, String.format("No active view yet; setting %s as new fragment.", fragment));
            fm.beginTransaction().show(fragment).commit();
        }
        this.activeFragment = fragment;
        this.activeFragment.refresh();
        // Both switch branches set a title resource, so this is only skipped if a view ends up
        // without one.
        if(title > 0) {
            // Update UI screen's toolbar title
            int titleResId = title;
            this.runOnUiThread(() -> {
                this.binding.toolbarLayout.toolbarTitle.setText(titleResId);
                this.binding.toolbarLayout.toolbarTitle.setVisibility(View.VISIBLE);
            });
        }
    }

    private void wireUiEvents() {
        // A transfer is refused until a notification email is set; the dialog offers a shortcut to
        // the settings screen, and cancel just closes it.
        this.binding.btnConfirm.setOnClickListener((v) -> {
            // A notification email is required for a transfer so check it before allowing dialog
            if (ValueSettingsActivity.getNotificationEmail() == null
                    || ValueSettingsActivity.getNotificationEmail().isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle("Cannot Transfer Without Email")
                        .setMessage("To proceed do the following:\n\n1. Go to settings\n2. Enter a notification email\n3. Try to transfer again")
                        .setPositiveButton("Go To settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with go to settings button action
                                Intent mIntent = new Intent(getApplicationContext(), ValueSettingsActivity.class);
                                startActivity(mIntent);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                Log.d(TAG, "No notification email");
                return;
            }
            initiateTransferTransaction(v);
        });

        // Only progress changes matter; each change, by the user or in code, rewrites the amount
        // text from the balance.
        this.binding.amountSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: " + progress);
                updateAmountSeekbar(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        this.binding.txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text makes getSelectedAmount throw; the error is logged and
                // the fragment keeps its previous amount.
                try {
                    updateAmount();
                } catch(Exception e) {
                    Log.d(TAG, "The value currently entered in the text box is not a valid float.");
                }
            }
        });

        // The history label and its icon both open history; the pay label and its icon below both
        // open the transfer view.
        this.binding.vwHistory.setOnClickListener((v)-> {
            this.setActiveView(ActiveView.history);
        });

        this.binding.vwPayButton.setOnClickListener((v)-> {
            this.setActiveView(ActiveView.transfer);
        });

        this.binding.imgTransactions.setOnClickListener((v) -> {
            this.setActiveView(ActiveView.history);
        });

        this.binding.imgPayAsset.setOnClickListener((v) -> {
            this.setActiveView(ActiveView.transfer);
        });
    }

    private void updateAmountSeekbar(int progress) {
        // progress runs 0..100 as a share of the loaded CLEAR balance: progress 25 on a balance of
        // 80.00 gives 20.00. Until a balance has loaded clearBalance holds 0, so the amount is 0.
        double amount = (progress / 100.0) * clearBalance.get();
        Log.d(TAG, String.format("Selected transfer amount is %d part of %.2f = %.2f", progress, clearBalance.get(), amount));
        // Locale.ENGLISH makes the decimal separator a dot, which Float.parseFloat in
        // getSelectedAmount accepts; a comma written under another locale would fail to parse.
        this.binding.txtAmount.setText(String.format(Locale.ENGLISH, "%.2f", amount));
        updateAmount();
    }

    /**
     * Throws NumberFormatException when the text is not a number, for example when it is empty;
     * every caller in this class catches it.
     */
    public float getSelectedAmount() {
        return Float.parseFloat(this.binding.txtAmount.getText().toString());
    }

    private void updateAmount() {
        float amount = this.getSelectedAmount();
        // The history view ignores amount changes, so only the transfer fragment is told.
        if(this.activeView.equals(ActiveView.transfer)) {
            this.visaTransferFragment.onAmountChanged(amount);
        }
    }

    private void returnToMainActivity() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only checks that the amount parses; range checks against the balance are left to the
     * fragment's transaction.
     */
    private boolean validateInputs() {
        try {
            this.getSelectedAmount();
            return true;
        } catch(Exception e) {
            threadSafeToast(this,getString(R.string.visaInvalidAmount));
            return false;
        }
    }

    private void initiateTransferTransaction(View v) {
        if (this.validateInputs()) {
            Log.d(TAG, "Asking user for confirmation of transaction.");
            // Precondition: the active fragment implements ITransactionHandler, otherwise this
            // cast throws; confirm is reachable only after a fragment has shown the button.
            ITransactionHandler f = (ITransactionHandler)this.activeFragment;
            String confirmationMessage = f.getConfirmationMessage(this.client);
            // The first callback runs after a successful confirmation, the second when it is
            // refused or fails.
            this.biometrics.confirmTransactionViaBiometrics(
                    confirmationMessage,
                    () -> {
                        doTransactionAsync(f);
                    }, ()-> {
                        // Confirmation was not given; show the button again so the user can retry
                        progressHandler.onTaskFailure(f.getTaskName(), null);
                        this.binding.btnConfirm.setVisibility(View.VISIBLE);
                    });
            Log.d(TAG, "Issuing transfer request for %f CLEAR to Digital Wallet Visa card.");
        }
    }

    /**
     * Marks the task started and hides confirm to block a second submission, then runs the
     * fragment's transaction on the executor after 250 ms.
     */
    private void doTransactionAsync(ITransactionHandler f) {
        progressHandler.onTaskStarted(f.getTaskName(), f.getTaskDescription());
        this.binding.btnConfirm.setVisibility(View.GONE);
        executor.postDelayed(()-> {
            // The callback receives whether the transaction succeeded; success completes the task,
            // resets the client's account cache and leaves for the dashboard, and failure reports
            // the fragment's error message.
            f.doTransaction((b)-> {
                if(b)
                {
                    progressHandler.onTaskCompleted(f.getTaskName());
                    this.client.resetAccountCache();
                    returnToMainActivity();
                } else {
                    progressHandler.onTaskFailure(f.getTaskName(), f.getTaskFailureError());
                }
                return null;
            });
        }, 250);
    }

    /**
     * Starts the balance-load task, then after 250 ms asks the client for balances; every path
     * through the callback completes the task, so the progress indicator always ends.
     */
    private void triggerBalanceLoad() {
        progressHandler.onTaskStarted(LOAD_BALANCE_TASK, getString(R.string.visaLoadingTaskDescription));
        this.uiExecutor.postDelayed(()-> {
            this.client.getBalancesAutoRefresh((balances) -> {
                if(balances == null) {
                    Log.d(TAG, "No balances returned from wallet; not binding anything.");
                    // The balance callback may run off the main thread, so label updates are
                    // posted to it and check for a binding cleared by onDestroy.
                    runOnUiThread(() -> {
                        if (this.binding != null) this.binding.lblCurrentBalance.setText(R.string.visaClearBalanceUnknown);
                    });
                    progressHandler.onTaskCompleted(LOAD_BALANCE_TASK);
                    return null;
                }
                List<AccountResponse.Balance> clearBalances = AssetList.filterClearBalances(balances);
                runOnUiThread(() -> {
                    if (this.binding == null) return;
                    if(clearBalances.size() > 0) {
                        // Only the first CLEAR balance is used; for example a balance string of
                        // "80.5000000" becomes 80.5 and the label "80.50 CLEAR".
                        this.clearBalance.set(Double.parseDouble(clearBalances.get(0).getBalance()));
                        String balance = String.format(Locale.getDefault(), "%.2f CLEAR", clearBalance.get());
                        this.binding.lblCurrentBalance.setText(balance);
                    } else {
                        this.binding.lblCurrentBalance.setText(R.string.visaClearBalanceUnknown);
                    }
                });
                progressHandler.onTaskCompleted(LOAD_BALANCE_TASK);
                return null;
            });
        }, 250);
    }

    /**
     * Builds the Intent that opens this screen for the named wallet; a null name makes onCreate
     * use the default wallet.
     */
    public static Intent getTransitionIntent(Activity caller, String walletName){
        Intent intent = new Intent(caller, ClearPayVisaActivity.class);
        intent.putExtra(WALLET_NAME_EXTRA, walletName);
        return intent;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Only the first resume chooses the transfer view; later resumes keep whichever view the
        // user left open.
        if (this.activeView == null) {
            this.setActiveView(ActiveView.transfer);
        }
        // On the first resume this runs a second fragment refresh 350 ms later together with the
        // first balance load.
        this.refreshActiveView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending delayed UI callbacks are dropped so none of them finds binding null.
        this.uiExecutor.removeCallbacksAndMessages(null);
        this.binding = null;
    }

    @Override
    public void enableConfirmButton() {
        // Posted to the UI thread so fragments can call it from any thread.
        this.runOnUiThread(() -> this.binding.btnConfirm.setVisibility(View.VISIBLE));
    }

    @Override
    public void disableConfirmButton() {
        // INVISIBLE hides the button but, unlike the GONE used elsewhere, keeps its space in the
        // layout.
        this.runOnUiThread(() -> this.binding.btnConfirm.setVisibility(View.INVISIBLE));
    }

    /**
     * Enum to track which view (transfer screen or history) is active if we change between them.
     */
    enum ActiveView {
        /**
         * Transfer from/to assets.
         */
        transfer,

        /**
         * View transaction history for new Visa card.
         */
        history
    }
}
