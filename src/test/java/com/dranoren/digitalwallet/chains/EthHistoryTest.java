/*
 * Checks the transaction history on a savings asset's screen against the Ethereum replacement. The
 * test makes three transfers: CLEAR out of the wallet, GALA into it from another funded key, and
 * ETH out. Each target is a fresh address, so each row can be identified by its party. It then
 * opens the GALA and ETH screens and searches their view dumps for the expected direction, party
 * and amount.
 */
package com.dranoren.digitalwallet.chains;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.crypto.ERC20Token;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;

/**
 * The ETH and ERC-20 history of a savings asset's screen, read from the Etherscan-style API.
 */
@RunWith(RobolectricTestRunner.class)
public class EthHistoryTest {

    /** The screen of a savings asset, as its row opens it, once its history shows. */
    private static String shop(String code, String address) {
        // True marks the screen as opened from a savings row.
        Activity shop = TestBaseApplication.openShop(address, code, true);
        // Waits up to 20 s until the dump contains lblAccountId, which appears only once a history
        // row has been drawn.
        Host.runUntil(() -> Host.describe(shop).contains("lblAccountId"), 20000);
        return Host.describe(shop);
    }

    @Test
    public void historyListsTheAssetsTransfersWithTheirDirection() throws Exception {
        // The chain calls below need the application's API, which is set up asynchronously.
        Host.runUntil(() -> BaseApplication.getInstance().getApi() != null, 10000);
        ERC20Token chain = new ERC20Token();
        Credentials wallet = chain.getCredentials(RuntimeEnvironment.getApplication());
        TestBaseApplication.fundEth(wallet.getAddress());
        Credentials other = Credentials.create(Keys.createEcKeyPair());
        TestBaseApplication.fundEth(other.getAddress());
        // Fresh random addresses appear in no other transfer, so finding one on screen identifies
        // that transfer.
        String clearTo = "0x" + Keys.getAddress(Keys.createEcKeyPair());
        String ethTo = "0x" + Keys.getAddress(Keys.createEcKeyPair());
        // The result callbacks are ignored; the history read afterwards shows whether each
        // transfer was made.
        chain.sendClearTokenTransaction(wallet, TestBaseApplication.CLEAR_TOKEN, clearTo, 2, ok -> null);
        chain.sendClearTokenTransaction(other, TestBaseApplication.GALA_TOKEN, wallet.getAddress(), 3, ok -> null);
        chain.sendEthTransaction(wallet, ethTo, 0.5, ok -> null);

        // Only GALA's transfers, in its 8 decimals.
        String gala = shop("GALA", wallet.getAddress());
        // The dump lists a row's label and then its indented views. The 3 GALA are shown with two
        // decimals, and the party is the sender, in pretty-printed form.
        assertTrue(gala, gala.contains("Received\n  MaterialTextView lblAccountId: " + StellarClient.prettyPrintAccountId(other.getAddress())
                + "\n  MaterialTextView lblAmount: 3.00 GALA"));
        // The CLEAR transfer must not appear on the GALA screen.
        assertFalse(gala, gala.contains(StellarClient.prettyPrintAccountId(clearTo)));

        String eth = shop("ETH", wallet.getAddress());
        // The ETH amount is shown with five decimals, and the party is the recipient.
        assertTrue(eth, eth.contains("Paid\n  MaterialTextView lblAccountId: " + StellarClient.prettyPrintAccountId(ethTo)
                + "\n  MaterialTextView lblAmount: 0.50000 ETH"));
    }
}
