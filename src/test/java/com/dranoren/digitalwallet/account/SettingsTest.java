package com.dranoren.digitalwallet.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.dlt.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: the settings screen from the Dashboard: network, API server, base asset, email, update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void choose(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreSavedWhereTheAppReadsThem() {
        Activity dashboard = TestBaseApplication.startAtDashboard();
        dashboard.findViewById(R.id.ivSettings).performClick();
        Activity settings = Host.settle();
        assertEquals(ValueSettingsActivity.class, settings.getClass());
        assertEquals("NATIVE", text(settings, R.id.lblChosenBaseAsset));

        choose(settings, R.id.rlNetwork, 1);
        assertTrue(ValueSettingsActivity.isTestNet(settings));
        choose(settings, R.id.rlApiServer, 1);
        // BaseApplication picks the demo server at the next start by this key and value.
        assertEquals(settings.getString(R.string.valueSettingsDemo),
                SharedPrefs.getInstance(settings).getValue(Constants.IS_DEMO_PREFS_KEY));
        assertEquals(settings.getString(R.string.valueSettingsDemo), text(settings, R.id.ddlApiServer));

        ((TextView) settings.findViewById(R.id.txtEmail)).setText("ann@example.com");
        settings.findViewById(R.id.rlCheckUpdates).performClick();
        Intent update = shadowOf(settings.getApplication()).peekNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("resetUpdateInterval", false));
        Host.settle(); // the update check opens on top of the settings
        assertEquals("ann@example.com", ValueSettingsActivity.getNotificationEmail());
    }
}
