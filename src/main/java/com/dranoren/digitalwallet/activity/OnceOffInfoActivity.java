/*
 * Static helpers, not an activity, that remember when an item identified by TAG was last shown.
 * The time is kept in SharedPrefs under "info/shown/<TAG>". hasShowTimeElapsed decides whether the
 * item is due again, and registerShown restarts its waiting period.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Context;

import com.dranoren.dlt.SharedPrefs;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

public class OnceOffInfoActivity {

    public static boolean hasShowTimeElapsed(Context appContext, String TAG) {
        // Uses a default period of 10 days.
        return hasShowTimeElapsed(appContext, TAG, 10, TimeUnit.DAYS);
    }

    public static boolean hasShowTimeElapsed(Context appContext, String TAG, int frequency,
            TimeUnit unit) {
        SharedPrefs prefs = SharedPrefs.getInstance(appContext);
        long lastShownTime = prefs.getLong(getLastShowTimePrefsKey(TAG));
        // The result is true only when unit is non-null, frequency is above 0, and more than the
        // period has passed. For example, with 10 days (864,000,000 ms) and a last show 11 days
        // ago (950,400,000 ms), it returns true. A null unit or a frequency of 0 or less always
        // gives false. A stored time of 0 makes the elapsed time the whole epoch value, so it
        // counts as elapsed.
        if ((unit != null && frequency >= 0) || lastShownTime <= 0) {
            return unit != null && frequency > 0 && ((Instant.now().toEpochMilli() - lastShownTime) > unit.toMillis(frequency));
        }
        return false;
    }

    /**
     * Must be called after showing the item; otherwise the elapsed check keeps measuring from the
     * previous time.
     */
    public static void registerShown(Context appContext, String TAG) {
        SharedPrefs prefs = SharedPrefs.getInstance(appContext);
        prefs.saveLong(getLastShowTimePrefsKey(TAG), Instant.now().toEpochMilli());
    }

    private static String getLastShowTimePrefsKey(String TAG) {
        return String.format("info/shown/%s", TAG);
    }
}
