package com.dranoren.digitalwallet.chains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.SendActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.crypto.BinanceSmartChain;
import com.dranoren.digitalwallet.crypto.ERC20Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.web3j.crypto.Keys;

import java.math.BigInteger;

/**
 * Sending ETH, an ERC-20 token and BNB from a savings asset's screen, confirmed by fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsSendTest {
    private String eth;

    @Before
    public void setUp() {
        Host.runUntil(() -> BaseApplication.getInstance().getApi() != null, 10000);
        eth = new ERC20Token().getCredentials(RuntimeEnvironment.getApplication()).getAddress();
        TestBaseApplication.fundEth(eth);
    }

    /**
     * Opens the asset's screen as a savings row does, then its send tab, and sends with the
     * finger; returns the send screen once it has finished or told of a failure.
     */
    private Activity send(String code, String address, String to, String amount) {
        Activity send = openSend(code, address);
        ((TextView) send.findViewById(R.id.lblScannedPK)).setText(to);
        ((TextView) send.findViewById(R.id.tvCLRAmount)).setText(amount);
        send.findViewById(R.id.tvAction).performClick();
        Host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Host.runUntil(() -> send.isFinishing() || ShadowToast.getLatestToast() != null, 20000);
        return send;
    }

    private static Activity openSend(String code, String address) {
        Activity shop = Host.launch(ShopActivity.class, ShopActivity.createShopTransition(
                RuntimeEnvironment.getApplication(), "Digital World Wallet", address, code, true));
        shop.findViewById(R.id.tabSend).performClick();
        Activity send = Host.settle();
        assertEquals(SendActivity.class, send.getClass());
        return send;
    }

    private static String newAddress() throws Exception {
        return "0x" + Keys.getAddress(Keys.createEcKeyPair());
    }

    @Test
    public void sendsEther() throws Exception {
        String to = newAddress();
        assertTrue(send("ETH", eth, to, "0.25").isFinishing());
        assertEquals(BigInteger.TEN.pow(17).multiply(BigInteger.valueOf(25)).divide(BigInteger.TEN), TestBaseApplication.eth.balance(to));
    }

    @Test
    public void sendsGalaInItsEightDecimals() throws Exception {
        String to = newAddress();
        assertTrue(send("GALA", eth, to, "1.5").isFinishing());
        assertEquals(BigInteger.valueOf(150_000_000L), TestBaseApplication.eth.tokenBalance(TestBaseApplication.GALA_TOKEN, to));
    }

    @Test
    public void sendsBnb() throws Exception {
        String bnb = new BinanceSmartChain(RuntimeEnvironment.getApplication()).getWallet();
        TestBaseApplication.bsc.fund(bnb, BigInteger.TEN.pow(18));
        String to = newAddress();
        assertTrue(send("BNB", bnb, to, "0.5").isFinishing());
        assertEquals(BigInteger.TEN.pow(17).multiply(BigInteger.valueOf(5)), TestBaseApplication.bsc.balance(to));
    }

    @Test
    public void etherBeyondTheBalanceIsRefusedAndTheScreenStays() throws Exception {
        String to = newAddress();
        assertFalse(send("ETH", eth, to, "1000").isFinishing());
        assertEquals(BigInteger.ZERO, TestBaseApplication.eth.balance(to));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("insufficient funds"));
    }

    @Test
    public void galaToAContactTakesTheContactsEthereumAddress() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        PackageInfo contactsApp = new PackageInfo();
        contactsApp.packageName = "com.dranoren.clearnames";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(contactsApp);
        Activity send = openSend("GALA", eth);

        send.findViewById(R.id.imgContactLogo).performClick();
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(3, pick.getIntExtra("key_wallet_type", 0));
        // The user picks the contact in the contacts app.
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        assertEquals(Contacts.ETH, ((TextView) send.findViewById(R.id.lblScannedPK)).getText().toString());
    }

    /** The contacts app's data: one contact with a Stellar (1), an Ethereum (3) and a BNB (8) wallet. */
    public static class Contacts extends ContentProvider {
        static final String ETH = "0x52908400098527886e0f7030069857d2e4169ee7";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[]{"1", "Ann"});
                return contact;
            }
            MatrixCursor data = new MatrixCursor(new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3});
            data.addRow(new Object[]{"vnd.android.cursor.item/wallet", "GCFXHS4GXL6BVUCXBWXGTITROWLVYXQKQLF4YH5O5JT3YZXCYPAFBJZB", "1"});
            data.addRow(new Object[]{"vnd.android.cursor.item/wallet", ETH, "3"});
            data.addRow(new Object[]{"vnd.android.cursor.item/wallet", "0x8894e0a0c962cb723c1976a4421c95949be2d4e3", "8"});
            return data;
        }

        @Override
        public boolean onCreate() {
            return true;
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
}
