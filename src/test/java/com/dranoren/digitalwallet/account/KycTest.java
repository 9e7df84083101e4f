/*
 * Walks through the KYC sign-up screen by screen, starting from the card information screen. At
 * each step it fills the fields, presses next and checks which screen follows. At the end it
 * checks the email, the started flag and the saved pre-fill file. It then reopens the card screen
 * twice, once before and once after the API replacement approves the app's DID, and checks the
 * invite status each time.
 */
package com.dranoren.digitalwallet.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.CardInfoActivity;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.KycAddressActivity;
import com.dranoren.digitalwallet.activity.KycEmailActivity;
import com.dranoren.digitalwallet.activity.KycInfoActivity;
import com.dranoren.digitalwallet.activity.KycInfoCompletedActivity;
import com.dranoren.digitalwallet.activity.KycUserNamesActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.model.KycPreFill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The card's information screen and the KYC sign-up, through the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class KycTest {

    /**
     * Sets the field's text directly, with no typing events.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Host.settle returns whatever screen is on top once the app is at rest, so callers check its
     * class.
     */
    private static Activity next(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return Host.settle();
    }

    private static String status(Activity cardInfo) {
        return ((TextView) cardInfo.findViewById(R.id.lblCurrentStatus)).getText().toString();
    }

    @Test
    public void signUpStartsKycAndCardInfoFollowsTheInvite() {
        Activity dashboard = TestBaseApplication.startAtDashboard();
        Activity screen = Host.launch(CardInfoActivity.class, CardInfoActivity.getTransitionIntent(dashboard));
        // Before the sign-up, the card screen shows the KYC status text.
        assertEquals(screen.getString(R.string.infoKycCurrentStatus), status(screen));

        screen = next(screen, R.id.rlContinueButton);
        assertEquals(KycInfoActivity.class, screen.getClass());
        screen = next(screen, R.id.rlContinueButton);
        assertEquals(KycUserNamesActivity.class, screen.getClass());
        type(screen, R.id.txtFirstName, "Ann");
        type(screen, R.id.txtMiddleName, "B");
        type(screen, R.id.txtLastName, "Lee");
        screen = next(screen, R.id.button_next);
        assertEquals(KycAddressActivity.class, screen.getClass());
        type(screen, R.id.txtAddressLine1, "1 Main St");
        type(screen, R.id.txtCity, "Springfield");
        // The country is picked from R.array.countries, then the state from that country's array.
        screen.findViewById(R.id.txtCountry).performClick();
        // Position 1 of the countries list is the choice that the saved address later reads back
        // as "CA".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        screen.findViewById(R.id.txtState).performClick();
        // The state list depends on the country chosen just above, so it must be opened after the
        // country is picked.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        type(screen, R.id.txtZipCode, "K1A 0B1");
        screen.findViewById(R.id.txtAddressType).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        screen = next(screen, R.id.button_next);
        assertEquals(KycEmailActivity.class, screen.getClass());
        type(screen, R.id.txtEmail, "ann@example.com");
        screen = next(screen, R.id.button_next);
        assertEquals(KycInfoCompletedActivity.class, screen.getClass());
        assertEquals("ann@example.com", ValueSettingsActivity.getNotificationEmail());
        assertEquals(true, KycInfoActivity.hasKycStarted());
        // The pre-fill file is read back with the app's keys; the check shows the sign-up stored
        // the country code and the last name.
        KycPreFill saved = KycPreFill.fromFile(screen, BaseApplication.getInstance().getAppKeys());
        assertEquals("CA", saved.getAddress().getCountry());
        assertEquals("Lee", saved.getLastName());
        // The completed screen's next leads back to the dashboard.
        assertEquals(DashboardActivity.class, next(screen, R.id.button_next).getClass());

        // The invite is pending until the KYC provider approves it; Continue is offered no more.
        screen = Host.launch(CardInfoActivity.class, CardInfoActivity.getTransitionIntent(dashboard));
        assertEquals(screen.getString(R.string.infoInviteStatusPending), status(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rlContinueButton).getVisibility());
        // The approval is keyed by the DID of the app's keys, the same identity the sign-up was
        // made under.
        TestBaseApplication.api.approveKyc(BaseApplication.getInstance().getAppKeys().getDid());
        screen = Host.launch(CardInfoActivity.class, CardInfoActivity.getTransitionIntent(dashboard));
        // After approval, the invite shows as used.
        assertEquals(screen.getString(R.string.infoInviteStatusUsed), status(screen));
    }
}
