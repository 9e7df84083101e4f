/*
 * Robolectric tests of buying through an order-book path on the test ledger. marketFor starts at
 * the dashboard and creates a random seller with a 500-unit offer of the given asset priced in
 * CLEAR. It also gives the wallet 100 CLEAR, so both tests know the exact rates. Balances are read
 * as doubles and compared within a tolerance. The first test goes through the shop's exchange tab
 * (swapping sides, listing source assets, Max, then a 10 USD buy). The second checks the price and
 * margin on the replenish screen before buying 1 XLM.
 */
package com.dranoren.digitalwallet.assets;

import static com.dranoren.digitalwallet.TestBaseApplication.DW_ISSUER;
import static com.dranoren.digitalwallet.TestBaseApplication.assetRow;
import static com.dranoren.digitalwallet.TestBaseApplication.ensureAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ExchangeActivity;
import com.dranoren.digitalwallet.activity.ReplenishXLMActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.StellarClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.stellar.sdk.KeyPair;

/** Exchange along a path from the shop's exchange tab, and the XLM replenish. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ExchangeTest {
    /**
     * Asset string in code:issuer form, used for the seller's balance, the offer's buying side and
     * the wallet's credit.
     */
    static final String CLEAR = "CLEAR:" + AssetList.CLEAR_ISSUER;

    /** A market maker selling an asset for CLEAR at a price; the wallet holds 100 CLEAR. */
    private static StellarClient marketFor(String selling, String price) {
        TestBaseApplication.startAtDashboard();
        StellarClient dw = TestBaseApplication.dwWallet();
        ensureAccount(DW_ISSUER);
        ensureAccount(AssetList.CLEAR_ISSUER);
        // A fresh random seller on each call, created with 1000 native units.
        String seller = KeyPair.random().getAccountId();
        TestBaseApplication.horizon.createAccount(seller, "1000");
        // A native offer needs no credit because the created account already holds native units;
        // any other asset gets 1000 units.
        if (!selling.equals("native")) {
            TestBaseApplication.horizon.credit(seller, selling, "1000");
        }
        // A zero CLEAR credit gives the seller a CLEAR balance, so it can receive CLEAR when the
        // offer is taken.
        TestBaseApplication.horizon.credit(seller, CLEAR, "0");
        // The price is in CLEAR per unit sold. At "2", 10 USD costs 20 CLEAR, which the first test
        // checks.
        TestBaseApplication.horizon.addOffer(seller, selling, CLEAR, "500", price);
        TestBaseApplication.horizon.credit(dw.getAccountId(), CLEAR, "100");
        return dw;
    }

    /** The account's balance of the asset code. */
    private static double amount(String accountId, String code) throws Exception {
        // doubleValue drops the exact decimal, which is why every caller compares with a delta.
        return TestBaseApplication.balance(accountId, code).doubleValue();
    }

    @Test
    public void exchangeBuysTheShopAssetWithClear() throws Exception {
        StellarClient dw = marketFor("USD:" + DW_ISSUER, "2");
        // The wallet also holds 1 USD and 1 EURO from a second random issuer, so the source list
        // has an asset other than the one bought.
        TestBaseApplication.horizon.credit(dw.getAccountId(), "USD:" + DW_ISSUER, "1");
        String euroIssuer = KeyPair.random().getAccountId();
        TestBaseApplication.horizon.createAccount(euroIssuer, "10");
        TestBaseApplication.horizon.credit(dw.getAccountId(), "EURO:" + euroIssuer, "1");
        dw.resetAccountCache(); // as the Dashboard's pull to refresh does
        double usd = amount(dw.getAccountId(), "USD");
        double clear = amount(dw.getAccountId(), "CLEAR");
        Activity shop = TestBaseApplication.openShop(DW_ISSUER, "USD", false);
        shop.findViewById(R.id.tabExchange).performClick();
        Activity exchange = Host.settle();
        assertEquals(ExchangeActivity.class, exchange.getClass());
        // Swapped, the pay field reads 0.00, less than the path asks: toasted, and no fingerprint asked.
        exchange.findViewById(R.id.imgExchange).performClick();
        Host.settle();
        exchange.findViewById(R.id.tvAction).performClick();
        // No prompt appears, so the action stops before any fingerprint is asked.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Swapping back restores CLEAR as the source and USD as the target for the rest of the
        // test.
        exchange.findViewById(R.id.imgExchange).performClick();
        Host.settle();
        // The assets to pay with leave out the one bought.
        exchange.findViewById(R.id.tvSourceLabel).performClick();
        Host.settle();
        assertNotNull(assetRow(exchange, R.id.tokenValuesOrgRv, "EURO"));
        assertNull(assetRow(exchange, R.id.tokenValuesOrgRv, "USD"));
        exchange.findViewById(R.id.tvSourceLabel).performClick();
        // Max asks for as much USD as all the CLEAR pays for, at 2 CLEAR each.
        exchange.findViewById(R.id.tabMax).performClick();
        Host.settle();
        // Max with 100 CLEAR at 2 CLEAR each gives 50 USD, within 0.001.
        assertEquals(clear / 2, Double.parseDouble(((EditText) exchange.findViewById(R.id.etTargetAmount)).getText().toString()), 1e-3);
        ((EditText) exchange.findViewById(R.id.etTargetAmount)).setText("10");
        Host.settle();
        exchange.findViewById(R.id.tvAction).performClick();
        // The question names the source asset the screen starts with.
        Host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000);
        String asked = ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString();
        // The subtitle must end by naming CLEAR as paid and USD as bought.
        assertTrue(asked, asked.endsWith(" CLEAR Reward for USD?"));
        assertEquals(DashboardActivity.class, Host.fingerprint().getClass());
        // 10 USD at 2 CLEAR each.
        assertEquals(usd + 10, amount(dw.getAccountId(), "USD"), 1e-7);
        assertEquals(clear - 20, amount(dw.getAccountId(), "CLEAR"), 1e-7);
    }

    @Test
    public void replenishBuysXlmWithClearAndAMargin() throws Exception {
        StellarClient dw = marketFor("native", "0.5");
        Activity replenish = Host.launch(ReplenishXLMActivity.class,
                ReplenishXLMActivity.buildReplenishXLMIntent(Host.settle(), TestBaseApplication.DW_WALLET));
        // 1 XLM costs 0.5 CLEAR; the amount offered carries the 2% margin.
        assertEquals("0.51000", ((TextView) replenish.findViewById(R.id.txtSourceAmount)).getText().toString());
        double xlm = amount(dw.getAccountId(), "NATIVE");
        double clear = amount(dw.getAccountId(), "CLEAR");
        replenish.findViewById(R.id.rlBuyXLM).performClick();
        assertEquals(DashboardActivity.class, Host.fingerprint().getClass());
        // CLEAR falls by the market price of 0.5, not the 0.51 offered. The native check uses a
        // looser 0.001 tolerance, which leaves room for the fee paid in native units.
        assertEquals(clear - 0.5, amount(dw.getAccountId(), "CLEAR"), 1e-7);
        assertEquals(xlm + 1, amount(dw.getAccountId(), "NATIVE"), 0.001);
    }
}
