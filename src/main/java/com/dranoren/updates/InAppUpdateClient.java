package com.dranoren.updates;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dranoren.dlt.CryptoKeysService;

import java.util.function.Function;

/**
 * Access the ClearLIFE updater service installed and maintained by ClearLIFE.
 * This is done by binding to ClearLIFE services.
 */
@SuppressWarnings({"unused"})
public class InAppUpdateClient {
    private static final String TAG = "InAppUpdateClient";

    private static final String CLEARLIFE_PACKAGE_NAME = "com.dranoren.clearlife";
    private static final String HAWAIIANLIFE_FULL_PACKAGE_NAME = "com.dranoren.hawaiianlife.full";
    private static final String DIGITALLIFE_PACKAGE_NAME = "com.dranoren.digitallife";

    // Lowest ClearLIFE version that supports beta updates.
    private static final int CLEARLIFE_BETA_UPDATES_VERSION = 312;

    private final int timeout;
    private final boolean isBetaEnrolled;
    private IAppUpdates updateService;
    private ServiceConnection updatesConnection;
    private ServiceConnection betaUpdatesConnection;
    private final Context appContext;
    private final IUpdateHandler handler;

    private Boolean supportsBetaUpdatesCheck = null;

    private IBetaAppUpdates betaUpdateService;

    /**
     * App Update Callback
     */
    private final IAppUpdateCallback mCallback = new IAppUpdateCallback.Stub() {
        @Override
        public void onLatestVersion(String packageName, UpdateInfo ui) {
            assertPackageNameMatch(packageName);
            handler.onUpdateCheck(ui);
        }

        @Override
        public void onDownloadProgress(String packageName, float progress) {
            assertPackageNameMatch(packageName);
            handler.onDownloadProgress(progress);
        }

        @Override
        public void onInstallStarted(String packageName) {
            assertPackageNameMatch(packageName);
            handler.onInstallStarted();
        }

        @Override
        public void onInstallCompleted(String packageName, String message) {
            assertPackageNameMatch(packageName);
            handler.onInstallCompleted(message);
        }

        @Override
        public void onInstallFailed(String packageName,String error) {
            assertPackageNameMatch(packageName);
            handler.onInstallFailed(error);
        }
    };

    private void assertPackageNameMatch(String packageName) {
    }

    public InAppUpdateClient(Context appContext, IUpdateHandler handler, int timeout) {
        this(appContext, handler, timeout, false);
    }

    // The timeout is in milliseconds and is used as the postDelayed delay. isBetaEnrolled selects
    // beta routing only when supportsBetaUpdates() is also true.
    public InAppUpdateClient(Context appContext, IUpdateHandler handler, int timeout, boolean isBetaEnrolled) {
        this.appContext = appContext;
        this.handler = handler;
        this.timeout = timeout;
        this.isBetaEnrolled = isBetaEnrolled;
    }

    /**
     * Start the system downloading the given version of the calling app.
     * @param versionCode version code
     */
    public void startInAppUpdate(long versionCode) {
        try {
            // Beta routing needs both enrollment and a host that supports it. Otherwise the main
            // service is used. Whichever proxy is chosen must already be bound through
            // createBeta() or create(); a proxy that is not bound, or was lost to a disconnect,
            // reaches the handler as a dead service.
            if (this.isBetaEnrolled && this.supportsBetaUpdates() ? betaUpdateService == null : updateService == null)
                throw new DeadObjectException();
            if (this.isBetaEnrolled && this.supportsBetaUpdates())
                betaUpdateService.startAppUpdate(appContext.getPackageName(), versionCode);
            else
                updateService.startAppUpdate(appContext.getPackageName(), versionCode);
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling update service method.", e);
            handler.onRemoteError(e);
        }
    }

    /**
     * Request app restart via updater service.
     * @param seconds seconds after which the app will restart
     */
    public void restartApp(int seconds) {
        try {
            // Uses the same routing rule as startInAppUpdate, so the restart goes to the service
            // that started the update.
            if (this.isBetaEnrolled && this.supportsBetaUpdates() ? betaUpdateService == null : updateService == null)
                throw new DeadObjectException();
            if (this.isBetaEnrolled && this.supportsBetaUpdates())
                betaUpdateService.restartApp(appContext.getPackageName(), seconds);
            else
                updateService.restartApp(appContext.getPackageName(), seconds);
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling app restart method.", e);
            handler.onRemoteError(e);
        }
    }

    /**
     * Check if the current installation of ClearLIFE supports enrolling in
     * beta updates.
     * @return true if this installation supports beta updates
     */
    public boolean supportsBetaUpdates() {
        // The result is computed once per client and cached. A ClearLIFE upgrade made while this
        // client lives is not seen, and a lookup failure (version 0) stays cached as false.
        if (this.supportsBetaUpdatesCheck == null)
            this.supportsBetaUpdatesCheck = latestClearLifeVersion() >= CLEARLIFE_BETA_UPDATES_VERSION;

        return this.supportsBetaUpdatesCheck;
    }

