/*
 * Builds a map from each installed package whose name starts with com.dranoren. to its version
 * code and writes it as JSON to a file in the app's cache directory. It then passes that file,
 * BUCKET and a key made from the device's Android ID to an AwsPublicUploader, and runs it.
 */
package com.dranoren.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import com.dranoren.dstorage.AwsStaticCredentials;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reports the versions of the dranoren apps installed on this device to the updates repository,
 * so the marketplace knows what the device runs.
 */
public class ClearAppsVersionUploader {
    private static final String TAG = "ClearAppsVersionUploader";
    private static final String BUCKET = "dranoren.marketplace";

    private final Context context;

    public ClearAppsVersionUploader(Context context) {
        this.context = context;
    }

    public void sendVersionFile() {
        // A TreeMap keeps the JSON keys in package-name order, so the same installed set always
        // gives the same file.
        Map<String, Long> versions = new TreeMap<>();
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
            if (pi.packageName.startsWith("com.dranoren.")) versions.put(pi.packageName, pi.getLongVersionCode());
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        File file = new File(context.getCacheDir(), "installed-versions.json");
        try {
            Files.write(file.toPath(), new Gson().toJson(versions).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Unable to write the installed versions file.", e);
            return;
        }
        // For an Android ID of abc the key is devices/abc/versions. When the write fails the
        // method has already returned, so no upload is started in that call.
        new AwsPublicUploader(BUCKET, String.format("devices/%s/versions", device), new AwsStaticCredentials(context).provider(),
                null, file, uploaded -> {
            Log.i(TAG, "Installed versions sent: " + uploaded);
            return null;
        }).execute();
    }
}
