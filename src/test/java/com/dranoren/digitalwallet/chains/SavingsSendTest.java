/*
 * Sends ETH, GALA and BNB from a savings asset's send screen, with each payment confirmed by a
 * simulated fingerprint. send() checks the prompt's wording and returns once the screen finishes
 * or shows a toast, so tests read isFinishing to tell success from refusal. Balances are then
 * checked in base units on the chain replacements. One test instead checks that picking a contact
 * asks for the Ethereum wallet type and fills in that contact's address.
 */
package com.dranoren.digitalwallet.chains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.SendActivity;
import com.dranoren.digitalwallet.crypto.BinanceSmartChain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    /**
     * The contact's Ethereum wallet, and the value the picker must put into the address field.
     */
    private static final String ETH_CONTACT = "0x52908400098527886e0f7030069857d2e4169ee7";
    private String eth;

    @Before
    public void setUp() {
        // Every test gets a funded Ethereum wallet before it runs.
        eth = TestBaseApplication.fundedEthWallet();
    }

    /**
     * Opens the asset's screen as a savings row does, then its send tab, and sends with the
     * finger; returns the send screen once it has finished or told of a failure.
     */
    private Activity send(String code, String address, String to, String amount) {
        // Opens the screen as a savings row does, then the send tab.
        Activity send = openSend(code, address);
        ((TextView) send.findViewById(R.id.lblScannedPK)).setText(to);
        ((TextView) send.findViewById(R.id.tvCLRAmount)).setText(amount);
        send.findViewById(R.id.tvAction).performClick();
        Host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000);
        String prompt = ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString();
        // The subtitle prints Double.parseDouble(amount), so "1.5" is shown as 1.5 and "1000" as
        // 1000.0.
        assertTrue(prompt, prompt.startsWith("Pay " + Double.parseDouble(amount) + " " + code + " to "));
        Host.fingerprint();
        // Success finishes the screen, and a failure shows a toast; whichever comes first within
        // 20 s ends the wait.
        Host.runUntil(() -> send.isFinishing() || ShadowToast.getLatestToast() != null, 20000);
        return send;
    }

    private static Activity openSend(String code, String address) {
        Activity shop = TestBaseApplication.openShop(address, code, true);
        shop.findViewById(R.id.tabSend).performClick();
        Activity send = Host.settle();
        assertEquals(SendActivity.class, send.getClass());
        return send;
    }

    private static String newAddress() throws Exception {
        // A random address that holds nothing beforehand, so its balance shows only what these
        // sends delivered.
        return "0x" + Keys.getAddress(Keys.createEcKeyPair());
    }

    /**
     * The second send starts before the first is mined. Both must finish, and 0.25 + 0.25 = 0.5
     * ETH, which is 5×10^17 wei, must arrive.
     */
    @Test
    public void sendsEtherTwiceBeforeTheFirstIsMined() throws Exception {
        String to = newAddress();
        assertTrue(send("ETH", eth, to, "0.25").isFinishing());
        assertTrue(send("ETH", eth, to, "0.25").isFinishing());
        assertEquals(BigInteger.TEN.pow(17).multiply(BigInteger.valueOf(5)), TestBaseApplication.eth.balance(to));
    }

    /**
     * GALA has 8 decimals, so two sends of 1.5 make 3 GALA, which is 300,000,000 base units.
     */
    @Test
    public void sendsGalaInItsEightDecimalsTwiceBeforeTheFirstIsMined() throws Exception {
        String to = newAddress();
        assertTrue(send("GALA", eth, to, "1.5").isFinishing());
        assertTrue(send("GALA", eth, to, "1.5").isFinishing());
        assertEquals(BigInteger.valueOf(300_000_000L), TestBaseApplication.eth.tokenBalance(TestBaseApplication.GALA_TOKEN, to));
    }

    @Test
    public void sendsBnb() throws Exception {
        String bnb = new BinanceSmartChain(RuntimeEnvironment.getApplication()).getWallet();
        // Funds the BNB wallet with 1 BNB, which is 10^18 base units.
        TestBaseApplication.bsc.fund(bnb, BigInteger.TEN.pow(18));
        String to = newAddress();
        assertTrue(send("BNB", bnb, to, "0.5").isFinishing());
        // 0.5 BNB, which is 5×10^17 base units, reaches the address.
        assertEquals(BigInteger.TEN.pow(17).multiply(BigInteger.valueOf(5)), TestBaseApplication.bsc.balance(to));
    }

    /**
     * 1000 ETH is more than the wallet holds. The screen does not finish, nothing arrives, and the
     * toast carries the "insufficient funds" text.
     */
    @Test
    public void etherBeyondTheBalanceIsRefusedAndTheScreenStays() throws Exception {
        String to = newAddress();
        assertFalse(send("ETH", eth, to, "1000").isFinishing());
        assertEquals(BigInteger.ZERO, TestBaseApplication.eth.balance(to));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("insufficient funds"));
    }

    @Test
    public void galaToAContactTakesTheContactsEthereumAddress() throws Exception {
        // The contacts app holds one contact with a Stellar (1), an Ethereum (3) and a BNB (8) wallet.
        Host.installContacts("1", "Ann", new String[]{"GCFXHS4GXL6BVUCXBWXGTITROWLVYXQKQLF4YH5O5JT3YZXCYPAFBJZB", "1"},
                new String[]{ETH_CONTACT, "3"}, new String[]{"0x8894e0a0c962cb723c1976a4421c95949be2d4e3", "8"});
        // The GALA send screen asks the picker for the contact's Ethereum entry.
        Activity send = openSend("GALA", eth);

        send.findViewById(R.id.imgContactLogo).performClick();
        // The picker intent the screen started for a result.
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        // GALA asks for wallet type 3, the type under which the contact's Ethereum wallet is
        // stored.
        assertEquals(3, pick.getIntExtra("key_wallet_type", 0));
        // The user picks the contact in the contacts app.
        Host.giveResult(send, pick, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        // The address field takes the contact's type-3 wallet, not its Stellar or BNB entries.
        assertEquals(ETH_CONTACT, ((TextView) send.findViewById(R.id.lblScannedPK)).getText().toString());
    }
}
