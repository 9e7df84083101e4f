/*
 * Connects the app to the key service when the application is created, and records the outcome
 * once. Three-valued flags hold that outcome: null while pending, then true or false. Callbacks
 * that arrive while pending are queued, and callbacks that arrive later run at once with the
 * stored result. App keys are registered only after a successful connection, so registration
 * callbacks always fire after connection callbacks. setupKeys builds on the connection to fetch
 * and cache each package's DID keys. It can also hook push notifications to this application's
 * IRemoteErrorHandler methods.
 */
package com.dranoren.dlt;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Application that binds the key app's service at start, registers its app keys and hands itself
 * to the registration callbacks once that is done (null when it fails).
 */
public class KeyClientApplication extends Application implements IRemoteErrorHandler {
    private static final String TAG = "KeyClientApplication";
    /**
     * Passed to DerivedKeyClient.create as its connection timeout of five seconds.
     */
    private static final long KEY_CLIENT_TIMEOUT_MILLIS = 5000L;

    /**
     * Set in onCreate; stays null until the application object has been created.
     */
    private static KeyClientApplication instance = null;

    private DerivedKeyClient keyClient;
    /**
     * null while the first connection attempt is pending, then true for a client and false for a
     * failed or timed-out connection; written only inside the connectionCallbacks lock.
     */
    private Boolean connected = null;
    /**
     * Same three states for app key registration, written only inside the registrationCallbacks
     * lock.
     */
    private Boolean registered = null;
    /**
     * Holds callbacks added before the connection outcome is known; the list also serves as the
     * lock for connected.
     */
    private final List<Function<DerivedKeyClient, Void>> connectionCallbacks = new ArrayList<>();
    private final List<Function<KeyClientApplication, Void>> registrationCallbacks = new ArrayList<>();
    /**
     * Keyed by package name; a concurrent map because keys are stored from connection callbacks
     * and read from any thread.
     */
    private final Map<String, DidKeys> appKeys = new ConcurrentHashMap<>();

    public static KeyClientApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the key client is created, so getInstance already works while the connection
        // is pending.
        instance = this;

