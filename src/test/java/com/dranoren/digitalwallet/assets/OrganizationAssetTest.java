/*
 * Creates an organisation asset from a scanned organisation QR code, starting from a real touch on
 * the Dashboard row. A code for an asset the wallet already holds leaves the scanning screen open.
 * A new code leads through two fingerprints: one creates the issuer account, the other pays the
 * fee. The test then checks the wallet's new balance, the increase in DW_ISSUER's native balance,
 * and the home domain set on the new issuer.
 */
package com.dranoren.digitalwallet.assets;

import static com.dranoren.digitalwallet.TestBaseApplication.DW_ISSUER;
import static com.dranoren.digitalwallet.TestBaseApplication.balance;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ScanOrganizationQRCodeActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

/** An organisation asset created from the organisation's QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OrganizationAssetTest {

    /**
     * Runs on a fixed 411×891 dp screen, so the row's position and the scroll needed to reach it
     * do not change between runs.
     */
    @Test
    public void orgCodeCreatesTheIssuerPaysTheFeeAndIssuesTheAsset() throws Exception {
        TestBaseApplication.startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        // DW_ISSUER must have an account before its native balance is read as the baseline for the
        // fee.
        TestBaseApplication.ensureAccount(DW_ISSUER);
        // The baseline against which the fee is measured at the end.
        BigDecimal fees = balance(DW_ISSUER, "NATIVE");
        Activity dashboard = Host.settle();
        // The user's touch at the centre of the "Create an organization asset" row.
        View row = dashboard.findViewById(R.id.assetOrganization);
        // Scrolls the row fully into view immediately. The touch below is hit-tested against real
        // coordinates, so an off-screen row would miss.
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true); // scrolled to
        Host.settle();
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's centre in window coordinates. For example, a row at (0, 1200) of size 411×80
        // gives x = 205.5 and y = 1240.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP 50 ms later at the same point form a tap. This goes through touch
        // dispatch rather than performClick.
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Activity scanning = Host.settle();
        assertEquals(ScanOrganizationQRCodeActivity.class, scanning.getClass());
        // A first code, naming its own home domain, is for an asset that exists already: the screen stays.
        TestBaseApplication.horizon.credit(dw.getAccountId(), "OLD:" + DW_ISSUER, "1");
        scanning.findViewById(R.id.scanOrgCodeView).performClick();
        // Host.scan returns the screen left showing; the scanning activity itself means the scan
        // was turned away.
        assertEquals(scanning, Host.scan(scanning, DW_ISSUER + "||OLD|Old+Org|1|1|1|false|old.example"));
        scanning.findViewById(R.id.scanOrgCodeView).performClick();
        // The scanner, opened by the app, reads the organisation's code.
        Host.scan(scanning, DW_ISSUER + "||ACME|Acme+Org|1000|5000|42|false");
        // The first fingerprint creates the issuer account.
        Host.fingerprint(); // the issuer account is created
        // The second fingerprint pays the fee and returns to the Dashboard.
        assertEquals(DashboardActivity.class, Host.fingerprint().getClass()); // the fee is paid
        assertEquals("1000.0000000", balance(dw.getAccountId(), "ACME").toPlainString());
        // DW_ISSUER receives 5 native; the 1e-7 tolerance absorbs double rounding in the
        // comparison.
        assertEquals(fees.doubleValue() + 5, balance(DW_ISSUER, "NATIVE").doubleValue(), 1e-7);
        // The issuer was created inside the flow, so its id is found by asking the ledger for ACME
        // assets and taking the first record.
        String issuer = TestBaseApplication.ledger().assets().assetCode("ACME").execute().getRecords().get(0).getAssetIssuer();
        // The new issuer's home domain is built from the asset code.
        assertEquals("ACME.wallet.example", TestBaseApplication.ledger().accounts().account(issuer).getHomeDomain());
    }
}
