/*
 * Robolectric test of topping up the card from the wallet's CLEAR balance. Setup funds the issuer,
 * the transfer account and the wallet on the fake ledger, and approves KYC for the app's DID.
 * transferred reads the transfer account's CLEAR balance, and each top-up is checked as a rise
 * over one baseline. The steps run in order: the slider before the balance loads, a confirm
 * blocked for lack of a notification email, the settings round trip, a 20 top-up and its history
 * row, then 2.5 through the exchange screen under a German locale, for 22.5 in all.
 */
package com.dranoren.digitalwallet.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.ClearPayVisaActivity;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ExchangeClearPayVisaActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.activity.VisaTransactionActivity;
import com.dranoren.digitalwallet.crypto.AssetList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.Locale;

/** The Visa card topped up with CLEAR (a ledger payment, then the API transfer) and its history. */
@RunWith(RobolectricTestRunner.class)
public class VisaTopUpTest {
    /**
     * The account whose CLEAR balance rises by each top-up; transferred reads it.
     */
    private static final String TRANSFER_ACCOUNT = "GDLD5BYR6OOAMMN6ISA4DNTWWVG3LPLZDFXP476WPOSDUSOXMAREEVXO";

    private static BigDecimal transferred() throws Exception {
        return TestBaseApplication.balance(TRANSFER_ACCOUNT, "CLEAR");
    }

    @Test
    public void topUpAfterNotificationEmailThenHistoryShowsTransfer() throws Exception {
        String clear = "CLEAR:" + AssetList.CLEAR_ISSUER;
        TestBaseApplication.ensureAccount(AssetList.CLEAR_ISSUER);
        TestBaseApplication.ensureAccount(TRANSFER_ACCOUNT);
        // A zero credit gives the transfer account a CLEAR balance before anything is paid, so the
        // baseline can be read.
        TestBaseApplication.horizon.credit(TRANSFER_ACCOUNT, clear, "0");
        Activity dashboard = TestBaseApplication.startAtDashboard();
        // The 50 CLEAR credited covers both top-ups, 20 and 2.5.
        TestBaseApplication.horizon.credit(TestBaseApplication.dwWallet().getAccountId(), clear, "50");
        TestBaseApplication.api.approveKyc(BaseApplication.getInstance().getAppKeys().getDid());
        BigDecimal before = transferred();

        // The user moves the slider before the CLEAR balance has loaded.
        Activity early = Robolectric.buildActivity(ClearPayVisaActivity.class,
                ClearPayVisaActivity.getTransitionIntent(dashboard, TestBaseApplication.DW_WALLET)).setup().get();
        ((SeekBar) early.findViewById(R.id.amountSeekbar)).setProgress(25);
        // Moving the slider to 25 with no balance loaded leaves the amount at 0.00. This screen is
        // then left alone, and a second one is launched for the flow.
        assertEquals("0.00", ((TextView) early.findViewById(R.id.txtAmount)).getText().toString());

        Activity visa = Host.launch(ClearPayVisaActivity.class, ClearPayVisaActivity.getTransitionIntent(dashboard, TestBaseApplication.DW_WALLET));
        ((TextView) visa.findViewById(R.id.txtAmount)).setText("20");
        visa.findViewById(R.id.btnConfirm).performClick();
        // No notification email yet: the user is sent to the settings to enter one.
        AlertDialog noEmail = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the dialog leads to the settings screen, where the email is typed.
        noEmail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity settings = Host.settle();
        assertEquals(ValueSettingsActivity.class, settings.getClass());
        ((TextView) settings.findViewById(R.id.txtEmail)).setText("ann@example.com");
        // Going back returns to the same card screen, so the second confirm runs with the email
        // now set.
        settings.findViewById(R.id.ivBack).performClick();
        visa = Host.settle();
        assertEquals(ClearPayVisaActivity.class, visa.getClass());

        visa.findViewById(R.id.btnConfirm).performClick();
        assertEquals(DashboardActivity.class, Host.fingerprint().getClass());
        // The fingerprint confirms the payment and lands on the dashboard; the transfer account
        // gains exactly 20.
        assertEquals(before.add(new BigDecimal("20")), transferred());

        // Opened with a null wallet, since only the history is needed here.
        visa = Host.launch(ClearPayVisaActivity.class, ClearPayVisaActivity.getTransitionIntent(dashboard, null));
        visa.findViewById(R.id.vwHistory).performClick();
        Host.settle();
        RecyclerView rows = visa.findViewById(R.id.transactionsRv);
        rows.getChildAt(0).performClick();
        Activity detail = Host.settle();
        assertEquals(VisaTransactionActivity.class, detail.getClass());
        // The first history row is the 20 top-up, shown with two decimals and USD.
        assertEquals("20.00 USD", ((TextView) detail.findViewById(R.id.lblAmount)).getText().toString());

        // The exchange screen tops up from the same balance; one payment, one transfer. The amount
        // typed where digits are grouped with "." stays in its field, and is paid as typed.
        Locale locale = Locale.getDefault();
        // Under the German locale, "." is the grouping separator and "," the decimal one. The
        // field must keep "2.5" as typed, and the finally block restores the default locale for
        // later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity exchange = Host.launch(ExchangeClearPayVisaActivity.class, ExchangeClearPayVisaActivity.getTransitionIntent(dashboard, TestBaseApplication.DW_WALLET));
            TextView amount = exchange.findViewById(R.id.etAmount);
            amount.setText("5");
            assertEquals("5", amount.getText().toString());
            amount.setText("2.5");
            assertEquals("2.5", amount.getText().toString());
            exchange.findViewById(R.id.tvAction).performClick();
            assertEquals(DashboardActivity.class, Host.fingerprint().getClass());
            // 20 plus 2.5 makes 22.5 over the baseline, so 2.5 was paid and not 25.
            assertEquals(before.add(new BigDecimal("22.5")), transferred());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
