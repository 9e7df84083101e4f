/*
 * Runs an update gate for an activity that is shown before the rest of the app. On resume it can
 * first require an internet-capable network, then ask for the required runtime permissions, then
 * bind an update client and ask for the latest version. It only asks when the stored check time is
 * older than the interval or an update is forced. Results come back through the IUpdateHandler
 * callbacks, which update a status label and progress bar and then start an install, send the user
 * to a marketplace app or a web page, or run the segue Runnable to move on. updateLatch tracks
 * whether a result has arrived, and a static flag under a lock stops overlapping resume checks.
 * Hosts must set the segue, UI views and options before onResume runs.
 */
package com.dranoren.updates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dranoren.dlt.KeyClientApplication;
import com.dranoren.dlt.SharedPrefs;
import com.dranoren.dstorage.R;
import com.google.android.material.snackbar.Snackbar;

import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings({"WeakerAccess", "unused"})
public class InAppUpdateActivity extends AppCompatActivity implements IUpdateHandler {

    // Package of the marketplace app: if it is installed, the marketplace prompt is used instead
    // of the web prompt, and its details activity is opened by explicit class name.
    public static final String CLEAR_APPS_PACKAGE_NAME = "com.dranoren.marketplace";
    // Extra key carrying the package whose details the marketplace activity should show.
    public static final String INTENT_PACKAGE_NAME = "INTENT_PACKAGE_NAME";
    public static final String STRING_REPO = "STRING_REPO";

    // Boolean extra that onCreate reads; when it is true the stored check time is removed before
    // any check runs.
    public static final String RESET_UPDATE_INTERVAL_EXTRA = "resetUpdateInterval";

    // Static, so it is shared by every instance of this activity. It is only changed under
    // syncBusy: onResume sets it, and onStop, setResumeBusy and onRequestPermissionsResult clear
    // it.
    private static boolean resumeBusy = false;
    private static final Object syncBusy = new Object();

    private final String TAG = "InAppUpdater";

    // Request code 0x88 (136) that onRequestPermissionsResult matches to know the result is ours.
    private static final int REQUEST_REQUIRED_PERMISSIONS = 0x88;

    private InAppUpdateClient updateClient;
    // triggerInAppUpdate stores a wrapper here that saves the check time and then calls the
    // caller's callback. The handler methods and snackbars call it with true, false or null to
    // move on.
    private Function<Boolean, Void> updateCallback;
    // Last result passed to onUpdateCheck, which onInstallFailed later uses to build its prompt.
    private UpdateInfo info;
    // Runs to move on to the next activity once the update check is done.
    private Runnable updateSegue;
    // A new latch with count 1 is made for each real check and is counted down by onUpdateCheck or
    // by runUpdateCheck's callback. It stays null until a check has started.
    private CountDownLatch updateLatch = null;
    // Set by onCreate after a restart that follows an install, which makes checkInAppUpdate skip
    // the check and show the completion message instead.
    private boolean updateCompleted = false;

    private boolean forceUpdate = false;
    private boolean isBetaEnrolled = false;
    // onUpdateCheck treats availability 4 or 0 as forced when the reported importance is at least
    // this value. With the default 100, importance 100 forces and 99 does not.
    private int forceUpdateImportance = 100;

    private String[] requiredPermissions;
    private TextView statusLabel;
    private ProgressBar progressBar;

    // Measured in seconds, 86,400 by default, because runUpdateCheck passes it with
    // TimeUnit.SECONDS.
    private long updateCheckInterval = TimeUnit.DAYS.toSeconds(1);

    private boolean appRequiresInternet = false;
    // Set when onResume finds no network. While it is true, the busy block in onResume returns at
    // once, even after a network has appeared.
    private boolean noInternetHold = false;
    // Counted down on the first onAvailable only. After that, await returns at once even if onLost
    // has since cleared capableNetwork.
    private final CountDownLatch networkAvailableLatch = new CountDownLatch(1);

    // Set by onAvailable and onLinkPropertiesChanged, and cleared by onLost only when the lost
    // network is the one stored here.
    private Network capableNetwork;
    private ConnectivityManager.NetworkCallback networkCallback;

