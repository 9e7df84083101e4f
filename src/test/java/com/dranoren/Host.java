package com.dranoren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dranoren.digitalwallet.R;
import com.dranoren.dlt.ClearPackages;
import com.dranoren.dlt.CryptoKeysService;
import com.dranoren.updates.AppUpdatesService;
import com.google.zxing.client.android.Intents;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does for the app under Robolectric: the key app installed and its
 * services answering the app's binds, permissions granted as the user would, started activities
 * opened and the main looper run while background threads work.
 */
public final class Host {
    private static final String TAG = "Host";
    /** The key app: what CryptoKeysService.getLifePackageName() names when no other life app is installed. */
    public static final String LIFE_PACKAGE = ClearPackages.digitallife.getVal();
    // Above the version from which InAppUpdateClient uses the beta update service (312).
    private static final long LIFE_VERSION_CODE = 400L;
    private static final long STEP_MILLIS = 50L;
    private static final long QUIET_MILLIS = 1500L;
    private static final long SETTLE_MAX_MILLIS = 30000L;

    private static final Deque<Activity> screens = new ArrayDeque<>();
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private static final Set<Activity> stopped = new HashSet<>();
    private static final Map<String, Service> services = new HashMap<>();
    private static Application servicesOf;
    private static ShadowActivity.PermissionsRequest lastGranted;

    private Host() {
    }

    /**
     * Installs the key app and answers the app's binds with its services, around the application's
     * own onCreate: a test Application's onCreate is {@code Host.install(this, super::onCreate)}.
     * Robolectric looks a bind's answer up when the app binds, so the key service answers first.
     */
    public static void install(Application app, Runnable appOnCreate) {
        PackageInfo info = new PackageInfo();
        info.packageName = LIFE_PACKAGE;
        info.setLongVersionCode(LIFE_VERSION_CODE);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = LIFE_PACKAGE;
        info.applicationInfo.uid = Process.myUid() + 1; // the key app runs as its own user
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String[] permissions = {app.getString(R.string.DerivedKeyPermission), app.getString(R.string.AppUpdatePermission)};
        info.permissions = new PermissionInfo[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            info.permissions[i] = new PermissionInfo();
            info.permissions[i].name = permissions[i];
            info.permissions[i].packageName = LIFE_PACKAGE;
            info.permissions[i].protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            pm.addPermissionInfo(info.permissions[i]);
        }
        info.services = new ServiceInfo[]{service(info, CryptoKeysService.class.getName(), permissions[0]),
                service(info, AppUpdatesService.class.getName(), permissions[1])};
        info.providers = new ProviderInfo[]{fileProvider(info)};
        ShadowPackageManager.resources.put(LIFE_PACKAGE, app.getResources()); // built from this tree
        pm.installPackage(info);
        Robolectric.buildContentProvider(FileProvider.class).create(info.providers[0]);
        startKeyService(app);
        appOnCreate.run();
        // The update service reads the key app's version through KeyClientApplication, so after onCreate.
        answer(app, new Intent("DigitalLife.InAppUpdates").setPackage(LIFE_PACKAGE), new AppUpdatesService(app, false).binder);
        answer(app, new Intent("DigitalLife.InAppBetaUpdates").setPackage(LIFE_PACKAGE), new AppUpdatesService(app, true).binder);
    }

    private static ServiceInfo service(PackageInfo info, String name, String permission) {
        ServiceInfo service = new ServiceInfo();
        service.name = name;
        service.packageName = info.packageName;
        service.applicationInfo = info.applicationInfo;
        service.permission = permission;
        service.exported = true;
        return service;
    }

    /** The key app's FileProvider, through which its storage service hands files to the apps. */
    private static ProviderInfo fileProvider(PackageInfo info) {
        ProviderInfo provider = new ProviderInfo();
        provider.name = FileProvider.class.getName();
        provider.authority = LIFE_PACKAGE + ".fileprovider";
        provider.packageName = LIFE_PACKAGE;
        provider.applicationInfo = info.applicationInfo;
        provider.grantUriPermissions = true;
        provider.metaData = new Bundle();
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        return provider;
    }

    /**
     * Starts a CryptoKeysService (a new instance over the same files) with its keys restored, and
     * answers the key client's binds with it.
     */
    public static CryptoKeysService startKeyService(Application app) {
        CryptoKeysService service = createKeyService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // its key restore
        Intent intent = keyServiceIntent();
        answer(app, intent, service.onBind(intent));
        return service;
    }

    /** The intent that names the key app's CryptoKeysService. */
    public static Intent keyServiceIntent() {
        return new Intent().setComponent(new ComponentName(LIFE_PACKAGE, CryptoKeysService.class.getName()));
    }

