/*
 * Drives the dashboard's wallet tab, an ETH send and the receive screen under Robolectric, and
 * checks each shown figure against balances read straight from the test application's chain
 * replacements. Each expected value is computed first, with units turning base-unit integers into
 * decimals. The screen is then polled with Host.runUntil until it matches, and only after that are
 * exact assertions made, with Host.describe's dump of the screen as the failure message. setUp
 * funds the ETH wallet before every test, while the BNB wallet is funded inside the first test
 * once its address has been checked against the key client's seed.
 */
package com.dranoren.digitalwallet.chains;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ReceiveActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.BinanceSmartChain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.web3j.crypto.Credentials;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The savings tab (ETH, CLEAR Token, GALA and BNB balances and their total) and receiving a
 * savings asset, against the chains' replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsTest {
    /**
     * Address of the funded ETH wallet, set anew before each test; the first test declares a local
     * with the same name, so there the field is read as this.eth.
     */
    private String eth;

    @Before
    public void setUp() {
        eth = TestBaseApplication.fundedEthWallet();
    }

    /**
     * Moves the decimal point left by decimals places, so 2 * 10^18 with 18 decimals gives 2.0,
     * and 150000000 with 8 decimals gives 1.5.
     */
    private static double units(BigInteger value, int decimals) {
        return new BigDecimal(value).movePointLeft(decimals).doubleValue();
    }

    /**
     * Looks the label up inside the given row rather than the whole screen, because every asset
     * row uses the same lblBalance id.
     */
    private static String text(Activity screen, int row, int id) {
        return ((TextView) screen.findViewById(row).findViewById(id)).getText().toString();
    }

    @Test
    public void savingsTabShowsEachChainBalanceAndTheirTotal() {
        // The BNB address the app reports, so the funding below and the expected balance refer to
        // that account.
        String bnb = new BinanceSmartChain(RuntimeEnvironment.getApplication()).getWallet();
        // The BNB key is the app key's whole 32-byte seed.
        String seed = BaseApplication.getInstance().getKeyClient().getAppKeys("bscWallet", 0L).getKeys().getSecretKey().getAsHexString();
        // substring(0, 64) keeps the first 64 hex digits, that is 32 bytes, of the secret key;
        // web3j's address for them must equal the app's.
        assertEquals(Credentials.create(seed.substring(0, 64)).getAddress(), bnb);
        // Funds 2 BNB, that is 10^18 base units times 2, which units(..., 18) turns back into 2.0.
        TestBaseApplication.bsc.fund(bnb, BigInteger.TEN.pow(18).multiply(BigInteger.valueOf(2)));
        // Expected balances in row order ETH, CLEAR, GALA, BNB; the assertions below use these
        // positions. GALA is read with 8 decimals, the others with 18.
        double[] balances = {units(TestBaseApplication.eth.balance(eth), 18),
                units(TestBaseApplication.eth.tokenBalance(TestBaseApplication.CLEAR_TOKEN, eth), 18),
                units(TestBaseApplication.eth.tokenBalance(TestBaseApplication.GALA_TOKEN, eth), 8),
                units(TestBaseApplication.bsc.balance(bnb), 18)};
        // Grouped with two decimals in the default locale, so 1234.5 becomes 1,234.50 in a US
        // locale; it must match tvAmount character for character for the wait to end.
        String total = String.format("%,.2f", balances[0] + balances[1] + balances[2] + balances[3]);

        Activity screen = Host.launch(DashboardActivity.class);
        screen.findViewById(R.id.tabWallet).performClick();
        // Waits up to 20000 ms for the total to appear in the dump; the row checks below only run
        // once it has.
        Host.runUntil(() -> Host.describe(screen).contains("tvAmount: " + total), 20000);
        String shown = Host.describe(screen);
        assertEquals(shown, AssetList.autoFormatDecimals(balances[0]), text(screen, R.id.assetETH, R.id.lblBalance));
        assertEquals(shown, AssetList.autoFormatDecimals(balances[1]), text(screen, R.id.assetCLEAR, R.id.lblBalance));
        assertEquals(shown, AssetList.autoFormatDecimals(balances[2]), text(screen, R.id.assetGALA, R.id.lblBalance));
        assertEquals(shown, AssetList.autoFormatDecimals(balances[3]), text(screen, R.id.assetBNB, R.id.lblBalance));
        // tvAmount is read from the savings fragment's own view rather than from the activity.
        assertEquals(shown, total, ((TextView) ((DashboardActivity) screen).homeFragmentSavings.requireView()
                .findViewById(R.id.tvAmount)).getText().toString());

        // A send from the ETH row's screen; the new Dashboard's savings tab shows and opens its rows.
        screen.findViewById(R.id.assetETH).performClick();
        // Host.settle returns the activity the click brought up, here the ETH row's asset screen,
        // whose send tab is then tapped.
        Host.settle().findViewById(R.id.tabSend).performClick();
        Activity send = Host.settle();
        ((TextView) send.findViewById(R.id.lblScannedPK)).setText("0x52908400098527886e0f7030069857d2e4169ee7");
        ((TextView) send.findViewById(R.id.tvCLRAmount)).setText("0.25");
        // tvAction starts the send, the fingerprint prompt is answered, and the test waits until
        // the send screen finishes.
        send.findViewById(R.id.tvAction).performClick();
        Host.fingerprint();
        Host.runUntil(send::isFinishing, 20000);
        // The activity shown once the send screen is gone; its wallet tab is opened again.
        Activity after = Host.settle();
        after.findViewById(R.id.tabWallet).performClick();
        // The expected ETH balance after the send, formatted as the row shows it; this local hides
        // the field, so the address is read as this.eth.
        String eth = AssetList.autoFormatDecimals(units(TestBaseApplication.eth.balance(this.eth), 18));
        Host.runUntil(() -> eth.equals(text(after, R.id.assetETH, R.id.lblBalance)), 20000);
        assertEquals(Host.describe(after), eth, text(after, R.id.assetETH, R.id.lblBalance));
        after.findViewById(R.id.assetETH).performClick();
        // A row on the new dashboard still opens the asset screen.
        assertEquals(ShopActivity.class, Host.settle().getClass());
    }

    @Test
    public void leavingTheDashboardBeforeItsBalancesArriveIsSafe() {
        // setup() takes the activity through create, start and resume, so it is live before its
        // tab is tapped.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard.get().findViewById(R.id.tabWallet).performClick();
        // Runs the work the click queued on the main looper before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        // Tears the activity down in lifecycle order while its balances are still pending.
        dashboard.pause().stop().destroy();
        // The balances and their offers arrive after the screen is gone (five seconds cover them
        // here), and nothing fails.
        Host.runUntil(() -> false, 5000);
    }

    @Test
    public void receiveShowsTheAddressAndItsTokenBalance() {
        Activity shop = TestBaseApplication.openShop(eth, "GALA", true);
        shop.findViewById(R.id.tabReceive).performClick();
        Activity screen = Host.settle();
        assertEquals(ReceiveActivity.class, screen.getClass());
        // Expected GALA balance from 8-decimal base units, formatted with grouping and two
        // decimals as tvBalance shows it.
        String balance = String.format("%,.2f", units(TestBaseApplication.eth.tokenBalance(TestBaseApplication.GALA_TOKEN, eth), 8));
        Host.runUntil(() -> balance.equals(((TextView) screen.findViewById(R.id.tvBalance)).getText().toString()), 10000);
        // The address shown for receiving GALA is the ETH wallet's own address.
        assertEquals(Host.describe(screen), eth, ((TextView) screen.findViewById(R.id.tvCLEARAddress)).getText().toString());
        assertEquals(Host.describe(screen), balance, ((TextView) screen.findViewById(R.id.tvBalance)).getText().toString());
    }
}
