// Stands in for the Buglife bug-reporting SDK (a service that can't be had here): initialisation only.
package com.buglife.sdk;

import android.app.Application;
import android.util.Log;

public final class Buglife {
    private static final String TAG = "Buglife";

    private Buglife() {
    }

    /**
     * Only logs in this stub; the SDK itself starts bug reporting.
     */
    public static void initWithApiKey(Application application, String apiKey) {
        Log.d(TAG, "Bug reporting is not available in this build.");
    }
}