    public int latestClearLifeVersion() {
        PackageInfo lifePackageInfo;
        try {
            // Which package is queried depends on the device type: ClearLIFE on Clear devices, the
            // full HawaiianLIFE package on Hawaiian phones, and otherwise whatever
            // CryptoKeysService reports. This differs from create(), which binds DigitalLIFE
            // directly in the last case.
            lifePackageInfo =
                    (Utils.isClearDevice()) ?
                            appContext.getPackageManager().getPackageInfo(CLEARLIFE_PACKAGE_NAME, PackageManager.GET_META_DATA) :
                       (Utils.isHawaiianPhone()) ?
                            appContext.getPackageManager().getPackageInfo(HAWAIIANLIFE_FULL_PACKAGE_NAME, PackageManager.GET_META_DATA) :
                            appContext.getPackageManager().getPackageInfo(CryptoKeysService.getLifePackageName(), PackageManager.GET_META_DATA);

            return lifePackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package version information. Aborting package update availability check.", e);
            // Zero means "not found". It is below CLEARLIFE_BETA_UPDATES_VERSION (312), so beta
            // support reads as false rather than failing.
            return 0;
        }
    }

    /**
     * Ask updater service for the latest version info.
     */
    public void getLatestVersion() {
        PackageInfo packageInfo;
        try {
            // Looks up this app's own package. If the lookup fails, the check is abandoned without
            // any handler callback.
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package version information. Aborting package update availability check.", e);
            return;
        }

        try {
            // The current package name and long version code are sent. The answer does not return
            // here; it arrives asynchronously through mCallback.onLatestVersion.
            if (this.isBetaEnrolled && this.supportsBetaUpdates() ? betaUpdateService == null : updateService == null)
                throw new DeadObjectException();
            if (this.isBetaEnrolled && this.supportsBetaUpdates())
                betaUpdateService.getUpdateInfo(
                        packageInfo.packageName,
                        packageInfo.getLongVersionCode());
            else
                updateService.getUpdateInfo(
                    packageInfo.packageName,
                    packageInfo.getLongVersionCode());
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling update service method.", e);
            handler.onRemoteError(e);
        }
    }

    /**
     * Register with ClearLIFE updater service callbacks.
     * @param appContext Activity context while activity is running
     */
    public IAppUpdates create(Context appContext, Function<InAppUpdateClient, Void> callback) {
        Log.d(TAG, "Creating service connection to ClearLIFE app updates.");
        // Each call replaces updatesConnection. createBeta keeps its own betaUpdatesConnection.
        // destroy() unbinds each connection that was bound.
        updatesConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.  We are communicating with our
                // service with a defined aidl so translate the raw IBinder
                // into a type we can use.
                Log.d(TAG, "onServiceConnected; wiring up service interface.");
                updateService = IAppUpdates.Stub.asInterface(service);

                Log.d(TAG, "Binding - In-App Updates Service connected");
                try {
                    // The callback must be registered before callers are notified, so that update
                    // events reach the handler.
                    updateService.registerCallback(mCallback);
                    Log.d(TAG, "Callback registered with in-app update service.");
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    Log.e(TAG, "Error registering the callback functions for client.", e);
                }

                // The callback runs after registration with this client, which signals that the
                // service is usable.
                if (callback != null)
                    callback.apply(InAppUpdateClient.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                updateService = null;
                Log.d(TAG, "Binding - In-App Updates Service disconnected");
            }

            @Override
            public void onBindingDied(ComponentName className) {
                Log.d(TAG,"Binding died for " + className.flattenToString());
            }

            @Override
            public void onNullBinding(ComponentName className) {
                Log.d(TAG,"Null binding for " + className.flattenToString());
            }
        };

        // Bind only while no main-service proxy is held. In either case the return value is the
        // proxy as of this call, which is null on the first call. The proxy is set later, in
        // onServiceConnected on the main thread, so callers should wait for the callback rather
        // than use the return value.
        if (updateService == null) {
            // Bind only if not already connected.
            Intent intent = new Intent("AppUpdatesService");
            if (Utils.isClearDevice()) {
                intent.setPackage(CLEARLIFE_PACKAGE_NAME);
                intent.setAction("ClearLIFE.InAppUpdates");
            } else if (Utils.isHawaiianPhone()) {
                intent.setPackage(HAWAIIANLIFE_FULL_PACKAGE_NAME);
                intent.setAction("ClearLIFE.InAppUpdates");
            } else {
                intent.setPackage(DIGITALLIFE_PACKAGE_NAME);
                intent.setAction("DigitalLife.InAppUpdates");
            }

            Log.d(TAG, "Calling bindService with inAppUpdates connection.");
            if (!this.appContext.bindService(intent, updatesConnection, Context.BIND_AUTO_CREATE)) {
                // Service apparently not available.
                Log.e(TAG, "Bind service call was not successful.");
                updatesConnection = null;
                // A null callback is allowed here, as on the success path in onServiceConnected.
                if (callback != null)
                    callback.apply(null);
            } else {
                // The service was bound. Check after the timeout to see if the binding was established.
                Handler handler = new Handler(appContext.getMainLooper());
                // Runs on the main looper after timeout milliseconds. If onServiceConnected has
                // not set updateService by then, the callback receives null. A connection that
                // arrives later still invokes the callback with this client, so the callback can
                // run twice.
                handler.postDelayed(() -> {
                    if (updateService == null) {
                        // The binding never completed. tell the UI that
                        Log.w(TAG, "Update client binding not established within timeout period.");
                        if (callback != null)
                            callback.apply(null);
                    }
                }, timeout);
            }
        }

