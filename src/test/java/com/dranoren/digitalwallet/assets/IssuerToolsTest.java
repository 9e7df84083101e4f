/*
 * Drives the asset screen's issuer tools end to end under Robolectric, against the test
 * application's ledger and S3 replacements. Each test creates the issuer account the wallet
 * derives for an asset code, opens that asset's screen, and acts through clicks, dialogs and
 * simulated fingerprints. Results are read straight from the ledger. The co-signing test depends
 * on call order. answerDialog accepts each confirmation as it appears, and coSignSaved then signs
 * the transaction most recently stored in the bucket, so it must run after the step that saved it.
 */
package com.dranoren.digitalwallet.assets;

import static com.dranoren.digitalwallet.TestBaseApplication.balance;
import static com.dranoren.digitalwallet.TestBaseApplication.openShop;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.SendActivity;
import com.dranoren.digitalwallet.activity.SignTransactionActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.responses.AccountResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import stubs.s3.S3Server.S3Object;

/** Issue and distribute an own asset, co-signers, lock the issuer, co-sign through S3. */
@RunWith(RobolectricTestRunner.class)
public class IssuerToolsTest {

    /** The user answers the dialog shown with its positive button. */
    private static void answerDialog() {
        // Polls for up to 10 s, because the dialog may appear only after background work. It must
        // both exist and be showing before its positive button is pressed.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the button run before the caller's next step looks at its
        // effects.
        Host.settle();
    }

    @Test
    public void distributeIssuesTheAssetToTheWallet() throws Exception {
        TestBaseApplication.startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        String issuer = dw.getIssuerAccount("GOLD").getAccountId();
        // The derived issuer address has no ledger account until it is created here with 10 of the
        // native asset. The issue and the lock both act on that account.
        TestBaseApplication.horizon.createAccount(issuer, "10");

        // Opens the GOLD screen for the issuer; tabDistribute leads to SendActivity.
        Activity shop = openShop(issuer, "GOLD", false);
        shop.findViewById(R.id.tabDistribute).performClick();
        Activity send = Host.settle();
        assertEquals(SendActivity.class, send.getClass());
        ((EditText) send.findViewById(R.id.tvCLRAmount)).setText("50");
        // The issuer is locked once the asset is issued.
        ((CheckBox) send.findViewById(R.id.lockIssuerCheckBox)).setChecked(true);
        // Checking the lock box raises a confirmation, which is accepted before the send is
        // pressed.
        answerDialog();
        send.findViewById(R.id.tvAction).performClick();
        // The send waits on the biometric prompt; the fingerprint lets it go ahead.
        Host.fingerprint();
        // The wallet holds exactly the 50 issued, printed with the ledger's seven decimals.
        assertEquals("50.0000000", balance(dw.getAccountId(), "GOLD").toPlainString());
        // A weight of 0 on the issuer's signer means its key can no longer sign, which is what the
        // lock box asked for.
        assertEquals(0, TestBaseApplication.ledger().accounts().account(issuer).getSigners()[0].getWeight());
        // The locked issuer's asset screen offers no issuer tools.
        assertEquals(View.GONE, openShop(issuer, "GOLD", false).findViewById(R.id.tabDistribute).getVisibility());
    }

    /**
     * Two co-signers raise the issuer's high threshold to 2. An issue then needs a second
     * signature: the transaction is stored in S3, and coSignSaved signs and submits it. The lock
     * goes through the same path.
     */
    @Test
    public void coSignersCompleteTheIssueThroughS3() throws Exception {
        TestBaseApplication.startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        String issuer = dw.getIssuerAccount("SILVER").getAccountId();
        TestBaseApplication.horizon.createAccount(issuer, "10");
        Activity shop = openShop(issuer, "SILVER", false);
        // The wallet itself and one more party become the issuer's co-signers.
        for (String signer : new String[]{dw.getAccountId(), KeyPair.random().getAccountId()}) {
            // Each round opens the add-signer dialog, whose view is the text field for the
            // signer's account id.
            shop.findViewById(R.id.addSigners).performClick();
            Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(signer);
            answerDialog();
            // The condition is never true, so this simply waits 3 s for the signer change to reach
            // the ledger before the next round.
            Host.runUntil(() -> false, 3000);
        }
        // After both rounds the high threshold is 2, so one signature no longer suffices.
        assertEquals(2, TestBaseApplication.ledger().accounts().account(issuer).getThresholds().getHighThreshold());

        shop.findViewById(R.id.tabDistribute).performClick();
        Activity send = Host.settle();
        ((EditText) send.findViewById(R.id.tvCLRAmount)).setText("25");
        // The issue of 25 needs the wallet's fingerprint, and then a confirmation that the
        // transaction was saved for the co-signers.
        send.findViewById(R.id.tvAction).performClick();
        Host.fingerprint();
        // Saved for the co-signers; the SMS app asking them is the host's.
        answerDialog();
        // Only one signature is on it so far, so nothing has reached the wallet yet.
        assertEquals("0.0000000", balance(dw.getAccountId(), "SILVER").toPlainString());
        // Signs the stored transaction a second time and submits it; only then do the 25 arrive.
        coSignSaved();
        assertEquals("25.0000000", balance(dw.getAccountId(), "SILVER").toPlainString());

        // The lock, co-signed the same way, leaves no signer but the master key, at weight 0.
        Host.launch(shop.getClass(), shop.getIntent()).findViewById(R.id.lockIssuer).performClick();
        // The lock raises two confirmations in turn, and each is accepted.
        answerDialog();
        answerDialog();
        // The lock transaction is co-signed from the bucket the same way as the issue.
        coSignSaved();
        // Only one signer is left, and its weight is 0.
        AccountResponse.Signer[] signers = TestBaseApplication.ledger().accounts().account(issuer).getSigners();
        assertEquals(1, signers.length);
        assertEquals(0, signers[0].getWeight());
    }

    /** A co-signer signs the transaction saved last from the Dashboard's sign button and submits it. */
    private static void coSignSaved() {
        // The bucket name comes from the app's own resources, so it is the same bucket the app
        // wrote to.
        String bucket = RuntimeEnvironment.getApplication().getString(R.string.S3bucket);
        // Picks the object with the latest lastModified, which is the transaction saved by the
        // step just before. If the bucket is empty, Collections.max throws.
        String key = Collections.max(TestBaseApplication.s3.objects(bucket).entrySet(),
                Comparator.comparing((Map.Entry<String, S3Object> e) -> e.getValue().lastModified)).getKey();
        Activity dashboard = Host.launch(DashboardActivity.class);
        // The Dashboard's sign button opens SignTransactionActivity, where the saved transaction's
        // key is typed in.
        dashboard.findViewById(R.id.ivSign).performClick();
        Activity sign = Host.settle();
        assertEquals(SignTransactionActivity.class, sign.getClass());
        ((EditText) sign.findViewById(R.id.lblScannedHash)).setText(key.substring("transactions/".length()));
        sign.findViewById(R.id.tvAction).performClick();
        // The first fingerprint signs the transaction.
        Host.fingerprint();
        // A second fingerprint completes the flow; the screen it leaves showing must be the
        // Dashboard.
        assertEquals(DashboardActivity.class, Host.fingerprint().getClass());
    }
}
