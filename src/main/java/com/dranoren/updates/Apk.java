/*
 * Reads the package name and version name from a package archive on disk and keeps them with the
 * file.
 */
package com.dranoren.updates;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.IOException;

/**
 * A downloaded package file and the package and version it holds.
 */
public class Apk {
    public final File file;
    public final String packageName;
    public final String versionName;

    public Apk(Context context, File file) throws IOException {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        // getPackageArchiveInfo returns null when the file can't be parsed as a package. That
        // becomes an IOException, so no half-filled Apk is created.
        if (info == null) throw new IOException("Not a package file: " + file);
        this.file = file;
        this.packageName = info.packageName;
        this.versionName = info.versionName;
    }
}
