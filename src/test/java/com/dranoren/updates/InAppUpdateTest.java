/*
 * Runs the splash activity's update check under Robolectric against a local S3Server, which serves
 * the latest version record and the package file. Before each test, setUp stores that server's URL
 * in the app's settings, installs the update extension package and grants the two permissions.
 * Each test then puts a version record, can make the device a Clear one whose key app binds the
 * update service, and launches the splash. It then polls with Host.runUntil for the status label,
 * a started activity or finishing. tearDown destroys whichever splash controller the test last
 * launched and stops the server.
 */
package com.dranoren.updates;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BuildConfig;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.dlt.SharedPrefs;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.s3.S3Server;

/**
 * The splash's update check against the key app's update service, as the host binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
    /**
     * Package of the key app: onClearDevice installs it, and the update service's bind intent and
     * the restart alarm both target it.
     */
    private static final String CLEAR_LIFE = "com.dranoren.clearlife";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private S3Server s3;
    /**
     * Holds the controller of the splash launched last; launch reassigns it, so tearDown destroys
     * only the newest one.
     */
    private ActivityController<SplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        s3 = new S3Server().start();
        // Saves the local server's URL under the setting named for the S3 host, so that the
        // records and package the tests put on it are what the check reads.
        SharedPrefs.getInstance(app).saveValue("settings/server/s3.us-west-2.amazonaws.com", s3.url());
        install(AppUpdatesService.EXTENSION_PACKAGE_NAME);
        shadowOf(app).grantPermissions(app.getString(R.string.DerivedKeyPermission), app.getString(R.string.AppUpdatePermission));
    }

    @After
    public void tearDown() {
        // keyAppRestartOpensItsSplash never launches a splash, so the field can still be null
        // here; JUnit makes a fresh instance for each test.
        if (splash != null) splash.pause().stop().destroy();
        s3.stop();
    }

    /**
     * Registers a package with one activity named package + ".activity.SplashActivity", so the
     * package manager resolves both the package and its splash; keyAppRestartOpensItsSplash relies
     * on that exact name.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // This local splash shadows the field of the same name; the field is left untouched.
        ActivityInfo splash = new ActivityInfo();
        splash.packageName = packageName;
        splash.name = packageName + ".activity.SplashActivity";
        info.activities = new ActivityInfo[]{splash};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A Clear device: its key app and update service. */
    private void onClearDevice() {
        ShadowBuild.setBrand("clear");
        install(CLEAR_LIFE);
        // Binding the "ClearLIFE.InAppUpdates" intent aimed at the key app now yields the binder
        // of an AppUpdatesService made in this process, so the check talks to it directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("ClearLIFE.InAppUpdates").setPackage(CLEAR_LIFE),
                new ComponentName(CLEAR_LIFE, AppUpdatesService.class.getName()), new AppUpdatesService(app, false).binder);
    }

    /**
     * Puts a version record for this app under "<pkg>/latest/version" in the marketplace bucket;
     * VERSION_CODE gives no update and VERSION_CODE + 1 gives one, as the tests below expect.
     */
    private void putVersion(long versionCode, int importance, long fileSize) {
        String json = new Gson().toJson(new UpdateInfo(pkg, "next", versionCode, importance, 0, 0, fileSize));
        s3.put("dranoren.marketplace", pkg + "/latest/version", json.getBytes(UTF_8));
    }

    private SplashActivity launch(Intent intent) {
        // setup() drives create, start and resume, so the update check is already running when
        // this returns.
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return splash.get();
    }

    private boolean showsLabel(SplashActivity activity, int text) {
        // The check updates the label off the main thread, so this polls until the label's text
        // equals the string; it gives false if that never happens within the limit.
        return Host.runUntil(() -> app.getString(text).equals(((TextView) activity.findViewById(R.id.txtStatusLabel)).getText().toString()), 10000);
    }

    /** Taps the snackbar's action once it shows: it is made on the update check's thread, so it may show after the label. */
    private void tapSnackbar(SplashActivity activity) {
        // Fails the test if the snackbar never appears, rather than clicking a null view.
        assertTrue(Host.runUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null, 5000));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void noUpdateMovesOn() {
        // The record's version code equals the build's own, so the check finds nothing newer.
        putVersion(BuildConfig.VERSION_CODE, 0, 0);
        SplashActivity activity = launch(null);
        assertTrue(showsLabel(activity, R.string.updatesNoUpdateAvailable));
        // Finishing is how the splash moves on to its next screen.
        assertTrue(Host.runUntil(activity::isFinishing, 5000));
    }

    @Test
    public void availableUpdateIsDownloadedAndInstalledByHost() throws Exception {
        onClearDevice();
        // The build's resource package serves as the download; its byte length is passed as the
        // record's file size below, so the two agree.
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        // The package file lives under "repo/<pkg>.apk" in the same bucket as the version record.
        s3.put("dranoren.marketplace", "repo/" + pkg + ".apk", apk);
        putVersion(BuildConfig.VERSION_CODE + 1, 0, apk.length);
        launch(null);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The service opens an installer session once the download is done, so an empty list means
        // it has not got there yet.
        assertTrue(Host.runUntil(() -> !installer.getAllSessions().isEmpty(), 10000));
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(pkg, session.getAppPackageName());
        // Lets the shadow installer report success for this session, which is what drives the
        // service to restart the app.
        shadowOf(installer).setSessionSucceeds(session.getSessionId());

        // The service restarts the app, which tells the user and then moves on.
        assertTrue(Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(AppUpdatesService.RESTART_REASON_INSTALL_COMPLETED, restart.getStringExtra(AppUpdatesService.RESTART_REASON_EXTRA));
        // The first splash is torn down before the restart intent is launched, as the restarted
        // app would replace it; launch then points the field at the new controller for tearDown.
        splash.pause().stop().destroy();
        SplashActivity restarted = launch(restart);
        assertTrue(showsLabel(restarted, R.string.updatesCompleted));
        tapSnackbar(restarted);
        assertTrue(Host.runUntil(restarted::isFinishing, 5000));
    }

    @Test
    public void noUpdateServiceMovesOnOnce() {
        // With the update service unbindable, the check can't connect and must move on by itself.
        shadowOf(app).declareComponentUnbindable(new ComponentName(Host.LIFE_PACKAGE, AppUpdatesService.class.getName()));
        SplashActivity activity = launch(null);
        assertTrue(Host.runUntil(activity::isFinishing, 5000));
        // Drops the started activity from moving on, so that a second start would be the only one
        // left to see.
        shadowOf(app).clearNextStartedActivities();
        // The fallback timer finds the check done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Fifteen seconds of main-looper time runs the fallback timer; no new activity start may
        // follow.
        assertFalse(Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 1000));
    }

    @Test
    public void backFromTheWebUpdateMovesOnOnce() {
        // Version code above the build's with no file size, as in the web update flow below.
        putVersion(BuildConfig.VERSION_CODE + 1, 0, 0);
        SplashActivity activity = launch(null);
        assertTrue(showsLabel(activity, R.string.updatesFound));
        tapSnackbar(activity);
        // Tapping the snackbar opens the update as an ACTION_VIEW intent; getNextStartedActivity
        // also consumes it from the queue.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // The user comes back from the browser: one next screen, not two.
        splash.pause().stop().restart().resume();
        // Restart then resume is the return from the browser; the splash must start its next
        // screen once.
        assertTrue(Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        // Consumes that start so the following check sees only a duplicate.
        shadowOf(app).getNextStartedActivity();
        assertFalse(Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 2000));
    }

    @Test
    public void importantUpdateOfUnknownVersionBlocksTheSegue() {
        // A version code of 0 with importance 100: the check can't tell the version and, as the
        // update is important, stays on the splash.
        putVersion(0, 100, 0);
        SplashActivity activity = launch(null);
        assertTrue(showsLabel(activity, R.string.updatesStatusUnknown));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingPackageFailsTheInstall() {
        onClearDevice();
        // Unlike availableUpdateIsDownloadedAndInstalledByHost, no package file is put, so the
        // download has nothing to fetch.
        putVersion(BuildConfig.VERSION_CODE + 1, 0, 0);
        SplashActivity activity = launch(null);
        assertTrue(showsLabel(activity, R.string.updatesFailed));
        assertFalse(activity.isFinishing());
        // The failure comes before any installer session is opened.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void keyAppRestartOpensItsSplash() {
        onClearDevice();
        // restartClearLife schedules the restart with AlarmManager rather than starting it at
        // once.
        AppUpdatesService.restartClearLife(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent keeps the intent it was made from; the shadow exposes it for
        // checking.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The restart targets the splash activity that install declared for the key app.
        assertEquals(new ComponentName(CLEAR_LIFE, CLEAR_LIFE + ".activity.SplashActivity"), restart.getComponent());
    }
}
