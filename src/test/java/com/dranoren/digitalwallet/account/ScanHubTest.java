/*
 * One end-to-end test reads the merchant's native balance first and checks it after each payment
 * the scanner makes. An unknown code shows a toast. A merchant code confirmed by fingerprint pays
 * 2.5, and an unsigned transaction carried in a QR is shown in the prompt and, once signed, pays 1
 * more. A challenge|account code links the wallet's key to that rewards account and returns to the
 * dashboard.
 */
package com.dranoren.digitalwallet.account;

import static com.dranoren.digitalwallet.TestBaseApplication.balance;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ScanQRCodeActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.Network;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
/** The scan hub pays a merchant, signs a transaction and opens the rewards link. */
@RunWith(RobolectricTestRunner.class)
public class ScanHubTest {
    /**
     * The merchant is the issuer account; ensureAccount makes sure it exists on the ledger before
     * it is paid.
     */
    private static final String MERCHANT = TestBaseApplication.DW_ISSUER;

    @Test
    public void scannedCodesPayMerchantSignTransactionAndLinkRewards() throws Exception {
        TestBaseApplication.ensureAccount(MERCHANT);
        BigDecimal merchant = balance(MERCHANT, "NATIVE");
        Activity dashboard = TestBaseApplication.startAtDashboard();
        String walletId = TestBaseApplication.dwWallet().getAccountId();

        Activity scanning = openScanner(dashboard);
        assertEquals(ScanQRCodeActivity.class, scanning.getClass());
        // Scanned codes are pipe-separated fields; this one fits no known format.
        Host.scan(scanning, "not|a|known|code|at all");
        assertEquals(scanning.getString(R.string.scanCodeUnknownFormat), ShadowToast.getTextOfLatestToast());

        // The scan view is clicked before each scan so that the scanner is opened again on top of
        // the scanning screen.
        scanning.findViewById(R.id.scanCodeView).performClick();
        // Amount 2.5, so after the fingerprint the merchant holds its starting balance plus 2.5.
        Host.scan(scanning, "digitalworld|2.5|bill|42");
        Host.fingerprint();
        assertEquals(merchant.add(new BigDecimal("2.5")), balance(MERCHANT, "NATIVE"));

        // A transaction another party built for this wallet to sign, as its QR carries it.
        Transaction unsigned = new TransactionBuilder(TestBaseApplication.ledger().accounts().account(walletId),
                new Network(TestBaseApplication.DW_PASSPHRASE))
                .addOperation(new PaymentOperation.Builder(MERCHANT, new AssetTypeNative(), "1").build())
                .setBaseFee(100).setTimeout(0).build();
        // The QR carries the UTF-8 bytes of the base64 envelope XDR encoded in base64 once more,
        // so the text is encoded twice.
        String qr = Base64.getEncoder().encodeToString(unsigned.toEnvelopeXdrBase64().getBytes(StandardCharsets.UTF_8));
        scanning.findViewById(R.id.scanCodeView).performClick();
        Host.scan(scanning, "unsigned_tx|" + qr);
        // The prompt names the payment that the user is asked to sign.
        Host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000);
        // The subtitle must name the 1 XLM amount and the pretty-printed merchant id.
        assertEquals("Sign and send transaction? Pay 1 XLM to " + StellarClient.prettyPrintAccountId(MERCHANT) + ".",
                String.valueOf(ShadowBiometricPrompt.getCurrentPrompt().getSubtitle()));
        dashboard = Host.fingerprint();
        assertEquals(DashboardActivity.class, dashboard.getClass());
        // Both payments together: 2.5 + 1 = 3.5 over the starting balance.
        assertEquals(merchant.add(new BigDecimal("3.5")), balance(MERCHANT, "NATIVE"));

        // The rewards page shows a challenge for the member's account; the wallet's key is linked.
        String challenge = TestBaseApplication.api.rewardsChallenge("member-7");
        scanning = openScanner(dashboard);
        // The challenge code is the challenge, then a pipe, then the member account; once it is
        // scanned the app is back on the dashboard.
        assertEquals(DashboardActivity.class, Host.scan(scanning, challenge + "|member-7").getClass());
        assertEquals(walletId, TestBaseApplication.rewardsKey("member-7"));
    }

    /**
     * The QR tab opens the scanning screen, settle returns it, and the click starts the scanner
     * that Host.scan then answers.
     */
    private static Activity openScanner(Activity dashboard) {
        dashboard.findViewById(R.id.tabQR).performClick();
        Activity scanning = Host.settle();
        scanning.findViewById(R.id.scanCodeView).performClick();
        return scanning;
    }
}
