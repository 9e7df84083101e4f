/*
 * Sets up two outside accounts that each pay the app's wallet, then picks one of them as a contact
 * through the contacts app. The test checks that the contact screen lists only that contact's
 * payment, then sends the contact 2 CLEAR and confirms the ledger balance rose by exactly that
 * amount. The servers are shared between tests, so accounts are made with ensureAccount and the
 * balance is read before and after the send rather than assumed.
 */
package com.dranoren.digitalwallet.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.BaseActivity;
import com.dranoren.digitalwallet.activity.ContactTransactionActivity;
import com.dranoren.digitalwallet.activity.SendActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.stellar.sdk.KeyPair;

import java.math.BigDecimal;

/** A contact picked in the contacts app, the history with that contact, and a send to it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    // Her Stellar key comes after her Ethereum address in the contact's key set.
    private static final KeyPair CONTACT = KeyPair.fromSecretSeed(new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7});
    private static final String CONTACT_ETH = "0x8894e0a0c962cb723c1976a4421c95949be2d4e3";
    /**
     * A new random payer on each run; its payment to the wallet must not appear in the contact's
     * history.
     */
    private static final KeyPair OTHER = KeyPair.random();

    @Test
    public void contactHistoryShowsOnlyTheContactAndSendPaysIt() throws Exception {
        // The contacts app is installed with Kim, who has a Stellar (CLEAR Reward, type 2) and an Ethereum wallet.
        Host.installContacts("7", "Kim", new String[]{CONTACT.getAccountId(), "2"}, new String[]{CONTACT_ETH, "3"});
        String clear = "CLEAR:" + AssetList.CLEAR_ISSUER;
        // The issuer may already exist from an earlier test, and ensureAccount tolerates that.
        TestBaseApplication.ensureAccount(AssetList.CLEAR_ISSUER);
        for (KeyPair k : new KeyPair[]{CONTACT, OTHER}) {
            TestBaseApplication.ensureAccount(k.getAccountId());
            // The 10 CLEAR credited to each payer covers the 3 and the 4 they pay below.
            TestBaseApplication.horizon.credit(k.getAccountId(), clear, "10");
        }
        Activity dashboard = TestBaseApplication.startAtDashboard();
        StellarClient client = TestBaseApplication.dwWallet();
        String wallet = client.getAccountId();
        // After the two payments the wallet has two incoming CLEAR payments: 3 from the contact
        // and 4 from the other payer.
        TestBaseApplication.horizon.credit(wallet, clear, "50");
        TestBaseApplication.pay(CONTACT, wallet, clear, "3");
        TestBaseApplication.pay(OTHER, wallet, clear, "4");
        client.resetAccountCache(); // as when its minute is up: the balance is read again
        Host.runStartedServices(); // the payments service records the wallet's payments
        Host.settle();

        // The user picks Kim in the contacts app.
        dashboard.findViewById(R.id.tabUser).performClick();
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI).setComponent(
                new ComponentName("com.dranoren.clearnames", "com.dranoren.clearnames.activities.InsertOrEditContactActivity"));
        // Host.giveResult hands the picked contact's URI back to the dashboard as the result of
        // the pick, and returns the screen that result opens.
        Activity contact = Host.giveResult(dashboard, pick,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals(ContactTransactionActivity.class, contact.getClass());
        assertEquals(StellarClient.prettyPrintAccountId(CONTACT.getAccountId()),
                ((TextView) contact.findViewById(R.id.lblSelectedContactPK)).getText().toString());
        RecyclerView rows = contact.findViewById(R.id.transactionsRv);
        // Of the two incoming payments, only the contact's 3 CLEAR is listed; the other payer's 4
        // is left out.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Kim", ((TextView) rows.getChildAt(0).findViewById(R.id.lblAccountId)).getText().toString());

        // The balance is read first because earlier tests may have left more than the 7 CLEAR a
        // fresh ledger would show (10 credited minus 3 paid).
        BigDecimal before = TestBaseApplication.balance(CONTACT.getAccountId(), "CLEAR");
        contact.findViewById(R.id.tvAction).performClick();
        // She has two wallets; the user picks her Stellar one (the second): a CLEAR Reward wallet takes CLEAR.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Activity send = Host.settle();
        assertEquals(SendActivity.class, send.getClass());
        // Once the send screen has opened, the chosen contact wallet is no longer held in the
        // shared static.
        assertNull(BaseActivity.contactWallet);
        ((TextView) send.findViewById(R.id.tvCLRAmount)).setText("2");
        send.findViewById(R.id.tvAction).performClick();
        // The fingerprint confirmation is what submits the send. On a fresh ledger the balance
        // goes from 7 to 9.
        Host.fingerprint();
        assertEquals(before.add(new BigDecimal("2")), TestBaseApplication.balance(CONTACT.getAccountId(), "CLEAR"));
    }
}