    // Set when the user is sent to the web or the marketplace, so the next onResume moves on with
    // true unless the update is forced.
    private boolean updateViaWebOrMarketplace = false;

    public void setRequiredPermissions(String[] permissions) {
        requiredPermissions = permissions;
    }

    public void setBetaEnrolled(boolean enrolled) {
        isBetaEnrolled = enrolled;
    }

    public void setUpdateSegue(Runnable segue) {
        this.updateSegue = segue;
    }

    public void setUpdateCheckInterval(long checkInterval) {
        this.updateCheckInterval = checkInterval;
    }

    public void setUpdateUiElements(ProgressBar progressBar, TextView statusLabel) {
        this.progressBar = progressBar;
        this.statusLabel = statusLabel;
    }

    public boolean isNoInternetHold() {
        return noInternetHold;
    }

    public void setAppRequiresInternet(boolean appRequiresInternet) {
        this.appRequiresInternet = appRequiresInternet;

        // Registers only while no network is known, so the monitor is already running when
        // onResume calls hasCapableNetwork.
        if (this.appRequiresInternet && capableNetwork == null) registerNetworkMonitor();
    }

    // Makes a new client for each check and keeps it so resumeUpdate, startUpdate, restartApp and
    // onDestroy can reach it. The beta channel is used only when the user is enrolled and the
    // client reports beta support. Creation is asynchronous, and its result goes to
    // clientCreatorCallback.
    private void doUpdateCheck() {
        InAppUpdateClient client = new InAppUpdateClient(getApplicationContext(), this, 2500, isBetaEnrolled);
        this.updateClient = client;

        if (isBetaEnrolled && client.supportsBetaUpdates()) {
            updateClient.createBeta(getApplicationContext(), this::clientCreatorCallback);
        } else {
            updateClient.create(getApplicationContext(), this::clientCreatorCallback);
        }
    }

    // A bound client is asked for the latest version, and the answer arrives in onUpdateCheck. A
    // null client means binding failed.
    private Void clientCreatorCallback(InAppUpdateClient client) {
        if (client != null) client.getLatestVersion();
        // If the client can't be bound, just assume that there's no update available.
        else updateCallback.apply(false);
        return null;
    }

    // Builds an intent for the given activity that resets the update interval so updates are checked again.
    public static Intent getCheckForUpdatesIntent(Activity origin, Class<?> clazz) {
        // The extra only has an effect if clazz runs this class's onCreate, which reads it and
        // clears the stored check time.
        Intent checkUpdate = new Intent(origin, clazz);

        checkUpdate.putExtra(RESET_UPDATE_INTERVAL_EXTRA, true);
        return checkUpdate;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we get an install completed extra, we can set the flag.
        // This prevents us from needing to add the logic to compare versions for first run.
        String clearRestartReason = getIntent().getStringExtra("dranorenRestartReason");
        // Only the exact reason "installCompleted" counts. A missing or different reason leaves
        // the normal check in place.
        if (clearRestartReason != null && clearRestartReason.equals("installCompleted")) {
            this.updateCompleted = true;
        }

        if (getIntent().getBooleanExtra(RESET_UPDATE_INTERVAL_EXTRA, false)) {
            Log.i(TAG, "Got explicit interval reset extra; checking for updates.");
            resetUpdateInterval(this);
        }
    }

