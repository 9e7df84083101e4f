/*
 * Answers app update requests that arrive over a Binder. For a package, it downloads a JSON
 * version file from a public storage bucket (beta or regular), caches it, and reports an
 * availability code through the caller's registered callback. On request, it downloads the APK and
 * passes it to a privileged installer through a FileProvider URI. Starting an update and
 * scheduling a restart both require the named package to belong to the Binder caller's UID. Three
 * structures are shared: callbacks keyed by package, the info cache of parsed version files, and
 * runningInstalls, which blocks a second start of the same package until it completes or fails.
 */
package com.dranoren.updates;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dranoren.dlt.ClearPackages;
import com.dranoren.dlt.CryptoKeysService;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.dranoren.dlt.IRemoteErrorHandler;
import com.dranoren.dstorage.AwsStaticCredentials;
import com.dranoren.dstorage.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Satisfies IRemoteErrorHandler by only logging each error or notification; none of these handlers
 * changes update state.
 */
public class AppUpdatesService implements IRemoteErrorHandler {
  private static final String TAG = "AppUpdatesService";

  public static final String
    START_SERVICE_ACTION = "start-updates-service",
    STOP_SERVICE_ACTION = "stop-updates-service";

  public static final String
    RESTART_REASON_EXTRA = "dranorenRestartReason",
    RESTART_REASON_APP_REQUESTED = "appRequestedRestart",
    RESTART_REASON_INSTALL_COMPLETED = "installCompleted";

  private static final String
    RESTART_REASON_CLEARLIFE = "clearLifeUpdated";

  private static final String
    UPDATE_REASON_EXTRA = "clearLifeUpdateReason",
    UPDATE_REASON_CLEARLIFE = "minimumServiceVersionRequired";

  public static final String
    EXTENSION_PACKAGE_NAME = "com.dranoren.marketplace.privileged";

  /**
   * Lives in the app's files directory; isUpdateOnCellEnabled counts the setting as on only when
   * the file's first byte equals 1.
   */
  public static final String
    UPDATE_ON_CELL_FILE = "allow-cell-updates.dat";

  private final static Gson gson = new Gson();

  /**
   * Holds one callback per package, keyed by the caller's first package name, so registering again
   * from the same UID replaces the earlier callback.
   */
  private final Map<String, IAppUpdateCallback> callbacks = new HashMap<>();
  /**
   * Lists packages whose download or install is in progress. startAnyAppUpdate adds to it, and
   * entries are removed on failure, on installer completion or when no network is allowed. A
   * concurrent set is used because removal happens inside downloader and installer callbacks.
   */
  private final ConcurrentSkipListSet<String> runningInstalls = new ConcurrentSkipListSet<>();
  /**
   * Both the version file and the APK are fetched from the beta bucket when isBetaEnrolled is set,
   * and from the regular bucket otherwise.
   */
  private final static String appUpdatesBetaBucket = "dranoren.marketplace.beta", appUpdatesBucket = "dranoren.marketplace";

  /**
   * Caches parsed version files by package. getAnyUpdateInfo drops a package's entry before each
   * new download, so the entry reflects the latest download once it is read back.
   */
  private final Map<String, UpdateInfo> info = new HashMap<>();
  private final Context appContext;
  /**
   * Set when an unmetered internet network becomes available and cleared only when that same
   * network is lost. In beta mode the monitor is never registered, so it stays null.
   */
  private Network capableNetwork = null;
  private boolean isBetaEnrolled;

  // The Binder the key app's update service (the beta one when beta enrolled) hands to the apps that bind it.
  public final IAppUpdates.Stub binder;