        return updateService;
    }

    public IBetaAppUpdates createBeta(Context appContext, Function<InAppUpdateClient, Void> callback) {
        // Beta binding is skipped entirely on hosts below the beta version. The caller gets null
        // and its callback is never invoked.
        if (!supportsBetaUpdates()) {
            Log.w(TAG, "ClearLIFE version doesn't support beta updates; returning null.");
            return null;
        }

        Log.d(TAG, "Creating service connection to ClearLIFE beta app updates.");
        betaUpdatesConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.  We are communicating with our
                // service with a defined aidl so translate the raw IBinder
                // into a type we can use.
                Log.d(TAG, "onServiceConnected; wiring up service interface.");
                // The beta proxy is stored separately from updateService. The two connections can
                // coexist, each in its own connection field.
                betaUpdateService = IBetaAppUpdates.Stub.asInterface(service);

                Log.d(TAG, "Binding - Beta In-App Updates Service connected");
                try {
                    betaUpdateService.registerCallback(mCallback);
                    Log.d(TAG, "Callback registered with in-app update service.");
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    Log.e(TAG, "Error registering the callback functions for client.", e);
                }

                if (callback != null)
                    callback.apply(InAppUpdateClient.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                betaUpdateService = null;
                Log.d(TAG, "Binding - In-App Updates Service disconnected");
            }

            @Override
            public void onBindingDied(ComponentName className) {
                Log.d(TAG,"Binding died for " + className.flattenToString());
            }

            @Override
            public void onNullBinding(ComponentName className) {
                Log.d(TAG,"Null binding for " + className.flattenToString());
            }
        };

        // Same pattern as create(): the proxy arrives asynchronously, and a binding that has not
        // completed within timeout milliseconds reports null to the callback.
        if (betaUpdateService == null) {
            // Bind only if not already connected.
            Intent intent = new Intent("BetaAppUpdatesService");
            if (Utils.isClearDevice()) {
                intent.setPackage(CLEARLIFE_PACKAGE_NAME);
                intent.setAction("ClearLIFE.InAppBetaUpdates");
            } else if (Utils.isHawaiianPhone()) {
                intent.setPackage(HAWAIIANLIFE_FULL_PACKAGE_NAME);
                intent.setAction("ClearLIFE.InAppBetaUpdates");
            } else {
                intent.setPackage(DIGITALLIFE_PACKAGE_NAME);
                intent.setAction("DigitalLife.InAppBetaUpdates");
            }

            Log.d(TAG, "Calling bindService with inAppBetaUpdates connection.");
            if (!this.appContext.bindService(intent, betaUpdatesConnection, Context.BIND_AUTO_CREATE)) {
                // Service apparently not available.
                Log.e(TAG, "Bind service call was not successful.");
                betaUpdatesConnection = null;
                if (callback != null)
                    callback.apply(null);
            } else {
                // The service was bound. Check after the timeout to see if the binding was established.
                Handler handler = new Handler(appContext.getMainLooper());
                // If the beta binding is not established within timeout milliseconds, the callback
                // receives null.
                handler.postDelayed(() -> {
                    if (betaUpdateService == null) {
                        // The binding never completed. tell the UI that
                        Log.w(TAG, "Update client binding not established within timeout period.");
                        if (callback != null)
                            callback.apply(null);
                    }
                }, timeout);
            }
        }

        return betaUpdateService;
    }

    // Callbacks are unregistered from every proxy still held before unbinding. A proxy that has
    // already disconnected is null and is skipped.
    public void destroy() {
        Log.d(TAG, "Cleaning up the In-App update client.");
        // Clean up after the service if the service was bound.
        if (updateService != null) {
            try {
                updateService.uregisterCallback(mCallback);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                Log.e(TAG, "Error unregistering the callback functions for client.", e);
            }
        }

        if (betaUpdateService != null) {
            try {
                betaUpdateService.uregisterCallback(mCallback);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                Log.e(TAG, "Error unregistering the callback functions for client.", e);
            }
        }

        // Each connection is unbound only if create()/createBeta() bound it.
        if (updatesConnection != null) {
            appContext.unbindService(updatesConnection);
            updatesConnection = null;
        }
        if (betaUpdatesConnection != null) {
            appContext.unbindService(betaUpdatesConnection);
            betaUpdatesConnection = null;
        }
    }
}
