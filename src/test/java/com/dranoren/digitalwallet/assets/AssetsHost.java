package com.dranoren.digitalwallet.assets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.BetaActivity;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.WalletCache;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.stellar.sdk.Server;
import org.stellar.sdk.responses.AccountResponse;

/** What the user and the host do around the asset screens: start, fingerprint, dialogs, ledger look-ups. */
final class AssetsHost {
    static final String DW_WALLET = "Digital World Wallet";
    static final String DW_PASSPHRASE = "Digital World Network ; June 2021";

    private AssetsHost() {
    }

    /** Starts the app from its launcher and goes past the beta notice; returns the DW wallet's client. */
    static StellarClient startAtDashboard() {
        // The provider that Picasso's manifest declares, created as Android would.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = Host.launch(SplashActivity.class, launch);
        if (screen instanceof BetaActivity) {
            screen.findViewById(R.id.rlContinueButton).performClick();
            Host.settle();
        }
        Host.runUntil(() -> WalletCache.getCachedClient(DW_WALLET) != null, 10000);
        return WalletCache.getCachedClient(DW_WALLET);
    }

    /** The user touches the fingerprint sensor. */
    static Activity fingerprint() {
        Host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return Host.settle();
    }

    /** The user answers the dialog shown with its positive button. */
    static Activity answerDialog() {
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Host.settle();
    }

    /** The row of the list whose asset name starts with the code, or null. */
    static View row(Activity screen, int list, String code) {
        RecyclerView rv = screen.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.lblAssetName);
            if (name.getText().toString().startsWith(code + " ")) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** Creates the account on the ledger replacement unless it is there already. */
    static void ensureAccount(String accountId) {
        try {
            TestBaseApplication.horizon.createAccount(accountId, "10");
        } catch (IllegalStateException e) {
            // already on the ledger
        }
    }

    static AccountResponse account(String accountId) throws Exception {
        return new Server(TestBaseApplication.horizon.url(DW_PASSPHRASE)).accounts().account(accountId);
    }

    /** The account's balance of the asset code, 0 without a trust line. */
    static double amount(String accountId, String code) throws Exception {
        String balance = balance(accountId, code);
        return balance == null ? 0 : Double.parseDouble(balance);
    }

    static String balance(String accountId, String code) throws Exception {
        for (AccountResponse.Balance b : account(accountId).getBalances()) {
            if (code.equals(b.getAssetCode().orElse("NATIVE"))) {
                return b.getBalance();
            }
        }
        return null;
    }
}