  /**
   * A beta-enrolled instance skips the network monitor, so its downloads rely only on the cell
   * setting or on a self-update. The life app's version code is stored in a static field, so each
   * construction overwrites the value seen by every instance.
   */
  public AppUpdatesService(Context appContext, boolean isBetaEnrolled) {
    this.appContext = appContext;
    this.isBetaEnrolled = isBetaEnrolled;
    // The Stub's interface descriptor depends on beta enrollment. Every Binder method forwards to
    // the matching outer method, where any caller checks take place.
    this.binder = new IAppUpdates.Stub(isBetaEnrolled ? IBetaAppUpdates.Stub.DESCRIPTOR : "com.dranoren.updates.IAppUpdates") {
      @Override public void getUpdateInfo(String packageName, long versionCode) {
        getAnyUpdateInfo(packageName, versionCode);
      }
      @Override public void startAppUpdate(String packageName, long versionCode) throws RemoteException {
        startAnyAppUpdate(packageName, versionCode);
      }
      @Override public void restartApp(String packageName, int seconds) throws RemoteException {
        AppUpdatesService.this.restartApp(packageName, seconds);
      }
      @Override public void registerCallback(IAppUpdateCallback callback) throws RemoteException {
        AppUpdatesService.this.registerCallback(callback);
      }
      @Override public void uregisterCallback(IAppUpdateCallback callback) throws RemoteException {
        unregisterCallback(callback);
      }
    };
    if (!isBetaEnrolled) {
      registerNetworkMonitor();
    }
    clearlifeVersionCode = getClearLifeVersionCode();
  }

  @Override
  public void onRemoteError(RemoteException ex) {
    Log.e(TAG, "Remote error in derived keys service.", ex);
  }

  @Override
  public void onGenericError(Exception e) {
    Log.e(TAG, "Generic error in decentralized storage service.", e);
  }

  @Override
  public void onIOError(IOException e) {
    Log.e(TAG, "IO error in decentralized storage service.", e);
  }

  @Override
  public void onNotificationReceived(DecryptedMqttMessage msg) {
    Log.i(TAG, "Notification received by decentralized storage service: " + msg);
  }

  /**
   * Uses exact string matching. A matching package skips the minimum-service-version check in
   * getAnyUpdateInfo.
   */
  private boolean checkPackageNameForLife(String packageName) {
    for (String s : CryptoKeysService.CLEARLIFE_PACKAGES) {
      if (packageName.equals(s)) return true;
    }
    return false;
  }

  /**
   * Chooses the life package: the full Hawaiian variant on Hawaiian phones, the default on Clear
   * devices, and the name from CryptoKeysService elsewhere. If that package is not installed it
   * returns 0, so any positive minimum service version then blocks updates of other packages.
   */
  private long getClearLifeVersionCode() {
    String lifePackage = ClearPackages.life.getVal();
    if (Utils.isHawaiianPhone()) {
      lifePackage = ClearPackages.hawaiianlifeFull.getVal();
    } else {
      if (!Utils.isClearDevice()) {
        lifePackage = CryptoKeysService.getLifePackageName();
      }
    }
    PackageInfo pi;
    try {
      pi = appContext.getPackageManager().getPackageInfo(lifePackage, 0);
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e(TAG, "Unable to find package version information.", ex);
      return 0;
    }
    return pi.getLongVersionCode();
  }

  /**
   * getAnyUpdateInfo compares this against each version file's minimum service version code.
   */
  private static long clearlifeVersionCode = 0;

  /**
   * Caches the cell setting by file modification time. While the file's lastModified matches the
   * stored value, the stored boolean is returned without reading the file.
   */
  private static long lastModifiedMobileUpdatesSetting = 0;
  private static boolean lastMobileUpdatesSetting = false;

  public static File getUpdateOnCellFile(Context context) {
    return new File(context.getFilesDir(), UPDATE_ON_CELL_FILE);
  }

