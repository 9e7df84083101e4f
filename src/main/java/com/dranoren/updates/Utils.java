/*
 * Each method returns whatever the same-named static method of com.dranoren.dlt.Utils returns, and
 * does nothing more.
 */
package com.dranoren.updates;

/**
 * Device checks of the updates library; the key library answers them.
 */
public class Utils {
    public static boolean isClearDevice() {
        return com.dranoren.dlt.Utils.isClearDevice();
    }

    public static boolean isHawaiianPhone() {
        return com.dranoren.dlt.Utils.isHawaiianPhone();
    }
}
