package com.dranoren.digitalwallet.assets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ScanOrganizationQRCodeActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: an organisation asset created from the organisation's QR code. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationAssetTest {

    @Test
    public void orgCodeCreatesTheIssuerPaysTheFeeAndIssuesTheAsset() throws Exception {
        StellarClient dw = AssetsHost.startAtDashboard();
        AssetsHost.ensureAccount(ExchangeTest.DW_ISSUER);
        double fees = AssetsHost.amount(ExchangeTest.DW_ISSUER, "NATIVE");
        Activity dashboard = Host.settle();
        dashboard.findViewById(R.id.assetOrganization).performClick();
        Activity scanning = Host.settle();
        assertEquals(ScanOrganizationQRCodeActivity.class, scanning.getClass());
        scanning.findViewById(R.id.scanOrgCodeView).performClick();
        // The scanner, opened by the app, reads the organisation's code.
        Activity capture = Host.settle();
        capture.finish();
        String code = ExchangeTest.DW_ISSUER + "||ACME|Acme+Org|1000|5000|42|false";
        shadowOf(scanning).receiveResult(capture.getIntent(), Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code));
        AssetsHost.fingerprint(); // the issuer account is created
        assertEquals(DashboardActivity.class, AssetsHost.fingerprint().getClass()); // the fee is paid
        assertEquals("1000.0000000", AssetsHost.balance(dw.getAccountId(), "ACME"));
        assertEquals(fees + 5, AssetsHost.amount(ExchangeTest.DW_ISSUER, "NATIVE"), 1e-7);
    }
}
