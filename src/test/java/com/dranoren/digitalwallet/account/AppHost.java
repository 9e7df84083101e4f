package com.dranoren.digitalwallet.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.digitalwallet.activity.BetaActivity;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.google.zxing.client.android.Intents;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.stellar.sdk.Server;
import org.stellar.sdk.responses.AccountResponse;

import java.math.BigDecimal;

/** What the user and the host do around the account screens: start, fingerprint, camera, ledger look-ups. */
final class AppHost {
    static final String DW_WALLET = "Digital World Wallet";
    static final String DW_PASSPHRASE = "Digital World Network ; June 2021";

    private AppHost() {
    }

    /** Starts the app from its launcher as in AppStartTest and goes past the beta notice. */
    static Activity startAtDashboard() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = Host.launch(SplashActivity.class, launch);
        if (screen instanceof BetaActivity) {
            screen.findViewById(R.id.rlContinueButton).performClick();
            screen = Host.settle();
        }
        return screen;
    }

    /** Runs the services the app started, as Android would (Host does not). */
    static void runStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null) {
                try {
                    Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(service, started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Host.settle();
    }

    /** Android's part when a screen is left: pause and stop it (Host only takes it off the stack). */
    static void leave(Activity screen) {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(screen);
        android.callActivityOnStop(screen);
    }

    /** The user touches the fingerprint sensor. */
    static Activity fingerprint() {
        Host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return Host.settle();
    }

    /** The scanner, opened by the app on top of the scanning screen, reads a code. */
    static Activity scan(Activity scanning, String contents) {
        Activity capture = Host.settle();
        Intent data = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents);
        capture.finish();
        shadowOf(scanning).receiveResult(capture.getIntent(), Activity.RESULT_OK, data);
        return Host.settle();
    }

    static StellarClient wallet(String name) {
        Host.runUntil(() -> WalletCache.getCachedClient(name) != null, 10000);
        return WalletCache.getCachedClient(name);
    }

    /** Creates the account on the ledger replacement unless it is there already. */
    static void ensureAccount(String accountId) {
        try {
            TestBaseApplication.horizon.createAccount(accountId, "10");
        } catch (IllegalStateException e) {
            // already on the ledger
        }
    }

    static AccountResponse account(String accountId, String passphrase) throws Exception {
        return new Server(TestBaseApplication.horizon.url(passphrase)).accounts().account(accountId);
    }

    static BigDecimal balance(String accountId, String passphrase, String code) throws Exception {
        for (AccountResponse.Balance b : account(accountId, passphrase).getBalances()) {
            if (code.equals(b.getAssetCode().orElse("NATIVE"))) {
                return new BigDecimal(b.getBalance());
            }
        }
        return null;
    }
}
