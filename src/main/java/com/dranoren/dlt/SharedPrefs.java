/*
 * Reads and writes strings, longs, string sets and booleans in one private preferences file, gives
 * defaults for missing keys, and maps server addresses to saved replacements.
 */
package com.dranoren.dlt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings store, a thin wrapper over its SharedPreferences.
 */
public class SharedPrefs {
    private static final String PREFS_NAME = "com.dranoren.dlt.prefs";

    private final SharedPreferences prefs;

    /**
     * Uses the application context so the wrapper keeps no Activity alive; every instance opens
     * the same named file, so values written through one are seen by all.
     */
    private SharedPrefs(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPrefs getInstance(Context context) {
        return new SharedPrefs(context);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String getValue(String key) {
        return prefs.getString(key, null);
    }

    public void saveValue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value without waiting.
        prefs.edit().putString(key, value).apply();
    }

    public void rmValue(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * 0 when nothing is stored under the key.
     */
    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Null when nothing is stored under the key; otherwise a copy that may be changed.
     */
    public Set<String> getSet(String key) {
        Set<String> set = prefs.getStringSet(key, null);
        // Copied because callers must not change the set that SharedPreferences returns.
        return set == null ? null : new HashSet<>(set);
    }

    public void saveSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The address to reach a server the code names at: the one saved under
     * "settings/server/" + address (for instance a replacement on this machine), else the address.
     */
    public static String server(Context context, String address) {
        // Example: with "settings/server/A" saved as "B", server(context, "A") gives "B"; with
        // nothing saved it gives "A".
        String saved = getInstance(context).getValue("settings/server/" + address);
        return saved != null ? saved : address;
    }
}