  /**
   * A missing file returns false without touching the cache. A read error also returns false and
   * leaves the cache unchanged, so the next call reads again. Example: after a one-byte file
   * holding 1 is written at time T, the first call reads it and caches true with T, and later
   * calls return true without I/O until the file is rewritten.
   */
  public static boolean isUpdateOnCellEnabled(Context context) {
    File file = getUpdateOnCellFile(context);
    if (!file.exists()) return false;

    long lastModified = file.lastModified();
    if (lastModified == lastModifiedMobileUpdatesSetting) return lastMobileUpdatesSetting;
    try {
      byte[] value = Files.readAllBytes(file.toPath());
      lastMobileUpdatesSetting = (value[0] == 1);
      lastModifiedMobileUpdatesSetting = lastModified;
      return lastMobileUpdatesSetting;
    } catch (IOException ex) {
      Log.e(TAG, "While retrieving in-app updates over cell setting", ex);
    }
    return false;
  }

  /**
   * A UID can map to several packages, so this returns all of them. UID 0 is treated as unknown
   * and returns null, and both callers then throw a RemoteException.
   */
  private Collection<String> getCallingPackages() {
    int uid = Binder.getCallingUid();
    if (uid == 0) return null;
    PackageManager packageManager = appContext.getPackageManager();
    String[] pkgs = packageManager.getPackagesForUid(uid);
    return (pkgs != null ? Arrays.asList(pkgs) : null);
  }

  /**
   * Guards startAnyAppUpdate and restartApp. It throws unless packageName is one of the packages
   * sharing the caller's UID, so an app cannot act for another UID's package.
   */
  private void verifyPackageIdentity(String packageName) throws RemoteException {
    Log.d(TAG, "Verifying package identity for " + packageName);
    Collection<String> pkgs = getCallingPackages();
    if (pkgs == null) throw new RemoteException("Specified package name does not match process UID for caller.");
    if (!pkgs.contains(packageName)) {
      throw new RemoteException("Specified package name does not match process UID for caller.");
    }
  }

  /**
   * Only the first package of the caller's UID is used. For a shared-UID caller, callbacks are
   * keyed by that name alone, so events for the UID's other packages do not reach it.
   */
  private String getFirstCallingPackage() throws RemoteException {
    Collection<String> pkgs = getCallingPackages();
    if (pkgs == null) throw new RemoteException("Cannot determine calling package identity.");
    return pkgs.toArray(new String[0])[0];
  }

  /**
   * The progress value is passed through unchanged from the downloader's progress callback.
   */
  private void triggerDownloadProgress(String packageName, float progress) {
    Log.i(TAG, String.format("Triggering download progress callback for %s: %f.", packageName, progress));
    IAppUpdateCallback callback = callbacks.getOrDefault(packageName, null);
    if (callback == null) return;
    try {
      callback.onDownloadProgress(packageName, progress);
    } catch (RemoteException ex) {
      Log.e(TAG, String.format("Error firing download progress callback for %s.", packageName), ex);
    }
  }

  private void triggerInstallStarted(String packageName) {
    Log.i(TAG, String.format("Triggering install started callback for %s.", packageName));
    IAppUpdateCallback callback = callbacks.getOrDefault(packageName, null);
    if (callback == null) return;
    try {
      callback.onInstallStarted(packageName);
    } catch (RemoteException ex) {
      Log.e(TAG, String.format("Error firing install started callback for %s.", packageName), ex);
    }
  }

  /**
   * The package is removed from runningInstalls before the callback lookup, so a failure allows
   * new starts even when no callback is registered.
   */
  private void triggerInstallFailed(String packageName, String message) {
    Log.i(TAG, String.format("Triggering install failed callback for %s: %s", packageName, message));
    IAppUpdateCallback callback = callbacks.getOrDefault(packageName, null);
    runningInstalls.remove(packageName);
    if (callback == null) return;
    try {
      callback.onInstallFailed(packageName, message);
    } catch (RemoteException ex) {
      Log.e(TAG, String.format("Error firing install failed callback for %s.", packageName), ex);
    }
  }

