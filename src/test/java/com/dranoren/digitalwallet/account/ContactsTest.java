package com.dranoren.digitalwallet.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.stellar.sdk.Asset;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Network;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Server;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;

import java.math.BigDecimal;

/** J14: a contact picked in the contacts app, the history with that contact, and a send to it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private static final KeyPair CONTACT = KeyPair.random();
    private static final KeyPair OTHER = KeyPair.random();

    /** The device's contacts database as the contacts app leaves it: one contact with a CLEAR wallet key. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[]{"7", "Kim"});
                return contact;
            }
            MatrixCursor data = new MatrixCursor(new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2, ContactsContract.Data.DATA3});
            data.addRow(new Object[]{"vnd.android.cursor.item/wallet", null, CONTACT.getAccountId(), "2"});
            return data;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void pay(KeyPair from, String to, String amount) throws Exception {
        Server dw = new Server(TestBaseApplication.horizon.url(AppHost.DW_PASSPHRASE));
        Transaction tx = new TransactionBuilder(dw.accounts().account(from.getAccountId()), new Network(AppHost.DW_PASSPHRASE))
                .addOperation(new PaymentOperation.Builder(to, Asset.create("CLEAR:" + AssetList.CLEAR_ISSUER), amount).build())
                .setBaseFee(100).setTimeout(0).build();
        tx.sign(from);
        dw.submitTransaction(tx);
    }

    @Test
    public void contactHistoryShowsOnlyTheContactAndSendPaysIt() throws Exception {
        String clear = "CLEAR:" + AssetList.CLEAR_ISSUER;
        AppHost.ensureAccount(AssetList.CLEAR_ISSUER);
        for (KeyPair k : new KeyPair[]{CONTACT, OTHER}) {
            AppHost.ensureAccount(k.getAccountId());
            TestBaseApplication.horizon.credit(k.getAccountId(), clear, "10");
        }
        Activity dashboard = AppHost.startAtDashboard();
        StellarClient client = AppHost.wallet(AppHost.DW_WALLET);
        String wallet = client.getAccountId();
        TestBaseApplication.horizon.credit(wallet, clear, "50");
        pay(CONTACT, wallet, "3");
        pay(OTHER, wallet, "4");
        client.resetAccountCache(); // as when its minute is up: the balance is read again
        AppHost.runStartedServices(); // the payments service records the wallet's payments

        // The contacts app is installed; the user picks Kim in it.
        PackageInfo names = new PackageInfo();
        names.packageName = "com.dranoren.clearnames";
        shadowOf(dashboard.getPackageManager()).installPackage(names);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The provider that Picasso's manifest declares, created as Android would.
        dashboard.findViewById(R.id.tabUser).performClick();
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI).setComponent(
                new ComponentName("com.dranoren.clearnames", "com.dranoren.clearnames.activities.InsertOrEditContactActivity"));
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        Activity contact = Host.settle();
        assertEquals(ContactTransactionActivity.class, contact.getClass());
        assertEquals(StellarClient.prettyPrintAccountId(CONTACT.getAccountId()),
                ((TextView) contact.findViewById(R.id.lblSelectedContactPK)).getText().toString());
        RecyclerView rows = contact.findViewById(R.id.transactionsRv);
        assertEquals(1, rows.getAdapter().getItemCount());

        BigDecimal before = AppHost.balance(CONTACT.getAccountId(), AppHost.DW_PASSPHRASE, "CLEAR");
        contact.findViewById(R.id.tvAction).performClick();
        Activity send = Host.settle();
        assertEquals(SendActivity.class, send.getClass());
        AppHost.leave(contact);
        assertNull(BaseActivity.contactWallet);
        ((TextView) send.findViewById(R.id.tvCLRAmount)).setText("2");
        send.findViewById(R.id.tvAction).performClick();
        AppHost.fingerprint();
        assertEquals(before.add(new BigDecimal("2")), AppHost.balance(CONTACT.getAccountId(), AppHost.DW_PASSPHRASE, "CLEAR"));
    }
}
