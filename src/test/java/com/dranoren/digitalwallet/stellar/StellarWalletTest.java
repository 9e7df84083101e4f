package com.dranoren.digitalwallet.stellar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ReceiveActivity;
import com.dranoren.digitalwallet.activity.SendActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.activity.TransactionActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.responses.AccountResponse;

/**
 * The Digital World wallet's Stellar jobs from the app's start: the wallet made on first start,
 * the Dashboard, the asset screen, send, receive, history and detail and the payment
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class StellarWalletTest {
    private static String balance(String accountId, String code) throws Exception {
        return TestBaseApplication.balance(accountId, code).toPlainString();
    }

    /** Another party's account on the ledger. */
    private static KeyPair otherAccount() {
        KeyPair other = KeyPair.random();
        TestBaseApplication.horizon.createAccount(other.getAccountId(), "50");
        return other;
    }

    /** Starts the app from its launcher, past the beta notice; returns the Dashboard. */
    private static Activity startAtDashboard() {
        Activity screen = TestBaseApplication.startAtDashboard();
        assertEquals(DashboardActivity.class, screen.getClass());
        return screen;
    }

    /** The asset screen of the Dashboard row the user taps. */
    private static Activity openRow(Activity dashboard, String label) {
        View row = findRow(dashboard.getWindow().getDecorView(), label);
        assertNotNull("no row " + label, row);
        row.performClick();
        Activity shop = Host.settle();
        assertEquals(ShopActivity.class, shop.getClass());
        return shop;
    }

    private static View findRow(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString().trim()) && view.isShown()) {
            View row = view;
            while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the shown view with this id (fragments of hidden tabs reuse ids). */
    private static String text(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id).getText().toString();
    }

    private static TextView shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Send from the asset screen's send tab: address, amount, send, fingerprint. */
    private static SendActivity send(Activity shop, String to, String amount) {
        shop.findViewById(R.id.tabSend).performClick();
        Activity send = Host.settle();
        assertEquals(SendActivity.class, send.getClass());
        confirm(send, to, amount, true);
        return (SendActivity) send;
    }

    private static void confirm(Activity send, String to, String amount, boolean fingerprint) {
        ((TextView) send.findViewById(R.id.lblScannedPK)).setText(to);
        ((EditText) send.findViewById(R.id.tvCLRAmount)).setText(amount);
        send.findViewById(R.id.tvAction).performClick();
        if (fingerprint) {
            // No contact was picked: the question names none, only the address.
            Host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000);
            String asked = ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString();
            assertTrue(asked, asked.endsWith(" to  (" + StellarClient.prettyPrintShortAccountId(to) + ")?"));
            Host.fingerprint();
        }
        Host.settle();
    }

    @Test
    public void firstStartCreatesTheWalletAndTheDashboardShowsItsBalances() throws Exception {
        Activity dashboard = startAtDashboard();
        Host.print(dashboard);
        // The missing account was created and funded through the API replacement.
        StellarClient dw = TestBaseApplication.dwWallet();
        AccountResponse account = TestBaseApplication.ledger().accounts().account(dw.getAccountId());
        double total = 0;
        for (AccountResponse.Balance b : account.getBalances()) {
            total += Double.parseDouble(b.getBalance());
        }
        // The total of the wallet's balances and its NATIVE row; no card row in this flavor.
        assertEquals(String.format(Locale.US, "%,.2f", total), text(dashboard, R.id.tvAmount));
        assertNotNull(findRow(dashboard.getWindow().getDecorView(), "NATIVE Coin"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.assetCARD).getVisibility());
        // Turned, the Dashboard is made anew and shows the same.
        dashboard = Host.rotate();
        assertEquals(String.format(Locale.US, "%,.2f", total), text(dashboard, R.id.tvAmount));
        assertNotNull(findRow(dashboard.getWindow().getDecorView(), "NATIVE Coin"));
    }

    @Test
    public void sendNativeAndAnIssuedAssetToAnotherWallet() throws Exception {
        Activity dashboard = startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        KeyPair other = otherAccount();
        KeyPair issuer = otherAccount();
        String gold = "GOLD:" + issuer.getAccountId();
        TestBaseApplication.horizon.credit(dw.getAccountId(), gold, "30");
        TestBaseApplication.horizon.credit(other.getAccountId(), gold, "0");

        Activity shop = openRow(dashboard, "NATIVE Coin");
        Host.print(shop);
        send(shop, other.getAccountId(), "12");
        assertEquals("62.0000000", balance(other.getAccountId(), "NATIVE"));

        // Back on the Dashboard (where the send returns), the issued asset's row.
        shop = openRow(Host.settle(), "GOLD");
        Host.print(shop);
        assertEquals("30.00", text(shop, R.id.tvBalance));
        shop.findViewById(R.id.tabSend).performClick();
        Activity sending = Host.settle();
        // A decimal point just typed stays in the amount, with the thousands grouped.
        ((EditText) sending.findViewById(R.id.tvCLRAmount)).setText("1234.");
        assertEquals("1,234.", ((EditText) sending.findViewById(R.id.tvCLRAmount)).getText().toString());
        confirm(sending, other.getAccountId(), "5", true);
        assertEquals("5.0000000", balance(other.getAccountId(), "GOLD"));
        assertEquals("25.0000000", balance(dw.getAccountId(), "GOLD"));

        // In a German locale the balance reads "1.325,00", and a payment within it is made.
        TestBaseApplication.horizon.credit(dw.getAccountId(), gold, "1300");
        dw.resetAccountCache();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            shop = openRow(Host.launch(DashboardActivity.class), "GOLD");
            send(shop, other.getAccountId(), "5");
            assertEquals("10.0000000", balance(other.getAccountId(), "GOLD"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusedAndImpossiblePaymentsGiveTheirMessages() throws Exception {
        startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        KeyPair issuer = otherAccount();
        TestBaseApplication.horizon.credit(dw.getAccountId(), "IRON:" + issuer.getAccountId(), "10");
        // A minute later the Dashboard shows the new balance.
        dw.resetAccountCache();
        Activity shop = openRow(Host.launch(DashboardActivity.class), "IRON");
        // The ledger refuses a payment to an account without a trust line: its mapped message.
        SendActivity send = send(shop, otherAccount().getAccountId(), "3");
        assertEquals(send.getString(R.string.paymentErrorNoTrust), send.getTaskFailureError().getMessage());
        // No amount: refused on the screen, before any confirmation.
        confirm(send, otherAccount().getAccountId(), "", false);
        assertTrue(ShadowToast.showedToast(send.getString(R.string.paymentErrorMalformed)));
        // An address with no account behind it.
        confirm(send, KeyPair.random().getAccountId(), "2", true);
        assertTrue(ShadowToast.showedToast(send.getString(R.string.stellarDestinationAccountNotExist)));
        assertEquals("10.0000000", balance(dw.getAccountId(), "IRON"));
    }

    @Test
    public void receiveShowsTheWalletAddress() {
        Activity shop = openRow(startAtDashboard(), "NATIVE Coin");
        shop.findViewById(R.id.tabReceive).performClick();
        Activity receive = Host.settle();
        Host.print(receive);
        assertEquals(ReceiveActivity.class, receive.getClass());
        assertEquals(TestBaseApplication.dwWallet().getAccountId(), text(receive, R.id.tvCLEARAddress));
    }

    @Test
    public void receivedPaymentNotifiesAndShowsInTheHistory() throws Exception {
        startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        Host.runStartedServices();
        String hash = TestBaseApplication.pay(otherAccount(), dw.getAccountId(), "native", "7");

        // The notification opens the launcher, which opens the transaction.
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(Host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 15000));
        Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(hash, tapped.getStringExtra("transaction"));
        Activity screen = Host.launch(SplashActivity.class, tapped);
        Host.print(screen);
        assertEquals(TransactionActivity.class, screen.getClass());
        assertEquals("7.0000000", text(screen, R.id.lblAmount));

        // The payment in the NATIVE history, and its detail from there.
        Activity dashboard = Host.launch(DashboardActivity.class);
        Activity shop = openRow(dashboard, "NATIVE Coin");
        Host.print(shop);
        View row = clickable(shop.findViewById(R.id.previousTransactionHistoryRv));
        assertNotNull(row);
        row.performClick();
        Activity detail = Host.settle();
        Host.print(detail);
        assertEquals(TransactionActivity.class, detail.getClass());
        assertEquals("7.0000000", text(detail, R.id.lblAmount));
        assertTrue(Host.describe(detail).contains(dw.getAccountId()));

        // A later payment (past the 7.5 s throttle) or push leaves what each earlier notification opens.
        Host.runUntil(() -> false, 8000);
        String hash2 = TestBaseApplication.pay(otherAccount(), dw.getAccountId(), "native", "8");
        assertTrue(Host.runUntil(() -> shadowOf(nm).getAllNotifications().size() == 2, 15000));
        // Back on the asset screen a second later, its history holds the payment that came while
        // it was covered.
        Host.runUntil(() -> false, 1000);
        detail.finish();
        assertEquals(ShopActivity.class, Host.settle().getClass());
        assertTrue(Host.describe(shop).contains("lblAmount: 8.0000000 NATIVE"));
        Parcel parcel = Parcel.obtain();
        parcel.writeMap(new HashMap<>(Collections.singletonMap("title", "Hello")));
        parcel.setDataPosition(0);
        ((BaseApplication) RuntimeEnvironment.getApplication())
                .onNotificationReceived(DecryptedMqttMessage.CREATOR.createFromParcel(parcel));
        Set<String> opened = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            opened.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("transaction"));
        }
        assertEquals(new HashSet<>(Arrays.asList(hash, hash2, null)), opened);
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
