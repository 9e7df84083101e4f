package com.dranoren.digitalwallet.assets;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.SendActivity;
import com.dranoren.digitalwallet.activity.SignTransactionActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.stellar.sdk.KeyPair;

/** J7: issue and distribute an own asset, co-signers, lock the issuer; J13: co-sign through S3. */
@RunWith(RobolectricTestRunner.class)
public class IssuerToolsTest {

    @Test
    public void distributeIssuesTheAssetToTheWallet() throws Exception {
        StellarClient dw = AssetsHost.startAtDashboard();
        String issuer = dw.getIssuerAccount("GOLD").getAccountId();
        TestBaseApplication.horizon.createAccount(issuer, "10");

        Activity shop = Host.launch(ShopActivity.class, ShopActivity.createShopTransition(
                RuntimeEnvironment.getApplication(), AssetsHost.DW_WALLET, issuer, "GOLD", false));
        shop.findViewById(R.id.tabDistribute).performClick();
        Activity send = Host.settle();
        assertEquals(SendActivity.class, send.getClass());
        ((EditText) send.findViewById(R.id.tvCLRAmount)).setText("50");
        // The issuer is locked once the asset is issued.
        ((CheckBox) send.findViewById(R.id.lockIssuerCheckBox)).setChecked(true);
        AssetsHost.answerDialog();
        send.findViewById(R.id.tvAction).performClick();
        AssetsHost.fingerprint();
        assertEquals("50.0000000", AssetsHost.balance(dw.getAccountId(), "GOLD"));
        assertEquals(0, AssetsHost.account(issuer).getSigners()[0].getWeight());
    }

    @Test
    public void coSignersCompleteTheIssueThroughS3() throws Exception {
        StellarClient dw = AssetsHost.startAtDashboard();
        String issuer = dw.getIssuerAccount("SILVER").getAccountId();
        TestBaseApplication.horizon.createAccount(issuer, "10");
        Activity shop = Host.launch(ShopActivity.class, ShopActivity.createShopTransition(
                RuntimeEnvironment.getApplication(), AssetsHost.DW_WALLET, issuer, "SILVER", false));
        // The wallet itself and one more party become the issuer's co-signers.
        for (String signer : new String[]{dw.getAccountId(), KeyPair.random().getAccountId()}) {
            shop.findViewById(R.id.addSigners).performClick();
            Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(signer);
            AssetsHost.answerDialog();
            Host.runUntil(() -> false, 3000);
        }
        assertEquals(2, AssetsHost.account(issuer).getThresholds().getHighThreshold());

        shop.findViewById(R.id.tabDistribute).performClick();
        Activity send = Host.settle();
        ((EditText) send.findViewById(R.id.tvCLRAmount)).setText("25");
        send.findViewById(R.id.tvAction).performClick();
        AssetsHost.fingerprint();
        // Saved for the co-signers; the SMS app asking them is the host's.
        AssetsHost.answerDialog();
        String bucket = RuntimeEnvironment.getApplication().getString(R.string.S3bucket);
        String key = TestBaseApplication.s3.objects(bucket).lastKey();
        assertEquals("0.0000000", AssetsHost.balance(dw.getAccountId(), "SILVER"));

        // J13: the co-signer signs it from the Dashboard's sign button and submits it.
        Activity dashboard = Host.launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        dashboard.findViewById(R.id.ivSign).performClick();
        Activity sign = Host.settle();
        assertEquals(SignTransactionActivity.class, sign.getClass());
        ((EditText) sign.findViewById(R.id.lblScannedHash)).setText(key.substring("transactions/".length()));
        sign.findViewById(R.id.tvAction).performClick();
        AssetsHost.fingerprint();
        assertEquals(DashboardActivity.class, AssetsHost.fingerprint().getClass());
        assertEquals("25.0000000", AssetsHost.balance(dw.getAccountId(), "SILVER"));
    }
}