    // Runs its gates in order: network, return from web or marketplace, a check already started,
    // then the busy flag and permissions. Each gate can return early.
    @Override protected void onResume() {
        super.onResume();

        // If we require the internet and don't have it, just stop everything.
        if (appRequiresInternet && !hasCapableNetwork()) {
            Log.d(TAG, "No internet detected. Showing snackbar message.");
            popupSnackbarForNoNetwork();
            // Later resumes of this instance stop at the busy block below, even if the network
            // check then passes.
            noInternetHold = true;
            return;
        }

        // If update is in progress, we should segue forward for resume, and only once.
        if (updateViaWebOrMarketplace && !forceUpdate) {
            // At this point updateCallback is the wrapper from a check whose result led to the web
            // or marketplace, so true moves on and saves the check time.
            updateCallback.apply(true);
            return;
        }

        Log.d(TAG, "Resuming activity and checking for updates in progress.");

        // If we have an update already in progress, wait for this check to happen before continuing.
        if (updateLatch != null) {
            Log.d(TAG, "Update latch is not null; an update check has started before...");
            // Without a client there is nothing to wait for.
            if (updateClient == null) {
                Log.d(TAG, "Update client doesn't exist; exiting resume in updater.");
                return;
            }

            try {
                Log.d(TAG, "Waiting for update latch to complete.");
                // Blocks the calling thread for up to two seconds. If the wait times out, the
                // count stays at 1 and control falls through to the busy block.
                updateLatch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted thread waiting for existing update info call to finish.");
                return;
            }
            // Once that has happened, move forward with checking if an update is in progress.
            if (updateLatch.getCount() == 0) {
                Log.d(TAG, "Progressing to check server for in-app update.");

                // Uses the one-argument overload, so this check uses the 10-day interval instead
                // of updateCheckInterval, and the stored wrapper is wrapped again.
                checkInAppUpdate(this.updateCallback);
                return;
            }
        }


        // The lock makes the test and the set of the static flag one step for all instances.
        synchronized (syncBusy) {
            Log.d(TAG, String.format("Update check resume busy? %b; no internet hold? %b", resumeBusy, noInternetHold));
            if (resumeBusy || noInternetHold) return;

            resumeBusy = true;

            if (requiredPermissions != null && requiredPermissions.length > 0) {
                // A single denied permission is enough to take the request path.
                if (Stream.of(requiredPermissions).anyMatch(perm -> checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_DENIED)) {
                    // When any permission needs a rationale, no request is made and the segue runs
                    // at once, without an update check.
                    if (Stream.of(requiredPermissions).anyMatch(this::shouldShowRequestPermissionRationale)) {
                        Log.d(TAG, "Need to show rationale...");
                        updateSegue.run();
                    } else if (KeyClientApplication.getInstance().isClearLifeInstalled()) {
                        // The answer arrives in onRequestPermissionsResult, which clears the busy
                        // flag before acting on it.
                        requestPermissions(requiredPermissions, REQUEST_REQUIRED_PERMISSIONS);
                    } else {
                        Log.w(TAG, "ClearLIFE is not installed on the phone. No sense in continuing.");
                        updateSegue.run();
                    }
                }
                // otherwise, if permissions were already granted, go ahead and check file version...
                else runUpdateCheck();
            } else {
                // if no permissions are needed, go ahead and check file version...
                runUpdateCheck();
            }
        }
    }

    // Lets the host set or clear the shared flag under the same lock that onResume uses.
    public void setResumeBusy(boolean busy) {
        // Have a sync block here for checking if we need to set this to be inactive.
        synchronized (syncBusy) {
            resumeBusy = busy;
        }
    }

