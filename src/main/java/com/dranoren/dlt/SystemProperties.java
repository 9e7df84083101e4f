/*
 * Reads the device serial through reflection, trying ro.serialno, then ro.boot.serialno, then
 * falling back to Build.UNKNOWN.
 */
package com.dranoren.dlt;

import android.os.Build;
import android.util.Log;

/**
 * Reads device properties through the hidden android.os.SystemProperties.
 */
public class SystemProperties {
    private static final String TAG = "SystemProperties";

    /**
     * The device serial, or Build.UNKNOWN when the property cannot be read.
     */
    public static String getSerialNumber() {
        String serial = get("ro.serialno");
        // An empty value counts as missing, so the boot property is tried for both null and empty.
        if (serial == null || serial.isEmpty()) {
            serial = get("ro.boot.serialno");
        }
        return serial == null || serial.isEmpty() ? Build.UNKNOWN : serial;
    }

    private static String get(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // The hidden method is static, so it is invoked with a null target; any reflection
            // failure is logged and yields null.
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Log.w(TAG, "Unable to read system property " + key, e);
            return null;
        }
    }
}