  /**
   * Picks the life app's SplashActivity according to the device type and schedules it with an RTC
   * alarm one second ahead rather than starting it now. The alarm fires independently of this
   * process's lifetime.
   */
  public static void restartClearLife(Context context) {
    Log.d(TAG, "Triggering restart app for ClearLIFE update.");
    Intent restartIntent = (Utils.isClearDevice()
      ? new Intent().setComponent(ComponentName.unflattenFromString("com.dranoren.clearlife/.activity.SplashActivity"))
      : (Utils.isHawaiianPhone()
        ? new Intent().setComponent(ComponentName.unflattenFromString(String.format("%s/.activity.SplashActivity", ClearPackages.hawaiianlifeFull.getVal())))
        : new Intent().setComponent(ComponentName.unflattenFromString(String.format("%s/.activity.SplashActivity", CryptoKeysService.getLifePackageName())))));
    restartIntent.putExtra(RESTART_REASON_EXTRA, RESTART_REASON_CLEARLIFE);
    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    restartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    TaskStackBuilder tsb = TaskStackBuilder.create(context);
    tsb.addNextIntentWithParentStack(restartIntent);
    // FLAG_CANCEL_CURRENT with request code 0 replaces any restart still pending from an earlier
    // call.
    PendingIntent pendingRestart = tsb.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) {
      alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingRestart);
    }
  }

  /**
   * Does not call any IAppUpdateCallback. It relaunches the updated package's launcher activity,
   * if the package has one, and then posts the version-file upload to the main thread.
   */
  private void triggerInstallCompleted(String packageName, String versionName) {
    Log.i(TAG, String.format("Triggering install completed callback for %s: %s", packageName, versionName));
    Intent restartIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
    if (restartIntent != null) {
      restartIntent.putExtra(RESTART_REASON_EXTRA, RESTART_REASON_INSTALL_COMPLETED);
      restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      restartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      appContext.startActivity(restartIntent);
    }
    new Handler(appContext.getMainLooper()).post(() -> {
      new ClearAppsVersionUploader(appContext).sendVersionFile();
    });
  }

  /**
   * The caller sets the availability code on info before this runs; this method only delivers it.
   */
  private void triggerLatestVersion(String packageName, UpdateInfo info) {
    Log.i(TAG, String.format("Triggering latest version callback for %s: %s.", packageName, info.getVersionName()));
    IAppUpdateCallback callback = callbacks.getOrDefault(packageName, null);
    if (callback == null) return;
    try {
      callback.onLatestVersion(packageName, info);
    } catch (RemoteException ex) {
      Log.e(TAG, String.format("Error firing latest version callback for %s.", packageName), ex);
    }
  }

  /**
   * The requested network must be both unmetered and internet-capable. When it appears, the whole
   * process is bound to it, so later downloads use it. A failed bind is only logged, and
   * capableNetwork is still set.
   */
  private void registerNetworkMonitor() {
    final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return;
    NetworkRequest request = new NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build();
    cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        super.onAvailable(network);
        capableNetwork = network;
        if (!cm.bindProcessToNetwork(network)) {
          Log.w(TAG, "Unable to bind the current process to unmetered network.");
        }
      }

      @Override
      public void onLost(Network network) {
        super.onLost(network);
        // Comparing with the recorded network means losing some other network leaves
        // capableNetwork unchanged.
        if (network.equals(capableNetwork)) {
          capableNetwork = null;
        }
      }
    });
  }

  /**
   * Fails at once if the APK is missing or the privileged extension check fails. Otherwise it
   * reports the start, builds the Apk and an installer whose status lambda finishes the flow,
   * grants the extension read access to the FileProvider URI and starts the install. Any exception
   * along the way is reported as a failure carrying its message.
   */
  private void installPackage(String packageName, File targetFile) {
    if (!targetFile.exists() || !PrivilegedInstaller.isExtensionOk(appContext)) {
      triggerInstallFailed(packageName, "The APK file does not exist or the privileged extension is not installed.");
      return;
    }
    triggerInstallStarted(packageName);
    try {
      Apk apk = new Apk(appContext, targetFile);
      PrivilegedInstaller privilegedInstaller = new PrivilegedInstaller(appContext, apk,
          status -> {
            // Only this exact status string counts as success; null or any other string is passed
            // on as the failure message. On success for this app itself, an alarm restart is
            // scheduled. Completion handling then runs 1.5 s later on the main thread.
            if (status != null && status.equals("com.dranoren.marketplace.installer.Installer.action.INSTALL_COMPLETE")) {
              if (packageName.equals(appContext.getPackageName())) {
                // Installing the app requires an application restart.
                Log.i(TAG, "Setting up app restart in 5 seconds because we are updating ourself!");
                restartClearLife(appContext);
              }
              new Handler(appContext.getMainLooper()).postDelayed(
                  () -> triggerInstallCompleted(packageName, apk.versionName), 1500);
            } else {
              triggerInstallFailed(packageName, status);
            }
            // Runs for both outcomes. On failure, triggerInstallFailed has already removed the
            // entry, so this second removal has no effect.
            runningInstalls.remove(packageName);
            return null;
          });
      // The authority must name a FileProvider declared by the running app. Outside Clear and
      // Hawaiian devices it is derived from the life package name; otherwise it comes from a
      // string resource.
      String authority = (!Utils.isClearDevice() && !Utils.isHawaiianPhone())
          ? String.format("%s.fileprovider", CryptoKeysService.getLifePackageName())
          : appContext.getString(R.string.fileProviderName);
      Uri url = FileProvider.getUriForFile(appContext, authority, targetFile);
      appContext.grantUriPermission(EXTENSION_PACKAGE_NAME, url, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Log.i(TAG, String.format("Calling install for URI %s by privileged extension.", url.toString()));
      privilegedInstaller.installPackageInternal(url);
    } catch (Exception ex) {
      triggerInstallFailed(packageName, ex.getMessage());
    }
  }

  /**
   * Example: a beta-enrolled "com.example.app" gives "com.example.app/latest/betaVersion". The
   * same relative path serves as the remote key and as the cache-file location.
   */
  private String getVersionFileName(String packageName) {
    if (isBetaEnrolled) return String.format("%s/latest/betaVersion", packageName);
    return String.format("%s/latest/version", packageName);
  }

  /**
   * Returns the in-memory entry first; otherwise it parses the cache file and stores the result. A
   * missing or unreadable file yields a placeholder with version code 0, which getAnyUpdateInfo
   * maps to availability 0.
   */
  private UpdateInfo getPackageVersionFromFile(String packageName) {
    if (info.containsKey(packageName)) return Objects.requireNonNull(info.get(packageName));
    final String path = getVersionFileName(packageName);
    final File cachedContents = new File(appContext.getCacheDir(), path);
    if (cachedContents.exists()) {
      String fileContents = null;
      try {
        fileContents = new String(Files.readAllBytes(cachedContents.toPath()), StandardCharsets.UTF_8);
        Log.d(TAG, "Deserializing version JSON from " + fileContents);
        UpdateInfo upi = gson.fromJson(fileContents, UpdateInfo.class);
        synchronized (info) {
          info.put(packageName, upi);
        }
        return upi;
      } catch (IOException ex) {
        Log.e(TAG, String.format("Error reading update info for %s from cached file.", packageName));
      }
    }
    return new UpdateInfo(packageName, "Unknown", 0L, 0, 0L, 0L, 0L);
  }

  /**
   * Checks the APK named with the version file's code, for example "repo/pkg.42.apk" for code 42
   * under the external cache. It accepts the file only when its length equals getFileSize(). A
   * file of the wrong size is deleted so a later download writes a fresh copy.
   */
  private boolean checkCanInstallExistingFile(String packageName) {
    UpdateInfo pkgInfo = getPackageVersionFromFile(packageName);
    String apkFileName = String.format("repo/%s.%d.apk", packageName, pkgInfo.getVersionCode());
    File targetFile = new File(appContext.getExternalCacheDir(), apkFileName);
    if (targetFile.exists()) {
      // Verify if the file is the right size.
      if (targetFile.length() == pkgInfo.getFileSize()) return true;
      if (!targetFile.delete()) {
        Log.w(TAG, String.format("Unable to delete cached version of APK %s for %s that has wrong file size.", targetFile.getAbsolutePath(), packageName));
      }
    }
    return false;
  }

  /**
   * If the package is installing and has cached info, that info is reported with availability 3
   * and no download. Otherwise the cached file and the info entry are removed, so the freshly
   * downloaded version file replaces both.
   */
  public void getAnyUpdateInfo(String packageName, long currentVersion) {
    UpdateInfo pi = null;
    synchronized (info) {
      if (info.containsKey(packageName)) {
        pi = info.get(packageName);
      }
    }
    if (pi != null && runningInstalls.contains(packageName)) {
      pi.setAvailability(3);
      triggerLatestVersion(packageName, pi);
      return;
    }
    String path = getVersionFileName(packageName);
    File cachedContents = new File(appContext.getCacheDir(), path);
    if (cachedContents.exists()) {
      if (!cachedContents.delete()) Log.e(TAG, "Error deleting existing updates index file.");
      synchronized (info) {
        info.remove(packageName);
      }
    }
    final String bucket = (isBetaEnrolled ? appUpdatesBetaBucket : appUpdatesBucket);
    new AwsPublicDownloader(bucket, path, new AwsStaticCredentials(appContext).provider(),
        null, cachedContents, result -> {
          // A missing result file means the download produced nothing. The placeholder is then
          // sent without any availability being set.
          if (!result.exists()) {
            triggerLatestVersion(packageName, new UpdateInfo(packageName, "Unknown", 0L, 0, 0L, 0L, 0L));
            return null;
          }
          // The info entry was removed earlier, so this call parses the newly downloaded file and
          // caches it again.
          UpdateInfo pkgInfo = getPackageVersionFromFile(packageName);
          Log.d(TAG, String.format("Checking update compatibility: %d vs %d; network=%b",
              pkgInfo.getVersionCode(), currentVersion, isUpdateOnCellEnabled(appContext) || capableNetwork != null));
          // The checks run in order, and the first match wins: 0 when the version code is 0; 4
          // when the cell setting is off, no unmetered network exists and the package is not this
          // app; 1, plus opening settings, when the life app is below the required service
          // version; 2 when an update applies; 1 otherwise.
          if (pkgInfo.getVersionCode() == 0) {
            // Package is either newly-created or truly doesn't exist in the updates repository.
            pkgInfo.setAvailability(0);
          } else if (!isUpdateOnCellEnabled(appContext) && capableNetwork == null && !packageName.equals(appContext.getPackageName())) {
            pkgInfo.setAvailability(4);
          } else if (!checkPackageNameForLife(packageName) && (clearlifeVersionCode < pkgInfo.getMinimumServiceVersionCode())) {
            Log.i(TAG, String.format("ClearLIFE update required before updating %s", packageName));
            // For packages that are not life packages, opens the life app's AppSettingsActivity
            // after 500 ms with the update-reason extra, and reports availability 1.
            new Handler(appContext.getMainLooper()).postDelayed(() -> {
              Intent openSettings = new Intent();
              if (Utils.isClearDevice()) {
                openSettings.setComponent(new ComponentName("com.dranoren.clearlife", "com.dranoren.clearlife.activity.AppSettingsActivity"));
              } else if (Utils.isHawaiianPhone()) {
                openSettings.setComponent(new ComponentName(CryptoKeysService.getLifePackageName(),
                  String.format("%s.activity.AppSettingsActivity", ClearPackages.hawaiianlifeFull.getVal())));
              } else {
                openSettings.setComponent(new ComponentName(CryptoKeysService.getLifePackageName(),
                  String.format("%s.activity.AppSettingsActivity", CryptoKeysService.getLifePackageName())));
              }
              openSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              openSettings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              openSettings.putExtra(UPDATE_REASON_EXTRA, UPDATE_REASON_CLEARLIFE);
              appContext.startActivity(openSettings);
            }, 500);
            pkgInfo.setAvailability(1);
          } else if ((pkgInfo.getVersionCode() > currentVersion) && (currentVersion >= pkgInfo.getMinimumVersionCode())) {
            Log.i(TAG, "Selecting that an update is available");
            pkgInfo.setAvailability(2);
          } else {
            pkgInfo.setAvailability(1);
          }
          triggerLatestVersion(packageName, pkgInfo);
          return null;
        },
        new CancellationSignal()).execute();
  }

  /**
   * After the identity check, a package already in runningInstalls returns silently. Otherwise it
   * is marked as running before any download starts. A download is allowed when the cell setting
   * is on, an unmetered network exists, or the package is this app. If none holds, the mark is
   * removed and a RemoteException tells the caller.
   */
  public void startAnyAppUpdate(String packageName, long currentVersion) throws RemoteException {
    verifyPackageIdentity(packageName);
    if (runningInstalls.contains(packageName)) return;
    runningInstalls.add(packageName);
    if (isUpdateOnCellEnabled(appContext) || capableNetwork != null || packageName.equals(appContext.getPackageName())) {
      String key = String.format("repo/%s.apk", packageName);
      String apkFileName = String.format("repo/%s.%d.apk", packageName, currentVersion);
      File targetFile = new File(appContext.getExternalCacheDir(), apkFileName);
      // A cached file named with currentVersion is installed directly only when it exists and
      // checkCanInstallExistingFile also returns true; otherwise the download proceeds.
      if (targetFile.exists() && checkCanInstallExistingFile(packageName)) {
        Log.d(TAG, "Target APK already exists, triggering install.");
        installPackage(packageName, targetFile);
        return;
      }
      Log.d(TAG, "Starting public downloader.");
      final String bucket = (isBetaEnrolled ? appUpdatesBetaBucket : appUpdatesBucket);
      new AwsPublicDownloader(bucket, key, new AwsStaticCredentials(appContext).provider(),
          result -> {
            triggerDownloadProgress(packageName, result);
            return null;
          },
          targetFile,
          result -> {
            if (result != null) {
              installPackage(packageName, result);
            } else {
              triggerInstallFailed(packageName, "Error downloading APK from remote storage.");
            }
            return null;
          }, new CancellationSignal()).execute();
    } else {
      runningInstalls.remove(packageName);
      throw new RemoteException("An un-metered network is not available to download the updated app from.");
    }
  }

  /**
   * Keyed by the caller's first package, so the callback argument replaces any earlier one for
   * that package.
   */
  public void registerCallback(IAppUpdateCallback callback) throws RemoteException {
    String packageName = getFirstCallingPackage();
    Log.d(TAG, "Registering application remote service callback for " + packageName);
    callbacks.put(packageName, callback);
  }

  /**
   * The callback argument is not used; removal goes by the caller's first package, whichever
   * callback was registered.
   */
  public void unregisterCallback(IAppUpdateCallback callback) throws RemoteException {
    String packageName = getFirstCallingPackage();
    Log.d(TAG, "Unregistering application remote service callback for " + packageName);
    callbacks.remove(packageName);
  }

  /**
   * The delay is seconds × 1000 ms, so 5 gives 5000 ms, after which the launcher activity starts
   * with the app-requested reason. If the package has no launch intent, nothing happens.
   */
  public void restartApp(String packageName, int seconds) throws RemoteException {
    verifyPackageIdentity(packageName);
    Log.i(TAG, String.format("Scheduling restart of %s after %d seconds by app request.", packageName, seconds));
    new Handler(appContext.getMainLooper()).postDelayed(() -> {
      Intent restartIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
      if (restartIntent != null) {
        restartIntent.putExtra(RESTART_REASON_EXTRA, RESTART_REASON_APP_REQUESTED);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appContext.startActivity(restartIntent);
      }
    }, (1000 * seconds));
  }
}