    // For any result (true, false or null), the callback counts down the latch and runs the segue.
    private void runUpdateCheck() {
        checkInAppUpdate(unused -> {
            Log.d(TAG, "In-app update callback; segue into next activity.");
            if (updateLatch != null) updateLatch.countDown();
            updateSegue.run();
            return null;
        }, updateCheckInterval, TimeUnit.SECONDS);

        // Fallback that moves on if the check has not moved on within 15 seconds. The latch count
        // of 1 means neither onUpdateCheck nor the callback has fired.
        new Handler(getMainLooper()).postDelayed(() -> {
            // When the interval has not elapsed, no latch is made, so a null latch here means
            // nothing happens. A count of 0 means a result already moved things on.
            if (updateLatch != null && updateLatch.getCount() == 1) {
                Log.d(TAG, "No response after 15 seconds; segue anyway.");
                updateSegue.run();
            }
        }, 15000);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantedResults) {
        synchronized (syncBusy) {
            // Cleared first so that later resumes can start the gate again, whatever the result.
            resumeBusy = false;
        }

        if (requestCode == REQUEST_REQUIRED_PERMISSIONS) {
            Log.d(TAG, String.format("Permission request result for %s is %s.", String.join(", ", permissions), Stream.of(grantedResults).map(Object::toString).collect(Collectors.joining(",", "[", "]"))));
            // if permission was granted, we can check for a new file version...
            if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                runUpdateCheck();
            }
            // otherwise, continue into next activity without performing check...
            else {
                // On denial, a toast is shown and the segue runs without an update check.
                Toast.makeText(getApplicationContext(), "No permission to access derived keys.", Toast.LENGTH_LONG).show();
                updateSegue.run();
            }
        }
    }

    // Asks the system for any network with the internet capability. The callback stays registered
    // until onDestroy unregisters it.
    private void registerNetworkMonitor() {
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkRequest requestInternet = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                // onLost can arrive while capableNetwork is null if onAvailable has not fired;
                // the lost network then does not match and is ignored.
                @Override public void onLost(@NonNull Network network) {
                    super.onLost(network);

                    if (network.equals(capableNetwork)) {
                        capableNetwork = null;
                    }
                }

                @Override public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);

                    // Releases any hasCapableNetwork wait. Only the first call changes the count.
                    networkAvailableLatch.countDown();
                    capableNetwork = network;
                }

                @Override public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);

                    // Update any capable data whenever this is adjusted.
                    capableNetwork = network;
                }
            };
            manager.requestNetwork(requestInternet, networkCallback);
        }
    }

    // Waits up to one second only when no network is known, then reports whether one is stored.
    // Once the latch is open, a lost network returns false without waiting.
    public boolean hasCapableNetwork() {
        if (capableNetwork == null) {
            try {
                Log.d(TAG, "Waiting for a ready network...");
                networkAvailableLatch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(TAG, "Network ready latch interrupted while waiting.");
            }
        }

        return capableNetwork != null;
    }

    public void setForceUpdateImportance(int importance) {
        this.forceUpdateImportance = importance;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /*
    Getter for the update info. Also used as a boolean value to make sure people check for an update
    before trying to reference update info.
     */
    public UpdateInfo getUpdateInfo() {
        return info;
    }

    // Used for availability 3: asks the bound client to go on installing the reported version
    // code.
    private void resumeUpdate(UpdateInfo info) {
        Log.d(TAG, "Starting update flow for resumed update.");
        updateClient.startInAppUpdate(info.getVersionCode());
    }

    private void startUpdate(UpdateInfo info) {
        Log.d(TAG, "Found update; starting flow.");
        // Devices that pass either Utils check install through the bound client. Others get a
        // snackbar that opens the marketplace app if it is installed, or a web page if not.
        if (Utils.isClearDevice() || Utils.isHawaiianPhone()) {
            updateClient.startInAppUpdate(info.getVersionCode());
        } else {
            if (KeyClientApplication.getInstance().isPackageInstalled(CLEAR_APPS_PACKAGE_NAME)) {
                popupSnackbarForUpdateOnMarketplace(info);
            } else {
                popupSnackbarForUpdateOnWeb(info);
            }
        }
    }

    // The key joins the package name to a fixed suffix, so each app keeps its own check time. For
    // example, package "a.b" gives "a.b/updates/checked".
    private static String packageUpdatePrefsKey(Context appContext) {
        return String.format("%s/updates/checked", appContext.getPackageName());
    }

    // Removes the stored check time, so the next hasIntervalElapsed compares against whatever
    // getLong returns for a missing key.
    public static void resetUpdateInterval(Context context) {
        SharedPrefs prefs = SharedPrefs.getInstance(context);
        // remove the package update prefs key
        prefs.rmValue(packageUpdatePrefsKey(context));
    }

    public boolean hasIntervalElapsed(long interval, TimeUnit unit) {
        Log.d(TAG, "Checking if update interval has elapsed");

        Context appContext = getApplicationContext();

        SharedPrefs prefs = SharedPrefs.getInstance(appContext);
        String packageSharedPrefId = packageUpdatePrefsKey(appContext);

        // Example: with a one-day interval (86,400,000 ms), a last check at 1,000,000 and now at
        // 87,500,000, the difference is 86,500,000, which is greater, so this returns true. An
        // exact difference of 86,400,000 returns false.
        long lastUpdateCheck = prefs.getLong(packageSharedPrefId);
        long todayInMs = Instant.now().toEpochMilli();
        long intervalInMs = unit.toMillis(interval);

        Log.d(TAG, String.format("Last checked for updates at %d; now is %d; frequency is %d", lastUpdateCheck, todayInMs, intervalInMs));

        // if the interval is reset or has elapsed, do the check!
        return (todayInMs - lastUpdateCheck) > intervalInMs;
    }

    // Uses a default interval of 10 days.
    public void checkInAppUpdate(Function<Boolean, Void> callback) {
        checkInAppUpdate(callback, 10, TimeUnit.DAYS);
    }

    // After a completed install, shows the completion message. Otherwise it schedules
    // triggerInAppUpdate 150 ms later on a Handler bound to the calling thread's looper.
    public void checkInAppUpdate(Function<Boolean, Void> callback, long checkInterval, TimeUnit unit) {
        // Treat an update that completed this resume cycle as its own special case.
        // Use a magic argument to represent that this is the "latest" version (not knowable..., but ignored by segue Runnable anyway).
        if (this.updateCompleted) {
            // The raw callback is stored, not the time-saving wrapper, so no check time is
            // written. The completion snackbar's OK calls it with false.
            updateCallback = callback;
            onInstallCompleted("latest");
            return;
        }

        // Wait 150 ms before triggering the check.
        new android.os.Handler().postDelayed(() -> triggerInAppUpdate(callback, checkInterval, unit), 150);
    }

    private void triggerInAppUpdate(Function<Boolean, Void> callback, long checkInterval, TimeUnit unit) {
        // Uses the views directly, so setUpdateUiElements must have been called before any check.
        statusLabel.setText(R.string.updatesChecking);
        statusLabel.setVisibility(View.VISIBLE);

        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // If there is a forced update to be done or the interval has elapsed, proceed.
        if (!this.forceUpdate && !hasIntervalElapsed(checkInterval, unit)) {
            Log.d(TAG, "Interval for update checks has not yet elapsed.");

            // On the skip path, the label is posted, the caller gets null, no latch is made and
            // the stored time is left as it is.
            new Handler(getMainLooper()).post(() -> {
                statusLabel.setText(getString(R.string.updatesNotElapsed));
                progressBar.setVisibility(View.INVISIBLE);
            });

            // Exit out if interval hasn't been reached yet.
            callback.apply(null);
            return;
        }
        Log.d(TAG, "Checking for in-app updates; interval has elapsed.");

        // Store the check time whenever the update callback fires.
        updateCallback = critical -> {
            Log.d(TAG, "Update callback fired; storing update check time.");

            // The time is written only when a result reaches this wrapper. A check that never
            // reports back leaves the interval elapsed for the next resume.
            SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            long todayInMs = Instant.now().toEpochMilli();
            prefs.saveLong(packageUpdatePrefsKey(getApplicationContext()), todayInMs);

            callback.apply(critical);

            return null;
        };

        // The latch is made before the client exists, so onResume and the 15-second fallback see a
        // check as pending from this point.
        updateLatch = new CountDownLatch(1);

        // Wait 150 ms before running the update check.
        new android.os.Handler().postDelayed(this::doUpdateCheck, 150);
    }

    // Does nothing without a client. Otherwise it asks the client to restart, then finishAffinity
    // closes this task's activities. The View parameter lets it serve as a click listener.
    private void restartApp(View unused) {
        Log.d(TAG, "Triggering restart app for update.");

        if (updateClient != null) {
            updateClient.restartApp(1);
            finishAffinity();
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void updateOnWeb(UpdateInfo info) {
        Log.d(TAG, "Triggering update on web for update.");

        // With this flag set, returning from the browser reaches the early exit in onResume.
        updateViaWebOrMarketplace = true;

        // Launch a web browser with a link to the download page.
        Intent web = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(String.format("https://downloads.example/app/download/%s", info.getPackageName())));
        startActivity(web);
    }

    // Opens the app's details page in ClearAPPS.
    private void updateOnMarketplace(UpdateInfo info) {
        Log.d(TAG, "Triggering update on marketplace for update.");

        updateViaWebOrMarketplace = true;

        // Opens the marketplace details activity by explicit class name and passes the package to
        // show plus a repository label.
        Intent marketplace = new Intent().setAction(Intent.ACTION_VIEW)
                .setClassName(CLEAR_APPS_PACKAGE_NAME, String.format("%s.ui.details.DetailsActivity", CLEAR_APPS_PACKAGE_NAME))
                .putExtra(INTENT_PACKAGE_NAME, info.getPackageName())
                .putExtra(STRING_REPO, "ClearAPPS");
        startActivity(marketplace);
    }

    private void popupSnackbarForRestartApp() {
        // Without a forced update, OK moves on with true. With one, OK restarts the app.
        String msg = forceUpdate ? getString(R.string.forcedUpdateFailed) : getString(R.string.unforcedUpdateFailed);
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
        if (!forceUpdate) snackbar.setAction("OK", unused -> updateCallback.apply(true));
        else snackbar.setAction("OK", this::restartApp);
        snackbar.setActionTextColor(getColor(com.dranoren.dlt.R.color.colorPrimary));
        snackbar.show();
    }

    // Counts down the latch first, so waiters in onResume and the fallback in runUpdateCheck see
    // that a result has arrived.
    @Override public void onUpdateCheck(UpdateInfo status) {
        Log.i(TAG, String.format("Received update info: %d with availability %d", status.getVersionCode(), status.getAvailability()));

        updateLatch.countDown();

        String labelText;
        boolean popForce = false;

        // Code 2 starts an install and 3 resumes one; neither moves on here. Code 1 moves on with
        // false. Codes 4 and 0 move on with false unless they are forced, in which case a forced
        // snackbar is posted instead. Other codes only set the label.
        switch (status.getAvailability()) {
            case 2:
                Log.d(TAG, "A new update is available; starting update.");

                labelText = getString(R.string.updatesFound);

                startUpdate(status);
                break;
            case 3:
                Log.d(TAG, "An update is in progress; resuming update.");

                labelText = getString(R.string.updatesInstalling);

                resumeUpdate(status);
                break;
            case 4:
                labelText = getString(R.string.updatesNoNetwork);

                popForce = true;

                setProgressBarInvisible();

                // Example: with forceUpdateImportance at 100, importance 100 sets the force and
                // keeps the snackbar, while importance 40 moves on with false and clears popForce.
                if (forceUpdate || status.getImportance() >= forceUpdateImportance) setForceUpdate(true);
                // If it's not a forced update, we can just keep moving.
                else {
                    updateCallback.apply(false);
                    popForce = false;
                }

                break;
            case 1:
                Log.d(TAG, "No critical updates were found; running callback.");
                labelText = getString(R.string.updatesNoUpdateAvailable);

                setProgressBarInvisible();

                updateCallback.apply(false);
                break;
            case 0:
                labelText = getString(R.string.updatesStatusUnknown);

                setProgressBarInvisible();

                popForce = true;
                if (forceUpdate || status.getImportance() >= forceUpdateImportance) setForceUpdate(true);
                else {
                    updateCallback.apply(false);
                    popForce = false;
                }
                break;
            default:
                labelText = "Unknown status";
        }

        // Stored after the switch so that onInstallFailed prompts about this same update.
        this.info = status;

        // Copies that are effectively final, so the posted lambda can capture them.
        boolean scopedPopForce = popForce;
        String scopedLabelText = labelText;
        new Handler(getMainLooper()).post(() -> {
            statusLabel.setText(scopedLabelText);
            if (scopedPopForce) popupSnackbarForUpdateForce();
        });
    }

    private void setProgressBarInvisible() {
        new Handler(getMainLooper()).post(() -> progressBar.setVisibility(View.INVISIBLE));
    }

    @Override public void onDownloadProgress(float progress) {
        new Handler(getMainLooper()).post(() -> {
            // Example: progress 0.456 formats the label with 45.6, and the bar is set to
            // ceil(45.6) = 46.
            statusLabel.setText(String.format(getString(R.string.updatesDownloading), progress * 100));
            progressBar.setProgress((int) Math.ceil(progress * 100));
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.VISIBLE);
        });
    }

    @Override public void onInstallStarted() {
        new Handler(getMainLooper()).post(() -> {
            // Switches back to an indeterminate bar at zero while the install runs, because no
            // percentage is reported here.
            statusLabel.setText(R.string.updatesInstalling);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        });
    }

    private void popupSnackbarForUpdateOnWeb(UpdateInfo status) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.updateOnWebSnackbar), Snackbar.LENGTH_INDEFINITE);
        // "Install Now" opens a browser at the download page for the reported package.
        snackbar.setAction("Install Now", unused -> updateOnWeb(status));
        snackbar.setActionTextColor(getColor(R.color.colorPrimary));
        snackbar.show();
    }

    private void popupSnackbarForUpdateOnMarketplace(UpdateInfo status) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.updateOnMarketplaceSnackbar), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("OK", unused -> updateOnMarketplace(status));
        snackbar.setActionTextColor(getColor(R.color.colorPrimary));
        snackbar.show();
    }

    private void popupSnackbarForUpdateForce() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.updateForceSnackbar), Snackbar.LENGTH_INDEFINITE);
        // The only action restarts the app, so a forced update cannot move on from this prompt.
        snackbar.setAction("OK", this::restartApp);
        snackbar.setActionTextColor(getColor(com.dranoren.dlt.R.color.colorPrimary));
        snackbar.show();
    }

    private void popupSnackbarForNoNetwork() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.noInternetMessage), Snackbar.LENGTH_INDEFINITE);
        // OK closes all activities of the task, because the app was marked as needing internet.
        snackbar.setAction("OK", unused -> finishAffinity());
        snackbar.setActionTextColor(getColor(com.dranoren.dlt.R.color.colorPrimary));
        snackbar.show();
    }

    private void popupSnackbarForUpdateComplete() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.updateCompletedSnackbar), Snackbar.LENGTH_INDEFINITE);
        // OK moves on with false, so no update is treated as pending.
        snackbar.setAction("OK", unused -> updateCallback.apply(false));
        snackbar.setActionTextColor(getColor(com.dranoren.dlt.R.color.colorPrimary));
        snackbar.show();
    }

    // Called by the client after an install, or by checkInAppUpdate with "latest" after a restart.
    // Only the snackbar's OK moves on.
    @Override public void onInstallCompleted(String versionName) {
        Log.i(TAG, "Finished install update; app is now at version " + versionName);

        new Handler(getMainLooper()).post(() -> {
            statusLabel.setText(R.string.updatesCompleted);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(100);
        });

        popupSnackbarForUpdateComplete();
    }

    @Override public void onInstallFailed(String message) {
        Log.e(TAG, "Failed getting update status from ClearLIFE: " + message);

        new Handler(getMainLooper()).post(() -> {
            statusLabel.setText(R.string.updatesFailed);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.VISIBLE);
        });

        // Devices that pass either Utils check offer a restart. Others are offered the marketplace
        // or the web for the update stored in info.
        if (Utils.isClearDevice() || Utils.isHawaiianPhone()) {
            popupSnackbarForRestartApp();
        } else {
            if (KeyClientApplication.getInstance().isPackageInstalled(CLEAR_APPS_PACKAGE_NAME)) {
                popupSnackbarForUpdateOnMarketplace(info);
            } else {
                popupSnackbarForUpdateOnWeb(info);
            }
        }
    }

    @Override public void onRemoteError(RemoteException e) {
        Log.e(TAG, "Remote error querying update status with ClearLIFE: " + e.getMessage());

        // An unforced update moves on with null. A forced one shows only the restart prompt.
        if (!forceUpdate) updateCallback.apply(null);
            // If forced, offer to restart the app.
        else popupSnackbarForUpdateForce();
    }

    @Override protected void onStop() {
        super.onStop();

        // Clears the shared flag so the gate can run again on the next resume.
        setResumeBusy(false);
    }

    // Releases the client and the network callback. Setting the callback to null stops a second
    // call from unregistering it again.
    @Override protected void onDestroy() {
        super.onDestroy();

        if (updateClient != null) {
            updateClient.destroy();
        }

        if (networkCallback != null) {
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) manager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}
