/*
 * Wraps a bound CryptoKeysService in the key app: create binds it with a timeout, and afterwards
 * every getter forwards to the service's Binder with this app's package name. Each getter turns a
 * RemoteException into a log line and a null or false result. App keys for the default context are
 * fetched once and cached, and seeds are derived remotely from a key pair sent as a CryptoKeyPair.
 * Registration results come back asynchronously through cryptoCallback. Calls other than create
 * expect a connected service, and destroy undoes the bind.
 */
package com.dranoren.dlt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.bitcoinj.core.Base58;

/**
 * Client of the key app's CryptoKeysService. Every key comes from the service, derived from the
 * user's master key and this app's package, so the same identity gives the same keys at every
 * start.
 */
public class DerivedKeyClient {
    private static final String TAG = "DerivedKeyClient";
    /**
     * One native Sodium binding shared by all clients and used only for hashing.
     */
    private static final LazySodiumAndroid lazySodium = new LazySodiumAndroid(new SodiumAndroid());

    private final Context appContext;
    private final String packageName;
    private ICryptoKeysService keyService;
    private ServiceConnection connection;
    private DidKeys appKeys;
    /**
     * Set by registerAppKeys. A later call replaces it, so only the latest caller hears results.
     */
    private Function<Boolean, Void> registrationCallback;

    /**
     * Passed to the service in registerAppKeys. AIDL stub methods run on a Binder thread, so
     * registrationCallback is applied there, not on the main thread.
     */
    private final ICryptoRemoteCallback cryptoCallback = new ICryptoRemoteCallback.Stub() {
        @Override
        public void onAppKeyRegistration(String op, String key, boolean success) {
            Log.d(TAG, String.format("App key registration of %s: %b", op, success));
            if (registrationCallback != null) {
                registrationCallback.apply(success);
            }
        }
    };

    public DerivedKeyClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.packageName = appContext.getPackageName();
    }

    /**
     * The life package whose CryptoKeysService holds the user's keys on this device.
     */
    static String getKeyPackageName() {
        // The device checks run in this order, so a device matching both gets the clear package.
        if (Utils.isClearDevice()) {
            return ClearPackages.life.getVal();
        } else if (Utils.isHawaiianPhone()) {
            return ClearPackages.hawaiianlifeFull.getVal();
        }
        return CryptoKeysService.getLifePackageName();
    }

    /**
     * Binds the key service. The callback gets this client once connected, or null when the bind
     * fails or no connection is made within the timeout.
     */
    public boolean create(Context context, long timeoutMillis, Function<DerivedKeyClient, Void> callback) {
        // A one-element array lets both the connection and the timeout runnable flip the same
        // flag. Whichever answers first calls back, and the other stays silent.
        final boolean[] answered = {false};
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Key service connected: " + name);
                // keyService is updated even after a timeout has already answered null. A late
                // connection still makes the client usable, although the callback is not called
                // again.
                keyService = ICryptoKeysService.Stub.asInterface(service);
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                callback.apply(keyService != null ? DerivedKeyClient.this : null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Key service disconnected: " + name);
                // Later calls then reach a null keyService until the system reconnects and
                // onServiceConnected sets it again.
                keyService = null;
            }
        };

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getKeyPackageName(), CryptoKeysService.class.getName()));
        if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind the key service of " + intent.getComponent());
            // A failed bind answers null synchronously and posts no timeout.
            callback.apply(null);
            return false;
        }

        // Runs on the main looper of the given context after timeoutMillis; for example, 5000
        // gives the service five seconds to connect.
        new Handler(context.getMainLooper()).postDelayed(() -> {
            if (keyService == null && !answered[0]) {
                answered[0] = true;
                Log.w(TAG, "Key service binding not established within timeout period.");
                callback.apply(null);
            }
        }, timeoutMillis);
        return true;
    }

    public void destroy() {
        try {
            if (keyService != null) {
                // Unregistering comes before unbinding, while the Binder is still reachable. A
                // RemoteException is only logged, so the unbind below still happens.
                keyService.unregisterCryptoCallback(packageName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error unregistering the crypto callback.", e);
        }
        if (connection != null) {
            appContext.unbindService(connection);
            // Cleared so a second destroy does not unbind the same connection again.
            connection = null;
        }
        keyService = null;
    }

    /**
     * Registers this app's keys with the home server through the key service; the callback gets
     * the result.
     */
    public void registerAppKeys(Function<Boolean, Void> callback) {
        registrationCallback = callback;
        try {
            // The callback is registered before the request so that the result has somewhere to
            // go.
            keyService.registerCryptoCallback(packageName, cryptoCallback);
            keyService.registerAppKeys(packageName, "");
        } catch (RemoteException e) {
            Log.e(TAG, "Error registering app keys.", e);
            callback.apply(false);
        }
    }

    void registerNotificationCallback(String appDid, IPushNotificationCallback callback) {
        try {
            keyService.registerNotificationCallback(packageName, appDid, callback);
        } catch (RemoteException e) {
            Log.e(TAG, "Error registering the push notification callback.", e);
        }
    }

    /**
     * Base58 of the SHA-256 of the value.
     */
    public String hashInBase58(String value) throws SodiumException {
        byte[] input = value.getBytes(StandardCharsets.UTF_8);
        // 32 bytes is the SHA-256 digest size, and its Base58 text is at most 44 characters.
        byte[] hash = new byte[32];
        if (!lazySodium.cryptoHashSha256(hash, input, input.length)) {
            throw new SodiumException("Could not hash the value.");
        }
        return Base58.encode(hash);
    }

    public DidKeys getAppKeys() {
        if (appKeys == null) {
            // The default context is the empty string with key id 0. A null result is not cached,
            // so the next call asks the service again.
            appKeys = getAppKeys("", 0L);
        }
        return appKeys;
    }

    public DidKeys getAppKeys(String context, long keyId) {
        try {
            return keyService.getAppKeys(packageName, context, keyId);
        } catch (RemoteException e) {
            Log.e(TAG, "Error getting app keys for context " + context, e);
            return null;
        }
    }

    /**
     * A seed derived from the app keys.
     */
    public Key deriveSeed(String context, long keyId) {
        return deriveKey(getAppKeys().getKeys(), keyId, context);
    }

    public Key deriveKey(KeyPair base, long keyId, String context) {
        try {
            // The base pair crosses the Binder wrapped in a CryptoKeyPair, and the seed comes back
            // wrapped in a CryptoSeed.
            return keyService.deriveSeed(new CryptoKeyPair(base), context, keyId).getKey();
        } catch (RemoteException e) {
            Log.e(TAG, "Error deriving a key for context " + context, e);
            return null;
        }
    }

    public String getHomeServer() {
        try {
            return keyService.getHomeServer(packageName);
        } catch (RemoteException e) {
            Log.e(TAG, "Error getting the home server.", e);
            return null;
        }
    }

    public String getOypDid() {
        try {
            return keyService.getOypDid();
        } catch (RemoteException e) {
            Log.e(TAG, "Error getting the OYP DID.", e);
            return null;
        }
    }

    public String oypSignMessage(String message) {
        try {
            return keyService.oypSign(message);
        } catch (RemoteException e) {
            Log.e(TAG, "Error signing with the OYP keys.", e);
            return null;
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getDid() {
        return getAppKeys().getDid();
    }
}