        keyClient = new DerivedKeyClient(this);
        // The callback gets a connected client, or null on failure or timeout; both cases settle
        // the connection flag and the registration flag.
        keyClient.create(this, KEY_CLIENT_TIMEOUT_MILLIS, client -> {
            // A late connection after the timeout may call back again; only the first result counts.
            if (connected != null) {
                return null;
            }
            onConnected(client);
            if (client != null) {
                // Registration is attempted only with a live client, so a registration callback
                // receiving this application means the connection also succeeded.
                client.registerAppKeys(success -> {
                    onRegistered(success);
                    return null;
                });
            } else {
                // Without a client, registration is marked failed right away, so registration
                // callbacks never wait forever.
                onRegistered(false);
            }
            return null;
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the key client created in onCreate.
        keyClient.destroy();
    }

    private void onConnected(DerivedKeyClient client) {
        List<Function<DerivedKeyClient, Void>> callbacks;
        synchronized (connectionCallbacks) {
            // The flag and the snapshot change together under the lock, so a concurrent
            // whenConnected is either queued before the snapshot or sees the outcome, and never
            // both or neither.
            connected = client != null;
            callbacks = new ArrayList<>(connectionCallbacks);
            connectionCallbacks.clear();
        }
        for (Function<DerivedKeyClient, Void> callback : callbacks) {
            // Callbacks run outside the lock, so slow callback code does not hold up threads
            // adding new callbacks.
            callback.apply(client);
        }
    }

    private void onRegistered(boolean success) {
        List<Function<KeyClientApplication, Void>> callbacks;
        synchronized (registrationCallbacks) {
            registered = success;
            callbacks = new ArrayList<>(registrationCallbacks);
            registrationCallbacks.clear();
        }
        for (Function<KeyClientApplication, Void> callback : callbacks) {
            // Success hands over this application, and failure hands over null, so callers test
            // for null rather than reading a flag.
            callback.apply(success ? this : null);
        }
    }

    private void whenConnected(Function<DerivedKeyClient, Void> callback) {
        synchronized (connectionCallbacks) {
            // Queued only while the outcome is unknown; onConnected later delivers and clears the
            // queue.
            if (connected == null) {
                connectionCallbacks.add(callback);
                return;
            }
        }
        // Runs on the caller's thread once the outcome is known; a failed connection gives null
        // instead of the stored client.
        callback.apply(connected ? keyClient : null);
    }

    /**
     * The callback gets this application once the app keys are registered, or null if that fails.
     */
    public void addRegistrationCallback(String packageName, Function<KeyClientApplication, Void> callback) {
        Log.d(TAG, "Adding an app key registration callback for " + packageName);
        synchronized (registrationCallbacks) {
            if (registered == null) {
                registrationCallbacks.add(callback);
                return;
            }
        }
        // Registration has already settled, so the callback runs at once on the caller's thread.
        callback.apply(registered ? this : null);
    }

    public void setupKeys(Function<DidKeys, Void> callback, Function<DecryptedMqttMessage, Void> notificationCallback) {
        // Uses this app's own package name and always registers for push notifications.
        setupKeys(getPackageName(), callback, notificationCallback, true);
    }

    /**
     * Gets the app keys once the key client is connected and keeps them under the package name;
     * the callback gets them, or null. With registerNotifications, push notifications for the app
     * DID reach onNotificationReceived and the notification callback.
     */
    public void setupKeys(String packageName, Function<DidKeys, Void> callback,
                          Function<DecryptedMqttMessage, Void> notificationCallback, boolean registerNotifications) {
        whenConnected(client -> {
            // A failed connection or missing keys leave the map untouched, and the callback
            // receives null.
            DidKeys keys = client != null ? client.getAppKeys() : null;
            if (keys != null) {
                // Keys are stored before the callback runs, so getAppKeys called from inside the
                // callback already sees them.
                appKeys.put(packageName, keys);
                if (registerNotifications) {
                    // Registers for notifications addressed to the DID of the keys just fetched.
                    client.registerNotificationCallback(keys.getDid(), getNotificationCallback(notificationCallback));
                }
            }
            callback.apply(keys);
            return null;
        });
    }

    private IPushNotificationCallback getNotificationCallback(Function<DecryptedMqttMessage, Void> notificationCallback) {
        // The Stub is created in this process and passed to the service as a binder; messages then
        // arrive through its onTransact.
        return new IPushNotificationCallback.Stub() {
            @Override
            public void onMessageReceived(DecryptedMqttMessage message) {
                if (notificationCallback != null) {
                    notificationCallback.apply(message);
                }
                // Each message goes first to the caller's optional callback and then to this
                // application's own onNotificationReceived.
                onNotificationReceived(message);
            }

            @Override
            public void onNotificationError(String error) {
                // The service sends only an error string, so it is wrapped in an Exception to fit
                // the handler.
                onGenericError(new Exception(error));
            }

            @Override
            public void onTopicsChanged(List<String> topics) {
                Log.i(TAG, "Push notification topics changed: " + topics);
            }

            // The MQTT connection and its topics belong to the key app's own client.
            @Override
            public void onDefaultTopics(String packageName, String appDid) {
                Log.d(TAG, "Ignoring default topics request for " + packageName);
            }

            @Override
            public void onUnsubscribeDefaultTopics(String packageName) {
                Log.d(TAG, "Ignoring unsubscribe default topics request for " + packageName);
            }

            @Override
            public void onSubscribeTopic(String appDid, String topic, String packageName) {
                Log.d(TAG, "Ignoring subscribe topic request for " + topic);
            }
        };
    }

    public DidKeys getAppKeys() {
        return getAppKeys(getPackageName());
    }

    /**
     * Null until setupKeys has run for the package.
     */
    public DidKeys getAppKeys(String packageName) {
        return appKeys.get(packageName);
    }

    public DerivedKeyClient getKeyClient() {
        return keyClient;
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // Only the lookup matters; a package that is absent throws NameNotFoundException.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isClearLifeInstalled() {
        // Checks for the package name that DerivedKeyClient reports as the key app.
        return isPackageInstalled(DerivedKeyClient.getKeyPackageName());
    }

    public void threadSafeToast(String message) {
        // Posts to the main looper so the toast can be requested from any thread, including Binder
        // and callback threads.
        new Handler(getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onRemoteError(RemoteException e) {
        Log.e(TAG, "Error calling the key service.", e);
    }

    @Override
    public void onGenericError(Exception e) {
        Log.e(TAG, "Error in key client.", e);
    }

    @Override
    public void onIOError(IOException e) {
        Log.e(TAG, "IO error in key client.", e);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage message) {
        Log.i(TAG, "Push notification received");
    }
}
