/*
 * Exercises FIDO credential creation, login and signed password-vault calls with the test
 * application's key client. setUp waits for the key client application to report itself
 * registered, keeps its DerivedKeyClient, and builds a FragmentActivity for the authenticator.
 * Biometric availability is set through Robolectric's BiometricManager shadow before an
 * authenticator is constructed, since constructing one is enough for credentials to appear. Each
 * test then waits on callbacks or credential lookups with Host.runUntil. vault turns each
 * asynchronous API callback into a boolean.
 */
package com.dranoren.dlt.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.biometrics.BiometricManager;

import androidx.fragment.app.FragmentActivity;

import com.dranoren.Host;
import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.KeyClientApplication;

import com.google.gson.JsonObject;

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

import okhttp3.Call;
import okhttp3.Response;

/**
 * FIDO registration and authentication of the wallet's DID at its home server (the API
 * replacement, which checks what the authenticator signed) and its password vault; the host
 * answers the biometrics.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoAuthenticatorTest {
    /**
     * Shared by every test and set again in setUp.
     */
    private Application app;
    private DerivedKeyClient keyClient;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Filled by the registration callback; setUp does not go on until it has fired.
        AtomicReference<KeyClientApplication> registered = new AtomicReference<>();
        KeyClientApplication.getInstance().addRegistrationCallback(app.getPackageName(), a -> {
            registered.set(a);
            return null;
        });
        assertTrue(Host.runUntil(() -> registered.get() != null, 10000L));
        // The registered application's key client, source of the DID, home server and app keys.
        keyClient = registered.get().getKeyClient();
        // A resumed activity for the authenticators to use.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The device's biometrics, enrolled or not, as the host reports them. */
    private void biometrics(boolean enrolled) {
        // Shadow.extract reaches the Robolectric shadow behind the system BiometricManager so its
        // reported ability can be set.
        ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(enrolled);
    }

    @Test
    public void registersOnFirstUseThenAuthenticates() throws Exception {
        biometrics(true);
        // The DID and home server are the keys for the credential lookups below.
        String did = keyClient.getAppKeys().getDid();
        String homeServer = keyClient.getHomeServer();

        FidoAuthenticator authenticator = new FidoAuthenticator(activity, keyClient.getAppKeys(), homeServer,
                false, false, false);
        // The lookup returns null until the registration has stored a credential, then exactly
        // one.
        assertTrue(Host.runUntil(() -> FidoAuthenticator.getFidoCredentials(app, did, homeServer, false) != null, 10000L));
        assertEquals(1, FidoAuthenticator.getFidoCredentials(app, did, homeServer, false).size());
        // On another device (its own credential store) the same DID's demo registration gets both
        // credentials back and keeps both.
        for (File key : new File(app.getFilesDir(), "webauthn").listFiles()) {
            // Every stored key file under files/webauthn is removed; each delete must succeed.
            assertTrue(key.delete());
        }
        new FidoAuthenticator(activity, keyClient.getAppKeys(), homeServer, false, false, true);
        // Looked up with the same true flag as the constructor's last argument; the count of 2
        // includes the credential registered first.
        assertTrue(Host.runUntil(() -> FidoAuthenticator.getFidoCredentials(app, did, homeServer, true) != null, 10000L));
        assertEquals(2, FidoAuthenticator.getFidoCredentials(app, did, homeServer, true).size());

        AtomicBoolean authenticated = new AtomicBoolean();
        // authenticate is called on the first authenticator; its callback only sets the flag.
        authenticator.authenticate(null, message -> {
            authenticated.set(true);
            return null;
        });
        assertTrue(Host.runUntil(authenticated::get, 10000L));
    }

    /** A password vault entry whose url carries its own query is stored, read and removed by signed calls. */
    @Test
    public void vaultEntryWithAQueryInItsUrlIsReadAndRemoved() throws Exception {
        DidKeys keys = keyClient.getAppKeys();
        AuthApi api = new AuthApi(app, keyClient.getHomeServer(), keys.getDid());
        // The same url string is passed to add, read and remove, so all three calls name one
        // entry.
        String url = "https://shop.example/login?next=a&b=c";
        JsonObject entry = new JsonObject();
        entry.addProperty("url", url);
        entry.addProperty("key", "alice");
        entry.addProperty("category", "password");
        assertTrue(vault(cb -> api.apiAddStore(keys, entry, cb, 0)));
        assertTrue(vault(cb -> api.apiGetPasswordDetails(keys, url, "alice", cb)));
        assertTrue(vault(cb -> api.apiRemoveStore(keys, "alice", "password", url, cb, 0)));
        // Read again after the removal; a rejected call shows the entry is gone.
        assertFalse(vault(cb -> api.apiGetPasswordDetails(keys, url, "alice", cb)));
    }

    /**
     * Lets each vault call be written as a lambda that takes the callback, with checked exceptions
     * passed on.
     */
    private interface VaultCall {
        void send(ResponseCallback cb) throws Exception;
    }

    /** Whether the home server accepted a vault call. */
    private static boolean vault(VaultCall call) throws Exception {
        // Stays null until a callback fires, then holds true for success or false for failure.
        AtomicReference<Boolean> accepted = new AtomicReference<>();
        call.send(new ResponseCallback() {
            @Override
            public void onResponseSuccess(Call c, Response response, int flag) {
                // The response is closed because only its arrival matters here.
                response.close();
                accepted.set(true);
            }

            @Override
            public void onResponseFailure(Call c, Exception e) {
                accepted.set(false);
            }
        });
        // Waits up to 10 s, so a call that never answers fails here instead of returning null.
        assertTrue(Host.runUntil(() -> accepted.get() != null, 10000L));
        return accepted.get();
    }

    @Test
    public void withoutBiometricsNoCredentialIsMade() throws Exception {
        // Reported as not enrolled before construction, so the registration the constructor starts
        // meets no biometrics.
        biometrics(false);
        String homeServer = keyClient.getHomeServer();
        AtomicReference<NoBiometricsError> error = new AtomicReference<>();
        // The anonymous subclass captures the error raised during the registration the constructor
        // starts.
        new FidoAuthenticator(activity, keyClient.getAppKeys(), homeServer, false, false, false) {
            @Override
            public void onNoBiometricsError(NoBiometricsError e) {
                error.set(e);
            }
        };
        assertTrue(Host.runUntil(() -> error.get() != null, 10000L));
        // Nothing was stored, so the lookup gives null.
        assertNull(FidoAuthenticator.getFidoCredentials(app, keyClient.getAppKeys().getDid(), homeServer, false));
    }
}
