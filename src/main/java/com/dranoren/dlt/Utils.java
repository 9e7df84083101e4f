/*
 * Checks Build.BRAND against two fixed brand names, ignoring case.
 */
package com.dranoren.dlt;

import android.os.Build;

/**
 * Tells which kind of device the app runs on, from the build's brand.
 */
public class Utils {
    private static final String CLEAR_BRAND = "clear";
    private static final String HAWAIIAN_BRAND = "hawaiian";

    public static boolean isClearDevice() {
        // Calling equalsIgnoreCase on the constant gives false, not an exception, when BRAND is
        // null.
        return CLEAR_BRAND.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHawaiianPhone() {
        return HAWAIIAN_BRAND.equalsIgnoreCase(Build.BRAND);
    }
}
