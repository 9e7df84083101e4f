/*
 * Binds the key service in-process and calls it through its AIDL interface. A first test checks
 * that a call made from another thread returns a DID once the service is ready. A second test
 * reads values as the test's own UID, then switches Robolectric's calling UID to a second
 * installed package. It checks per-app derivation, the refusal of the wallet's keys, app-key
 * publication and the shared OYP identity against those values. The calling UID is restored in
 * finally, so later calls run as the test process again.
 */
package com.dranoren.dlt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.RemoteException;

import com.dranoren.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The key app's service as another app of the user binds it (a second package, its own UID):
 * keys derived for that app alone, its app key published, and messages signed with the user's
 * OYP identity.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoKeysServiceTest {
    /**
     * Package installed for the second UID; every call made as that UID names it.
     */
    private static final String OTHER_APP = "com.dranoren.clearpay";

    @Test
    public void aCallMadeBeforeTheKeysAreRestoredWaitsForThem() {
        ICryptoKeysService service = ICryptoKeysService.Stub.asInterface(Host.createKeyService().onBind(Host.keyServiceIntent()));
        // Another app's call arrives on a binder thread while the service is still restoring.
        AtomicReference<Object> answer = new AtomicReference<>();
        // The call runs on its own thread so the test thread stays free to poll for the answer.
        new Thread(() -> {
            try {
                answer.set(service.getOypDid());
            } catch (Throwable t) {
                // A throwable is stored too, so a failure ends the wait and is printed by the
                // assertion below rather than leaving the answer null.
                answer.set(t);
            }
        }).start();
        assertTrue(Host.runUntil(() -> answer.get() != null, 10000L));
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof String);
    }

    @Test
    public void derivesPublishesAndSignsForAnotherAppButNotTheWalletsKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A UID other than the test process's own.
        int otherUid = Process.myUid() + 2;
        PackageInfo other = new PackageInfo();
        other.packageName = OTHER_APP;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = OTHER_APP;
        other.applicationInfo.uid = otherUid;
        // Installs the package and maps the UID to it, so the caller's UID resolves to OTHER_APP.
        shadowOf(app.getPackageManager()).installPackage(other);
        shadowOf(app.getPackageManager()).setPackagesForUid(otherUid, OTHER_APP);
        ICryptoKeysService service = ICryptoKeysService.Stub.asInterface(Host.startKeyService(app).onBind(new Intent()));
        // Read as the test's own UID first; the keys, DID and signature are kept for the
        // comparisons made as the other app.
        DidKeys walletKeys = service.getAppKeys(app.getPackageName(), "", 0L);
        String oypDid = service.getOypDid();
        String walletSignature = service.oypSign("pay 10");
        assertNotNull(oypDid);
        assertNotNull(walletSignature);

        // From here the service sees OTHER_APP's UID as the caller of each call.
        ShadowBinder.setCallingUid(otherUid);
        try {
            DidKeys keys = service.getAppKeys(OTHER_APP, "", 0L);
            // The same package, empty name and index 0 give the same verification key on a second
            // call, and it differs from the wallet's.
            assertEquals(keys.getVerKey(), service.getAppKeys(OTHER_APP, "", 0L).getVerKey());
            assertNotEquals(walletKeys.getVerKey(), keys.getVerKey());
            CryptoKeyPair pair = service.deriveKeyPair(OTHER_APP, "photos", 1L);
            assertArrayEquals(pair.getKeys().getPublicKey().getAsBytes(),
                    service.deriveKeyPair(OTHER_APP, "photos", 1L).getKeys().getPublicKey().getAsBytes());
            assertNotNull(service.deriveSeed(pair, "album", 0L));
            // Asking for the wallet package's keys while calling as another UID must raise
            // RemoteException.
            assertThrows(RemoteException.class, () -> service.getAppKeys(app.getPackageName(), "", 0L));

            // Its app key goes to the home server signed by the user's master key.
            AtomicReference<Boolean> published = new AtomicReference<>();
            // Registered before registerAppKeys, so the publication result has a callback to
            // reach.
            service.registerCryptoCallback(OTHER_APP, new ICryptoRemoteCallback.Stub() {
                @Override
                public void onAppKeyRegistration(String op, String key, boolean success) {
                    published.set(success);
                }
            });
            assertTrue(service.registerAppKeys(OTHER_APP, ""));
            // The outcome comes later through onAppKeyRegistration, so the test waits for it and
            // then requires success.
            assertTrue(Host.runUntil(() -> published.get() != null, 10000L));
            assertTrue(published.get());

            // The OYP identity is the user's: the same signature for every allowed app.
            assertEquals(oypDid, service.getOypDid());
            assertEquals(walletSignature, service.oypSign("pay 10"));
        } finally {
            // Restores the test process's UID even if an assertion failed.
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }
}
