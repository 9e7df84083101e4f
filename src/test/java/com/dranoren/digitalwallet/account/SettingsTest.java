/*
 * Robolectric tests of the settings screen reached through the dashboard's settings icon. The
 * first test changes rows through their list dialogs with choose. It then checks each change where
 * it is read back: the static helpers of ValueSettingsActivity, SharedPrefs, and the update check
 * that the settings start. The second test first builds state elsewhere (a received payment and a
 * linked rewards key) and checks how the rows show it. It then resets the stored transactions and
 * confirms the shop's history is empty.
 */
package com.dranoren.digitalwallet.account;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.dlt.SharedPrefs;
import com.dranoren.updates.UpdateInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.stellar.sdk.KeyPair;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * The settings screen from the Dashboard: network, API server, base asset, email, update check
 * and beta updates, the linked rewards key, the app's DID, resetting the stored history.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks a row, then clicks the list item at index item in the newest dialog, using item as
     * both position and id. This works only if that row opens a list dialog and it is the latest
     * one shown.
     */
    private static void choose(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
    }

    /**
     * Returns the view's current text as a String; the view must be a TextView or the cast throws.
     */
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

        // Item 1 of the network list selects the test network, which isTestNet then reports.
        choose(settings, R.id.rlNetwork, 1);
        assertTrue(ValueSettingsActivity.isTestNet(settings));
        choose(settings, R.id.rlApiServer, 1);
        // BaseApplication picks the demo server at the next start by this key and value.
        assertEquals(settings.getString(R.string.valueSettingsDemo),
                SharedPrefs.getInstance(settings).getValue(Constants.IS_DEMO_PREFS_KEY));
        assertEquals(settings.getString(R.string.valueSettingsDemo), text(settings, R.id.ddlApiServer));

        ((TextView) settings.findViewById(R.id.txtEmail)).setText("ann@example.com");
        // Enrolled in beta updates, the check asks the beta update service, whose repository
        // has an important update of unknown version.
        ((CompoundButton) settings.findViewById(R.id.switchBetaUpdates)).setChecked(true);
        // The descriptor is stored as JSON in the fake storage under the beta bucket, at the key
        // built from the package name plus "/latest/betaVersion". It is written before the click
        // so that the check finds it.
        TestBaseApplication.s3.put("dranoren.marketplace.beta", settings.getPackageName() + "/latest/betaVersion",
                new Gson().toJson(new UpdateInfo(settings.getPackageName(), "next", 0, 100, 0, 0, 0)).getBytes(UTF_8));
        settings.findViewById(R.id.rlCheckUpdates).performClick();
        // The check restarts through SplashActivity with resetUpdateInterval set. Peeking reads
        // the started intent without removing it from Robolectric's queue.
        Intent update = shadowOf(settings.getApplication()).peekNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("resetUpdateInterval", false));
        Activity check = Host.settle(); // the update check opens on top of the settings
        // The status label is polled for up to 10000 ms and must end on the unknown-status text.
        assertTrue(Host.runUntil(() -> text(check, R.id.txtStatusLabel).equals(check.getString(R.string.updatesStatusUnknown)), 10000));
        // No explicit save step is taken, yet the typed email is expected through the static
        // getter by the time the check has run.
        assertEquals("ann@example.com", ValueSettingsActivity.getNotificationEmail());
    }

    @Test
    public void rowsShowTheRewardsKeyAndDidAndResetTheHistory() throws Exception {
        TestBaseApplication.startAtDashboard();
        String wallet = TestBaseApplication.dwWallet().getAccountId();
        KeyPair payer = KeyPair.random();
        TestBaseApplication.ensureAccount(payer.getAccountId());
        // A funded random account pays the wallet 1 native unit, so the history holds a
        // transaction for the reset to clear.
        TestBaseApplication.pay(payer, wallet, "native", "1");
        Host.runStartedServices(); // the payments service stores the payment
        // The user follows the rewards link, which links the wallet's key to member-3.
        Activity dashboard = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("clearpay://clearunited/update/member-3/"
                + TestBaseApplication.api.rewardsChallenge("member-3"))).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        dashboard.findViewById(R.id.ivSettings).performClick();
        Activity settings = Host.settle();
        // The rewards row shows the wallet's id in pretty-printed form. The updated date must
        // contain today's date in the default locale's medium format.
        assertEquals(StellarClient.prettyPrintAccountId(wallet), text(settings, R.id.lblRewardsPK));
        assertTrue(text(settings, R.id.lblUpdatedDate).contains(LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))));

        settings.findViewById(R.id.rlGetDid).performClick();
        // The DID row opens a dialog whose message is exactly the DID of the app's keys.
        assertEquals(TestBaseApplication.getInstance().getAppKeys().getDid(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        settings.findViewById(R.id.rlResetTransactions).performClick();
        // runUntil's result is not asserted here, so the empty history below is the real check of
        // the reset.
        Host.runUntil(() -> "The stored transactions were reset.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The shop for the native asset lists the wallet's earlier transactions; after the reset
        // its adapter must hold none.
        RecyclerView history = TestBaseApplication.openShop(null, "NATIVE", false).findViewById(R.id.previousTransactionHistoryRv);
        assertEquals(0, history.getAdapter().getItemCount());
    }
}