    /** The key app's CryptoKeysService as Android creates it, its key restore not yet run. */
    public static CryptoKeysService createKeyService() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        CryptoKeysService service = Robolectric.buildService(CryptoKeysService.class, keyServiceIntent()).create().get();
        // The exit-on-crash handler it sets belongs to the key app's own process.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return service;
    }

    private static void answer(Application app, Intent intent, IBinder binder) {
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : new ComponentName(LIFE_PACKAGE, AppUpdatesService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    /**
     * Runs the main looper, its clock in step with real time, while background threads work, until
     * done or maxMillis have passed; false on time out.
     */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Grants what the activity last asked for, as the user would, and tells it; false when it has
     * asked nothing new.
     */
    public static boolean grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastGranted) {
            return false;
        }
        lastGranted = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Launches the activity with a plain intent. */
    public static Activity launch(Class<? extends Activity> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** Launches the activity as the launcher would and follows the app until its screen settles. */
    public static Activity launch(Class<? extends Activity> activityClass, Intent intent) {
        screens.clear();
        controllers.clear();
        stopped.clear();
        screens.push(build(activityClass, intent));
        return settle();
    }

    /** Turns the device: the activity on top is made anew from its saved state, as Android does. */
    public static Activity rotate() {
        ActivityController<?> controller = controllers.remove(screens.pop());
        controller.recreate();
        controllers.put(controller.get(), controller);
        screens.push(controller.get());
        return settle();
    }

    /**
     * Runs until the screen stays the same for a while: grants the permissions asked, opens the
     * activities started (stopping the one they cover), goes back past finished ones (stopping them
     * and resuming the one below). Returns the activity on top.
     */
    public static Activity settle() {
        long end = System.currentTimeMillis() + SETTLE_MAX_MILLIS;
        long quietSince = System.currentTimeMillis();
        String last = "";
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            runUntil(() -> false, STEP_MILLIS);
            if (!screens.isEmpty()) {
                grantRequestedPermissions(screens.peek());
            }
            // Robolectric hands the newest start first; Android opens them in the order started.
            Deque<Intent> started = new ArrayDeque<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.push(next);
            }
            while (!started.isEmpty()) {
                open(started.pop());
            }
            // A finished activity leaves the stack, stopped as Android does.
            for (Activity screen : new ArrayList<>(screens)) {
                if (screen.isFinishing() && screens.size() > 1) {
                    back(screen, () -> { });
                }
            }
            String now = screens.isEmpty() ? "" : describe(screens.peek());
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            }
        }
        return screens.peek();
    }

    /** Goes back past a finished activity: it pauses, the one below comes back (onBack first), it stops. */
    private static void back(Activity finished, Runnable onBack) {
        screens.remove(finished);
        ActivityController<?> controller = controllers.remove(finished);
        if (stopped.remove(finished)) {
            return;
        }
        controller.pause();
        Activity below = screens.peek();
        if (stopped.remove(below)) {
            controllers.get(below).restart();
            onBack.run();
            controllers.get(below).resume();
        } else {
            onBack.run();
        }
        controller.stop();
    }

    private static Activity build(Class<? extends Activity> activityClass, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private static void open(Intent intent) {
        try {
            if (intent.getComponent() != null) {
                Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity covered = screens.peek();
                boolean cover = covered != null && stopped.add(covered);
                if (cover) {
                    controllers.get(covered).pause();
                }
                screens.push(build(activityClass, intent));
                if (cover) {
                    controllers.get(covered).stop();
                }
                return;
            }
        } catch (ClassNotFoundException e) {
            // another app's activity
        }
        Log.i(TAG, "Not an activity of the app, not opened: " + intent);
    }

    /** Runs the services the app started, as Android does: created once, then each start told. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesOf) {
            services.clear();
            servicesOf = app;
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().get());
                } catch (ClassNotFoundException e) {
                    Log.i(TAG, "Not a service of the app, not started: " + next);
                    continue;
                }
            }
            services.get(name).onStartCommand(next, 0, 1);
        }
    }

    /** The user touches the fingerprint sensor when the app asks; returns the screen then reached. */
    public static Activity fingerprint() {
        runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return settle();
    }

    /**
     * The activity the caller started for a result gives it, as the user leaves it: the app's own
     * (the scanner, opened on top) or, with its request, another app's.
     */
    public static Activity giveResult(Activity caller, Intent request, Intent data) {
        Activity top = settle();
        if (top == caller) {
            shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
        } else {
            top.finish();
            back(top, () -> shadowOf(caller).receiveResult(top.getIntent(), Activity.RESULT_OK, data));
        }
        return settle();
    }

    /** The scanner the app opened on top of the scanning screen reads a code. */
    public static Activity scan(Activity scanning, String contents) {
        return giveResult(scanning, null, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents));
    }

    /** The contacts app installed, its database holding one contact with its wallets ({key, type}). */
    public static void installContacts(String id, String name, String[]... wallets) {
        Contacts.contact = new Object[]{id, name};
        Contacts.wallets = wallets;
        PackageInfo contactsApp = new PackageInfo();
        contactsApp.packageName = "com.dranoren.clearnames";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(contactsApp);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The device's contacts database as the contacts app leaves it. */
    public static class Contacts extends ContentProvider {
        static Object[] contact;
        static String[][] wallets;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor found = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                found.addRow(contact);
                return found;
            }
            MatrixCursor data = new MatrixCursor(new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DISPLAY_NAME});
            for (String[] wallet : wallets) {
                data.addRow(new Object[]{"vnd.android.cursor.item/wallet", null, wallet[0], wallet[1], contact[1]});
            }
            return data;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The screen: the activity's class, then each visible text and value. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String value = null;
        if (view instanceof CompoundButton) {
            value = ((CompoundButton) view).getText() + " [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]";
        } else if (view instanceof EditText) {
            value = "[" + ((EditText) view).getText() + "]";
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            value = ((TextView) view).getText().toString();
        } else if (view instanceof ProgressBar) {
            value = "progress " + ((ProgressBar) view).getProgress();
        }
        if (value != null) {
            String id = view.getId() != View.NO_ID && view.getResources() != null ? safeName(view) : "";
            out.append("  ").append(view.getClass().getSimpleName()).append(id).append(": ").append(value).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Prints the screen reached. */
    public static void print(Activity activity) {
        System.out.println(describe(activity));
    }
}
