/*
 * Copies a package's bytes from a content URI into a new PackageInstaller session, commits the
 * session and reports the outcome through the status callback. The session callback is registered
 * before commit, so the finish event cannot be missed, and it reacts only to its own session id.
 * isExtensionOk is a separate check that tests only whether the package name is installed, with no
 * version test.
 */
package com.dranoren.updates;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Installs a downloaded package with the device's package installer, once the privileged
 * installer extension is present. The status callback gets INSTALL_COMPLETE when the session
 * finishes with success, else a failure message.
 */
public class PrivilegedInstaller {
    private static final String TAG = "PrivilegedInstaller";
    /**
     * Serves both as the action of the commit broadcast and as the success value given to the
     * status callback.
     */
    static final String ACTION_INSTALL_COMPLETE = "com.dranoren.marketplace.installer.Installer.action.INSTALL_COMPLETE";

    private final Context context;
    private final Apk apk;
    private final Function<String, Void> statusCallback;

    public PrivilegedInstaller(Context context, Apk apk, Function<String, Void> statusCallback) {
        this.context = context;
        this.apk = apk;
        this.statusCallback = statusCallback;
    }

    public static boolean isExtensionOk(Context context) {
        try {
            context.getPackageManager().getPackageInfo(AppUpdatesService.EXTENSION_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Privileged installer extension is not installed.");
            return false;
        }
    }

    public void installPackageInternal(Uri uri) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(apk.packageName);
        int sessionId = installer.createSession(params);
        // The session is closed when this block ends, after commit has handed it to the installer.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = session.openWrite(apk.file.getName(), 0, apk.file.length())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override public void onCreated(int id) { }
                @Override public void onBadgingChanged(int id) { }
                @Override public void onActiveChanged(int id, boolean active) { }
                @Override public void onProgressChanged(int id, float progress) { }

                @Override
                public void onFinished(int id, boolean success) {
                    // The installer reports other sessions to this callback too, so only this
                    // session's id counts.
                    if (id != sessionId) return;
                    // Unregistering first means the status callback runs only once per install.
                    installer.unregisterSessionCallback(this);
                    statusCallback.apply(success ? ACTION_INSTALL_COMPLETE : "The package installer did not install " + apk.packageName + ".");
                }
            });
            // setPackage limits the broadcast to this app. Using the session id as the request
            // code keeps the PendingIntents of concurrent installs apart.
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(ACTION_INSTALL_COMPLETE).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pending.getIntentSender());
        }
    }
}
