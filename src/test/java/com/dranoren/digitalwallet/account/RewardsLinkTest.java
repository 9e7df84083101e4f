/*
 * These tests drive the app under Robolectric through Host. A view intent aimed at SplashActivity
 * plays the browser opening a link, and Host.launch follows the app until its screen settles. They
 * check three things: that a rewards link stores the wallet's account id as the member's key and
 * refuses a reused challenge, that the wallet list keeps a single pick after its rows are bound
 * again, and which URIs produce an updater intent. The first two tests begin at the dashboard
 * through TestBaseApplication.startAtDashboard.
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
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.activity.UpdateRewardsPkActivity;
import com.dranoren.digitalwallet.adapter.ChooseWalletAdapter;
import com.dranoren.digitalwallet.crypto.Wallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rewards link opened from the browser links the wallet's key to the rewards account; the
 * wallet list keeps the user's one pick.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsLinkTest {

    private static Activity openLink(String link) {
        // Setting the class makes the intent explicit, so Host.launch can build SplashActivity
        // from it. Host.launch clears its screen stack, so each link opens on a fresh stack.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Host.launch(SplashActivity.class, view);
    }

    @Test
    public void deepLinkLinksWalletKey() {
        // The user has the wallet open, then follows the link the rewards page shows.
        TestBaseApplication.startAtDashboard();
        String challenge = TestBaseApplication.api.rewardsChallenge("member-9");
        Activity screen = openLink("clearpay://clearunited/update/member-9/" + challenge);
        assertEquals(DashboardActivity.class, screen.getClass());
        String walletId = TestBaseApplication.dwWallet().getAccountId();
        // The key recorded for member-9 must be this wallet's account id.
        assertEquals(walletId, TestBaseApplication.rewardsKey("member-9"));
        assertEquals("member-9", UpdateRewardsPkActivity.getStoredAccountPref(screen));

        // A challenge is used once: the same link again is refused and the user is offered a retry.
        openLink("clearpay://clearunited/update/member-9/" + challenge);
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.updateRewardsFailure), shadowOf(retry).getMessage().toString());
    }

    @Test
    public void aPickedWalletIsTheOnlyOneTickedAndStaysPicked() {
        TestBaseApplication.startAtDashboard();
        Wallet.getWalletByName(RuntimeEnvironment.getApplication(), "Second Wallet");
        Activity screen = Host.launch(UpdateRewardsPkActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvChooseWallet);
        // Only rows laid out as children of the RecyclerView are visited; the row named "Second
        // Wallet" is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.nameTv)).getText().toString().equals("Second Wallet")) {
                list.getChildAt(i).performClick();
            }
        }
        Host.settle();
        // Back in front, the screen binds its rows again; the pick stays.
        list.getAdapter().notifyDataSetChanged();
        Host.settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.nameTv)).getText().toString();
            // The name is the failure message; each radio must be on exactly when its row is
            // "Second Wallet", so exactly one row is ticked.
            assertEquals(name, name.equals("Second Wallet"), ((CompoundButton) list.getChildAt(i).findViewById(R.id.radio)).isChecked());
        }
        assertEquals("Second Wallet", ((ChooseWalletAdapter) list.getAdapter()).getSelectedWallet().getName());
    }

    @Test
    public void onlyUpdateLinksOfTheRewardsHostOpenTheUpdater() {
        // The activity is built but never set up; it only serves as the context for building the
        // intent.
        Activity from = Robolectric.buildActivity(DashboardActivity.class).get();
        // Only the clearpay scheme with host clearunited and both path parts after update gives an
        // intent. Another scheme, another host or a missing challenge gives null.
        assertNotNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("clearpay://clearunited/update/A/C")));
        assertNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("https://clearunited/update/A/C")));
        assertNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("clearpay://other/update/A/C")));
        assertNull(UpdateRewardsPkActivity.createUpdateRewardsPublicKeyIntent(from, Uri.parse("clearpay://clearunited/update/A")));
    }
}
