package com.dranoren.digitalwallet.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ScanQRCodeActivity;
import com.dranoren.digitalwallet.activity.UpdateRewardsPkActivity;
import com.dranoren.digitalwallet.api.RewardsPublicKeyResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.Network;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

/** J11: the scan hub pays a merchant, signs a transaction and opens the rewards link; J18 through a scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanHubTest {
    private static final String MERCHANT = "GAER3XPLI3ODLWCFFQJKKWM7PJ5FFJAWW6XEU2Y7E6K6VGSFTJCNJYQ2";

    @Test
    public void scannedCodesPayMerchantSignTransactionAndLinkRewards() throws Exception {
        AppHost.ensureAccount(MERCHANT);
        BigDecimal merchant = AppHost.balance(MERCHANT, AppHost.DW_PASSPHRASE, "NATIVE");
        Activity dashboard = AppHost.startAtDashboard();
        String walletId = AppHost.wallet(AppHost.DW_WALLET).getAccountId();

        Activity scanning = openScanner(dashboard);
        assertEquals(ScanQRCodeActivity.class, scanning.getClass());
        AppHost.scan(scanning, "not|a|known|code|at all");
        assertEquals(scanning.getString(R.string.scanCodeUnknownFormat), ShadowToast.getTextOfLatestToast());

        scanning.findViewById(R.id.scanCodeView).performClick();
        AppHost.scan(scanning, "digitalworld|2.5|bill|42");
        AppHost.fingerprint();
        assertEquals(merchant.add(new BigDecimal("2.5")), AppHost.balance(MERCHANT, AppHost.DW_PASSPHRASE, "NATIVE"));

        // A transaction another party built for this wallet to sign, as its QR carries it.
        Transaction unsigned = new TransactionBuilder(AppHost.account(walletId, AppHost.DW_PASSPHRASE),
                new Network(AppHost.DW_PASSPHRASE))
                .addOperation(new PaymentOperation.Builder(MERCHANT, new AssetTypeNative(), "1").build())
                .setBaseFee(100).setTimeout(0).build();
        String qr = Base64.getEncoder().encodeToString(unsigned.toEnvelopeXdrBase64().getBytes(StandardCharsets.UTF_8));
        scanning.findViewById(R.id.scanCodeView).performClick();
        AppHost.scan(scanning, "unsigned_tx|" + qr);
        dashboard = AppHost.fingerprint();
        assertEquals(DashboardActivity.class, dashboard.getClass());
        assertEquals(merchant.add(new BigDecimal("3.5")), AppHost.balance(MERCHANT, AppHost.DW_PASSPHRASE, "NATIVE"));

        // The rewards page shows a challenge for the member's account; the wallet's key is linked.
        String challenge = TestBaseApplication.api.rewardsChallenge("member-7");
        scanning = openScanner(dashboard);
        Activity screen = AppHost.scan(scanning, challenge + "|member-7");
        Host.print(screen);
        AtomicReference<RewardsPublicKeyResponse> linked = new AtomicReference<>();
        BaseApplication.getInstance().getApi().getRewardsPublicKey("member-7", r -> {
            linked.set(r);
            return null;
        });
        Host.runUntil(() -> linked.get() != null, 10000);
        assertEquals(walletId, linked.get().getPublicKey());
    }

    private static Activity openScanner(Activity dashboard) {
        dashboard.findViewById(R.id.tabQR).performClick();
        Activity scanning = Host.settle();
        scanning.findViewById(R.id.scanCodeView).performClick();
        return scanning;
    }
}
