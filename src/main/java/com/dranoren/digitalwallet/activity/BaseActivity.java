/*
 * Gives the wallet screens a shared base: a process-wide client and contact filter held in static
 * fields, an asset code that subclasses set, and helpers for the toolbar, the action bar title and
 * toasts raised from background threads. hideDisplayTitle does nothing when there is no action
 * bar.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.StellarClient;

/**
 * Base of the wallet's screens. The static client and contact filter are shared between screens;
 * a null contactWallet means the history is not filtered by a contact.
 */
public class BaseActivity extends AppCompatActivity {
    public static StellarClient crypto;
    public static String contactWallet;

    /**
     * Set by subclasses (ShopActivity fills it from its launch intent); getAssetString returns it
     * as is, null included.
     */
    protected String assetCode;

    /**
     * The wallet this screen works on; screens with their own client override this.
     */
    public StellarClient getWallet() {
        return crypto;
    }

    public String getAssetString() {
        return assetCode;
    }

    /**
     * Shows a toast on the activity's UI thread, so it can be called from any thread.
     */
    public static void threadSafeToast(Activity activity, String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Uses the layout's toolbar, when it has one, as the action bar.
     */
    protected void toolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // findViewById gives null when the layout has no toolbar view, and such layouts keep the
        // theme's action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void hideDisplayTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }
}
