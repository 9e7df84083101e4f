/*
 * Robolectric tests of the rewards deep link. openLink sends an ACTION_VIEW intent to
 * SplashActivity, so the splash screen is what receives the link and routes it. The first test
 * runs the whole flow against the test API's challenge, then replays the same link to check that
 * the challenge is refused a second time. The second test calls the updater's intent factory
 * directly to see which URIs it accepts.
 */
package com.dranoren.digitalwallet.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.activity.UpdateRewardsPkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rewards link opened from the browser links the wallet's key to the rewards account. */
@RunWith(RobolectricTestRunner.class)
public class RewardsLinkTest {

    private static Activity openLink(String link) {
        // setClass makes the intent explicit, so the launch does not depend on intent-filter
        // resolution for the link's scheme.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Host.launch(SplashActivity.class, view);
    }

    @Test
    public void deepLinkLinksWalletKey() {
        // The user has the wallet open, then follows the link the rewards page shows.
        TestBaseApplication.startAtDashboard();
        // The challenge is issued for one member id, and the link must carry that same id in the
        // path segment just before it.
        String challenge = TestBaseApplication.api.rewardsChallenge("member-9");
        Activity screen = openLink("clearpay://clearunited/update/member-9/" + challenge);
        assertEquals(DashboardActivity.class, screen.getClass());
        String walletId = TestBaseApplication.dwWallet().getAccountId();
        // After the link is followed, the rewards side holds the wallet's account id as this
        // member's key, and the app's stored preference holds the member id.
        assertEquals(walletId, TestBaseApplication.rewardsKey("member-9"));
        assertEquals("member-9", UpdateRewardsPkActivity.getStoredAccountPref(screen));

        // A challenge is used once: the same link again is refused and the user is offered a retry.
        openLink("clearpay://clearunited/update/member-9/" + challenge);
        // The replayed link does not move the user on; the newest dialog is expected to carry
        // exactly the failure text.
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.updateRewardsFailure), shadowOf(retry).getMessage().toString());
    }

    @Test
    public void onlyUpdateLinksOfTheRewardsHostOpenTheUpdater() {
        Activity from = Robolectric.buildActivity(DashboardActivity.class).get();
        // Only the expected scheme and host, with both segments after "update", give an intent.
        // Each null case changes one thing: another scheme, another host, or a missing last
        // segment.
        assertNotNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("clearpay://clearunited/update/A/C")));
        assertNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("https://clearunited/update/A/C")));
        assertNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("clearpay://other/update/A/C")));
        assertNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("clearpay://clearunited/update/A")));
    }
}
