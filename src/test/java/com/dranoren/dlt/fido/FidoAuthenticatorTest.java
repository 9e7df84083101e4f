/*
 * Each test first waits for the application's key client to register. It then builds a
 * FragmentActivity to host FidoAuthenticator, sets the biometric answer through Robolectric's
 * shadow, and polls the static getFidoCredentials until a credential list appears. The positive
 * test registers, then wipes files/webauthn to act as a second device, registers again with the
 * last flag true, expects two credentials, and authenticates. The negative test expects
 * onNoBiometricsError and no stored credentials.
 */
package com.dranoren.dlt.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.biometrics.BiometricManager;

import androidx.fragment.app.FragmentActivity;

import com.dranoren.Host;
import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.KeyClientApplication;

import duo.labs.webauthn.exceptions.NoBiometricsError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * FIDO registration and authentication of the wallet's DID at its home server (the API
 * replacement, which checks what the authenticator signed); the host answers the biometrics.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoAuthenticatorTest {
    private Application app;
    private DerivedKeyClient keyClient;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AtomicReference<KeyClientApplication> registered = new AtomicReference<>();
        // Runs before every test, waiting up to 10000 ms for the registration callback to hand
        // back the application.
        KeyClientApplication.getInstance().addRegistrationCallback(app.getPackageName(), a -> {
            registered.set(a);
            return null;
        });
        assertTrue(Host.runUntil(() -> registered.get() != null, 10000L));
        keyClient = registered.get().getKeyClient();
        // setup() takes the activity through its lifecycle to resumed before any authenticator
        // receives it.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The device's biometrics, enrolled or not, as the host reports them. */
    private void biometrics(boolean enrolled) {
        ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
        // true makes BiometricManager report that it can authenticate, and false that it cannot.
        manager.setCanAuthenticate(enrolled);
    }

    @Test
    public void registersOnFirstUseThenAuthenticates() throws Exception {
        biometrics(true);
        String did = keyClient.getAppKeys().getDid();
        String homeServer = keyClient.getHomeServer();

        FidoAuthenticator authenticator = new FidoAuthenticator(activity, keyClient.getAppKeys(), homeServer,
                false, false, false);
        // Registration finishes after the constructor returns, so the credential list is polled
        // until it is non-null; null means none is stored for that DID and server.
        assertTrue(Host.runUntil(() -> FidoAuthenticator.getFidoCredentials(app, did, homeServer, false) != null, 10000L));
        assertEquals(1, FidoAuthenticator.getFidoCredentials(app, did, homeServer, false).size());
        // On another device (its own credential store) the same DID's demo registration gets both
        // credentials back and keeps both.
        for (File key : new File(app.getFilesDir(), "webauthn").listFiles()) {
            assertTrue(key.delete());
        }
        // The last argument is true both here and in the getFidoCredentials calls below. With it,
        // the same DID ends up keeping the first credential and the new one.
        new FidoAuthenticator(activity, keyClient.getAppKeys(), homeServer, false, false, true);
        assertTrue(Host.runUntil(() -> FidoAuthenticator.getFidoCredentials(app, did, homeServer, true) != null, 10000L));
        assertEquals(2, FidoAuthenticator.getFidoCredentials(app, did, homeServer, true).size());

        AtomicBoolean authenticated = new AtomicBoolean();
        // authenticate is called with null as its first argument; the flag is set only when the
        // callback runs.
        authenticator.authenticate(null, message -> {
            authenticated.set(true);
            return null;
        });
        assertTrue(Host.runUntil(authenticated::get, 10000L));
    }

    @Test
    public void withoutBiometricsNoCredentialIsMade() throws Exception {
        biometrics(false);
        String homeServer = keyClient.getHomeServer();
        AtomicReference<NoBiometricsError> error = new AtomicReference<>();
        // The anonymous subclass catches onNoBiometricsError so the test can wait for it.
        new FidoAuthenticator(activity, keyClient.getAppKeys(), homeServer, false, false, false) {
            @Override
            public void onNoBiometricsError(NoBiometricsError e) {
                error.set(e);
            }
        };
        assertTrue(Host.runUntil(() -> error.get() != null, 10000L));
        // Once the error is reported, no credential list exists for the DID.
        assertNull(FidoAuthenticator.getFidoCredentials(app, keyClient.getAppKeys().getDid(), homeServer, false));
    }
}
