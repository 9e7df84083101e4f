/*
 * Runs a bound Android service that gives other apps key derivation, signing, vault encryption and
 * push-notification routing through the ICryptoKeysService AIDL stub. onCreate posts an
 * asynchronous restore of the user's CryptoKey from secure storage. The KeyRestorer callbacks
 * store the result in userKeys and release restoreKeysLatch, and most binder methods call
 * waitLatch first, so they block up to 2.5 seconds for that restore. The caller's identity comes
 * from Binder.getCallingUid mapped to package names, is checked by verifyPackageIdentity,
 * verifyClearId or verifyClearOyp, and is folded into a short key context that selects which
 * derived key pair the caller gets. Callbacks are kept in concurrent maps, and registration
 * results are cached in SharedPrefs.
 */
package com.dranoren.dlt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.util.Pair;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.interfaces.Hash;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;

import io.github.novacrypto.SecureCharBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CryptoKeysService extends Service implements KeyRestorer, IKeyChainActivity {

    private static final String TAG = "CryptoKeysService";

    /**
     * Format template taking a package name. isActionApproved and getOypRefreshIntent use the same
     * "<package>.REFRESH_KEYS" shape but format the literal directly.
     */
    private static final String REFRESH_OYP_KEYS_ACTION = "%s.REFRESH_KEYS";

    /**
     * One libsodium binding shared by every instance. lazyHash is the same object seen through
     * Hash.Lazy, so the static contextToShortContext can hash without a service instance.
     */
    private static final LazySodiumAndroid lazySodium = new LazySodiumAndroid(new SodiumAndroid());
    private static final Hash.Lazy lazyHash = lazySodium;

    /**
     * SharedPrefs keys read by getUserName and getDisplayName. When a key is absent, the
     * defaultUserName or defaultDisplayName string resource is returned instead.
     */
    public static final String USER_NAME_KEY = "masterUserName";
    public static final String USER_DISPLAY_NAME_KEY = "masterDisplayName";

    /**
     * Stored under a register/ or rotate/ prefs key after a 2xx response. registerAppKeys treats a
     * stored value equal to this as already registered and skips the network call.
     */
    public static final String SUCCESS_STATUS = "success";

    /**
     * Master keys, null until onRestoreSuccess runs. Binder methods that dereference it call
     * waitLatch first, and onStartCommand checks it for null before a refresh.
     */
    private CryptoKey userKeys = null;
    /**
     * Keys delivered by onGenericRestoreSuccess, keyed by secure-storage id, which for OYP keys is
     * the seed file name. The map is created in onCreate.
     */
    private Map<String, DidKeys> genericKeys = null;

    /**
     * Push callbacks keyed by package name. The entry under this app's own package name is the key
     * client that receives onDefaultTopics, onSubscribeTopic and onUnsubscribeDefaultTopics on
     * behalf of every other package.
     */
    private final Map<String, IPushNotificationCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Crypto callbacks of callers that registered an unprefixed name, keyed by that name.
     * clearLifeCallbacks holds the callbacks registered with a "caller:name" prefix, and all of
     * them are notified together.
     */
    private final Map<String, ICryptoRemoteCallback> cryptoCallbacks = new ConcurrentHashMap<>();
    private final Set<ICryptoRemoteCallback> clearLifeCallbacks = ConcurrentHashMap.newKeySet();

    /**
     * Has a count of one, so whichever of onRestoreSuccess or onRestoreError runs first releases
     * it. waitLatch then stops blocking whether the master key restore succeeded or failed.
     */
    private final CountDownLatch restoreKeysLatch = new CountDownLatch(1);
    /**
     * One latch per secure-storage id. getOypKeys creates it before a restore starts and
     * onGenericRestoreSuccess counts it down. Entries are replaced on refresh and never removed,
     * so a later wait on an id that was already restored returns at once.
     */
    private final Map<String, CountDownLatch> restoreLatches = new HashMap<>();

    /**
     * A caller whose UID owns any of these packages may act for other package names in
     * verifyPackageIdentity and getApplicationKeyContext. The list also decides which REFRESH_KEYS
     * actions isActionApproved accepts and which installed package formatWithLifePackage picks.
     */
    public static final String[] CLEARLIFE_PACKAGES = {
            "com.dranoren.clearlife",
            "com.dranoren.digitallife",
            "com.dranoren.fijilife",
            "com.dranoren.tuvalulife",
            "com.dranoren.vanuatulife",
            "com.dranoren.saudilife",
            "com.dranoren.hawaiianlife",
            "com.dranoren.hawaiianlife.full",
            "com.dranoren.texanlife",
            "com.dranoren.americanlife",
            "com.dranoren.mexicanlife"
    };

    /**
     * Allow-list for verifyClearOyp, where one match among the caller's packages is enough. It
     * holds every entry of CLEARLIFE_PACKAGES plus four further packages.
     */
    private static final List<String> oypWhitelistedPackages = new ArrayList<>(Arrays.asList(
            "com.dranoren.clearlife",
            "com.dranoren.cleargm",
            "com.dranoren.clearpay",
            "com.dranoren.oypverifier",
            "com.dranoren.digitallife",
            "com.dranoren.digitalwallet",
            "com.dranoren.fijilife",
            "com.dranoren.tuvalulife",
            "com.dranoren.vanuatulife",
            "com.dranoren.saudilife",
            "com.dranoren.hawaiianlife",
            "com.dranoren.hawaiianlife.full",
            "com.dranoren.texanlife",
            "com.dranoren.americanlife",
            "com.dranoren.mexicanlife"
    ));

    /**
     * AIDL implementation returned from onBind. For remote calls its methods run on binder
     * threads, which is why Binder.getCallingUid inside the helpers reports the remote caller.
     */
    private final ICryptoKeysService.Stub binder = new ICryptoKeysService.Stub() {

        @Override
        public String getOypDid() throws RemoteException {
            Log.d(TAG, "Getting DID for OYP keys.");

            verifyClearOyp();
            waitLatch();
            // Must come after waitLatch, because the OYP seed file name is built from
            // userKeys.getDid().
            getOypKeys();

            File keyFile = CryptoKey.getOypSeedFile(getApplicationContext(), userKeys.getDid());
            CountDownLatch latch = restoreLatches.get(keyFile.getName());
            if (latch != null) {
                try {
                    latch.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Error awaiting restore latch for OYP keys.");
                }

                DidKeys keys = genericKeys.getOrDefault(keyFile.getName(), null);
                if (keys != null) {
                    return keys.getDid();
                }
            }

            return null;
        }

        @Override
        public String oypSign(String message) throws RemoteException {
            Log.d(TAG, "Signing message with OYP keys.");

            verifyClearOyp();
            waitLatch();

            File keyFile = CryptoKey.getOypSeedFile(getApplicationContext(), userKeys.getDid());
            DidKeys keys = genericKeys.getOrDefault(keyFile.getName(), null);
            if (keys != null) {
                return CryptoKey.signMessageToBase64(message, keys);
            }

            return null;
        }

        @Override
        public void onNotificationReceived(String packageName, DecryptedMqttMessage message)
                throws RemoteException {
            IPushNotificationCallback callback = callbacks.getOrDefault(packageName, null);
            if (callback != null) {
                Log.d(TAG, String.format("Firing onMessageReceived callback via %s for %s", callback, packageName));
                callback.onMessageReceived(message);
            } else {
                Log.w(TAG, String.format("Cannot forward notification to %s, no callback registered.", packageName));
            }
        }

        @Override
        public void onNotificationError(String packageName, String error)
                throws RemoteException {
            IPushNotificationCallback callback = callbacks.getOrDefault(packageName, null);
            if (callback != null) {
                callback.onNotificationError(error);
            }
        }

        @Override
        public void onTopicsChanged(String packageName, List<String> topics)
                throws RemoteException {
            IPushNotificationCallback callback = callbacks.getOrDefault(packageName, null);
            if (callback != null) {
                callback.onTopicsChanged(topics);
            }
        }

        @Override
        public CryptoKeyPair deriveKeyHierarchy(String context, String chain) throws RemoteException {
            waitLatch();
            KeyPair keys = getApplicationDerivedKey(null, 0);
            KeyPair derivedKeys = null;
            try {
                derivedKeys = userKeys.deriveKeyHierarchy(
                        contextToShortContext(context), chain, keys);
            } catch (SodiumException e) {
                Log.d("CKSVC", "Error deriving key hierarchy in AIDL service.", e);
            }

            return new CryptoKeyPair(derivedKeys);
        }

        @Override
        public CryptoKeyPair deriveKeyPair(String packageName, String context, long keyId) throws RemoteException {
            waitLatch();
            KeyPair base = getApplicationDerivedKey(packageName, 0);
            KeyPair keys = null;
            try {
                keys = userKeys.deriveKeyPair(keyId, contextToShortContext(context), base);
            } catch (SodiumException e) {
                Log.d("CKSVC", "Error deriving key pair in AIDL service.", e);
            }

            return new CryptoKeyPair(keys);
        }

        @Override
        public CryptoSeed deriveSeed(CryptoKeyPair baseKeys, String context, long keyId) throws RemoteException {
            waitLatch();
            Key key = null;
            try {
                key = CryptoKey.deriveKey(baseKeys.getKeys(), keyId, contextToShortContext(context));
            } catch (SodiumException e) {
                Log.d("CKSVC", "Error deriving crypto seed in AIDL service.", e);
            }

            return new CryptoSeed(key);
        }

        @Override
        public DidKeys getAppKeys(String packageName, String context, long keyId) throws RemoteException {
            waitLatch();

            DidKeys appKeys = null;
            if (context != null) {
                try {
                    if (context.length() == 0) {
                        Log.d(TAG, "Deriving application keys for null string context for " + packageName);
                        KeyPair derivedKeys = getApplicationDerivedKey(packageName, keyId);
                        appKeys = CryptoKey.toDidKeys(derivedKeys);
                    } else {
                        Log.d(TAG, String.format("Deriving applications for %s with context %s", packageName, context));
                        KeyPair base = getApplicationDerivedKey(packageName, 0);
                        KeyPair derivedKeys = userKeys.deriveKeyPair(keyId, contextToShortContext(context), base);
                        appKeys = CryptoKey.toDidKeys(derivedKeys);
                    }
                } catch (SodiumException e) {
                    Log.d("CKSVC", "Error deriving app keys in AIDL service.", e);
                }
            }
            if (appKeys != null) {
                Log.d(TAG, String.format("Result from deriving app keys is DID=%s, verkey=%s",
                        appKeys.getDid(), appKeys.getVerKey()));
            }

            return appKeys;
        }

        @Override
        public String getPluginPassword(String verKey) throws RemoteException {
            verifyClearId();
            waitLatch();

            try {
                return userKeys.getPluginPassword(verKey);
            } catch (SodiumException e) {
                Log.d("getPluginPassword", "Error vault encrypting password for plugin via AIDL service.", e);
            }

            return null;
        }

        @Override
        public String encryptVaultKey(String verKey) throws RemoteException {
            verifyClearId();
            waitLatch();

            try {
                return userKeys.encryptVaultKey(verKey);
            } catch (SodiumException e) {
                Log.d("encryptVaultKey", "Error encrypting vault key for plugin via AIDL service.", e);
            }

            return null;
        }

        @Override
        public String vaultCrypt(String value) throws RemoteException {
            verifyClearId();
            waitLatch();

            try {
                return userKeys.vaultCrypt(value);
            } catch (SodiumException e) {
                Log.d("CKSVC", "Error vault encrypting string in AIDL service.", e);
            }

            return null;
        }

        @Override
        public String vaultDecrypt(String value) throws RemoteException {
            verifyClearId();
            waitLatch();

            try {
                return userKeys.vaultDecrypt(value);
            } catch (SodiumException e) {
                Log.d("CKSVC", "Error vault decrypting string in AIDL service.", e);
            }

            return null;
        }

        @Override
        public String getHomeServer(String packageName) throws RemoteException {
            verifyPackageIdentity(packageName);

            SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            String server = prefs.getValue(String.format("%s:homeServerBaseURL", packageName));
            if (server == null) {
                server = prefs.getValue("homeServerBaseURL");
                if (server == null) {
                    server = getString(R.string.defaultHomeServer);
                }
            }

            return server;
        }

        @Override
        public String getClearServer(String packageName) throws RemoteException {
            verifyPackageIdentity(packageName);
            return getString(R.string.defaultClearServer);
        }

        @Override
        public void setHomeServer(String packageName, String homeServer) throws RemoteException {
            verifyPackageIdentity(packageName);

            SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            prefs.saveValue(String.format("%s:homeServerBaseURL", packageName), homeServer);
        }

        @Override
        public String getUserName() {
            SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            String userName = prefs.getValue(USER_NAME_KEY);
            if (userName == null) {
                userName = getString(R.string.defaultUserName);
            }

            return userName;
        }

        @Override
        public String getDisplayName() {
            SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            String displayName = prefs.getValue(USER_DISPLAY_NAME_KEY);
            if (displayName == null) {
                displayName = getString(R.string.defaultDisplayName);
            }

            return displayName;
        }

        @Override
        public String getFrameworkServicesId() throws RemoteException {
            verifyClearId();

            Log.d(TAG, "Checking for GSF ID file existence at /data/cleargm/gfs.id");
            return getGsfIdentifier();
        }

        @Override
        public String appKeyRegistrationStatus(String packageName) throws RemoteException {
            SharedPrefs sharedPrefs = SharedPrefs.getInstance(getApplicationContext());
            String context = getApplicationKeyContext(packageName);
            return sharedPrefs.getValue(String.format("register/app/%s/%s", packageName, context));
        }

        @Override
        public void registerNotificationCallback(String packageName, String appDid,
                                                 IPushNotificationCallback callback)
                throws RemoteException {
            Pair<String, String> registrationPackagePair = getRegistrationPackageNamePair(packageName);
            if (registrationPackagePair.first != null) {
                Log.d(TAG, "The registration package name for the notification callback is custom, not registering push notifications.");
                return;
            }
            verifyPackageIdentity(packageName);
            if (packageName.equals(getPackageName())) {
                if (callbacks.getOrDefault(packageName, null) == null) {
                    callbacks.put(packageName, callback);
                }
            } else {
                callbacks.put(packageName, callback);
            }
            // Looked up after the put, so a key client that registers itself also receives
            // onDefaultTopics for its own package.
            IPushNotificationCallback keyClientCallback = callbacks.getOrDefault(getPackageName(), null);
            if (keyClientCallback != null) {
                Log.i(TAG, String.format("Setting up default topics for package %s and DID %s",
                        packageName, appDid));
                keyClientCallback.onDefaultTopics(packageName, appDid);
            } else {
                Log.w(TAG, String.format("Subscribe default topics call for %s and %s, but " +
                        "no MQTT key client.", packageName, appDid));
            }
        }

        @Override
        public void unregisterNotificationCallback(String packageName)
                throws RemoteException {
            Pair<String, String> registrationPackagePair = getRegistrationPackageNamePair(packageName);
            if (registrationPackagePair.first != null) {
                Log.d(TAG, "The registration package name for the notification callback is custom, not unregistering push notifications.");
                return;
            }

            callbacks.remove(packageName);

            IPushNotificationCallback keyClientCallback = callbacks.getOrDefault(getPackageName(), null);
            if (keyClientCallback != null) {
                keyClientCallback.onUnsubscribeDefaultTopics(packageName);
            } else {
                Log.w(TAG, String.format("Unsubscribe default topics called for %s, but " +
                        "no MQTT key client.", packageName));
            }
        }

        @Override
        public void subscribeTopic(String appDid, String topic) throws RemoteException {
            String packageName = getFirstCallingPackage();

            IPushNotificationCallback keyClientCallback = callbacks.getOrDefault(getPackageName(), null);
            if (keyClientCallback != null) {
                keyClientCallback.onSubscribeTopic(appDid, topic, packageName);
            } else {
                Log.w(TAG, String.format("Subscribe topic call for %s and %s, but " +
                        "no MQTT key client.", packageName, topic));
            }
        }

        @Override
        public void registerCryptoCallback(String packageName, ICryptoRemoteCallback callback)
                throws RemoteException {
            Pair<String, String> registrationPackagePair = getRegistrationPackageNamePair(packageName);
            Log.d(TAG, "Callback package name registered as " + packageName);
            if (registrationPackagePair.first != null) {
                Log.d(TAG, "Adding yet another crypto callback to ClearLIFE set.");
                clearLifeCallbacks.add(callback);
            } else {
                verifyPackageIdentity(packageName);
                Log.d(TAG, String.format("Added a crypto callback for %s: %s", registrationPackagePair.second, callback));
                cryptoCallbacks.put(registrationPackagePair.second, callback);
            }
        }

        @Override
        public void unregisterCryptoCallback(String packageName) throws RemoteException {
            Pair<String, String> registrationPackagePair = getRegistrationPackageNamePair(packageName);
            if (registrationPackagePair.first == null) {
                // This is a standalone key client package, not called from within ClearLIFE.
                Log.d(TAG, "Callback package name unregistered as " + registrationPackagePair.second);
                cryptoCallbacks.remove(registrationPackagePair.second);
            }
        }

        @Override
        public boolean registerAppKeys(String packageName, String subcontext) throws RemoteException {
            Pair<String, String> registrationPackagePair = getRegistrationPackageNamePair(packageName);

            waitLatch();

            final String context = getApplicationKeyContext(registrationPackagePair.second, subcontext);
            final SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            final String prefsKey = String.format("register/app/%s/%s", registrationPackagePair.second, context);
            String status = prefs.getValue(prefsKey);
            // A cached success still fires the callback, so clients waiting for
            // onAppKeyRegistration are notified without a network round trip.
            if (status != null && status.equals(SUCCESS_STATUS)) {
                Log.d(TAG, "Returning cached registration status from shared prefs.");
                triggerKeysRegisteredCallback(registrationPackagePair, subcontext, true);
                return true;
            }

            String contextName = registrationPackagePair.second;
            if (!subcontext.equals("")) {
                // Append the subcontext to the registration package name if it is specified.
                contextName = registrationPackagePair.second + "/" + subcontext;
                Log.d(TAG, "Adjusted package name context to " + contextName);
            }
            try {
                KeyPair base = null;
                if (subcontext.length() > 0) {
                    // A subcontext adds an additional layer of key derivation in the hierarchy.
                    base = getApplicationDerivedKey(registrationPackagePair.second, 0);
                }

                Log.d(TAG, "Publishing app key using base keys " + base);
                userKeys.publishAppKey(contextName, context, base, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "Error publishing app keys", e);
                        // Failure text overwrites the stored status. Because only SUCCESS_STATUS
                        // short-circuits, a later call to registerAppKeys retries the publish.
                        prefs.saveValue(prefsKey, "failed: " + e.getMessage());
                        triggerKeysRegisteredCallback(registrationPackagePair, subcontext, false);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only 2xx codes count as success. For example, 201 is cached as success,
                        // while 409 stores "error: <message>; <body>" and reports failure.
                        if (200 <= response.code() && response.code() < 300) {
                            Log.d(TAG, "Successful HTTP response code; caching result in shared prefs.");
                            prefs.saveValue(prefsKey, SUCCESS_STATUS);
                            triggerKeysRegisteredCallback(registrationPackagePair, subcontext, true);
                        } else {
                            ResponseBody body = response.body();
                            if (body != null) {
                                prefs.saveValue(prefsKey, String.format("error: %s; %s", response.message(), body.string()));
                            } else {
                                prefs.saveValue(prefsKey, String.format("error: %s", response.message()));
                            }
                            Log.d(TAG, "IO error in register app keys request: " + prefs.getValue(prefsKey));
                            triggerKeysRegisteredCallback(registrationPackagePair, subcontext, false);
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception thrown while preparing or submitting the request reports failure
                // to the callbacks and returns false. Network failures after submission go through
                // onFailure instead.
                Log.e(TAG, String.format("Error registering app keys for %s with home server.", context), e);
                triggerKeysRegisteredCallback(registrationPackagePair, subcontext, false);
                return false;
            }

            return true;
        }

        @Override
        public long rotateAppKeys(String packageName) throws RemoteException {
            waitLatch();

            final String context = getApplicationKeyContext(packageName);
            final SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            final String prefsKey = String.format("rotate/app/%s", context);

            try {
                KeyPair base = getApplicationDerivedKey(packageName, 0);

                userKeys.rotateAppKey(packageName, context, base, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        prefs.saveValue(prefsKey, "failed: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (200 <= response.code() && response.code() < 300) {
                            prefs.saveValue(prefsKey, SUCCESS_STATUS);
                        } else {
                            ResponseBody body = response.body();
                            if (body != null) {
                                prefs.saveValue(prefsKey, String.format("error: %s; %s", response.message(), body.string()));
                            } else {
                                prefs.saveValue(prefsKey, String.format("error: %s", response.message()));
                            }
                        }
                    }
                });

                return userKeys.getCurrentAppKeyId(context);
            } catch (Exception e) {
                Log.e(TAG, String.format("Error rotating app keys for %s with home server.", context));
                return -1;
            }
        }
    };

    @Override
    public void onRestoreError(Exception e) {
        Log.d(TAG, "Error restoring keys for AIDL service.", e);
        synchronized (restoreKeysLatch) {
            restoreKeysLatch.countDown();
        }
    }

    @Override
    public void onRestoreSuccess(CryptoKey keys) {
        this.userKeys = keys;
        this.userKeys.initDataCustodian(getString(R.string.apiKey));

        Log.d(TAG, "Keys restored successfully.");
        synchronized (restoreKeysLatch) {
            restoreKeysLatch.countDown();
        }
    }

    @Override
    public void onGenericRestoreSuccess(DidKeys keys, String id, SecureCharBuffer seed) {
        genericKeys.put(id, keys);

        synchronized (restoreLatches) {
            CountDownLatch latch = restoreLatches.get(id);
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * Accepts only "<package>.REFRESH_KEYS" for a package in CLEARLIFE_PACKAGES. For example,
     * "com.dranoren.fijilife.REFRESH_KEYS" is approved, while the same suffix on
     * com.dranoren.cleargm is not.
     */
    private boolean isActionApproved(String action) {
        for (String packageName : CLEARLIFE_PACKAGES) {
            if (action.equals(String.format("%s.REFRESH_KEYS", packageName))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart delivers a null intent.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The userKeys check is needed because getOypKeys builds the seed file name from
            // userKeys.getDid(). A refresh that arrives before the master key restore is ignored.
            if (isActionApproved(action) && userKeys != null) {
                Log.i(TAG, "OYP keys refresh requested via service intent.");
                getOypKeys(true);
            }
        }
        Log.d(TAG, "onStartCommand called in DLT cryptoKeys service.");
        return START_STICKY;
    }

    /**
     * Substitutes into the template the first CLEARLIFE_PACKAGES entry that is installed and is
     * neither ClearPackages.life nor ClearPackages.hawaiianlifeFull. If no entry qualifies, it
     * uses ClearPackages.digitallife. getLifePackageName uses the same selection.
     */
    private static String formatWithLifePackage(String contentToFormat) {
        for (String pack : CLEARLIFE_PACKAGES) {
            if (KeyClientApplication.getInstance().isPackageInstalled(pack)
                    && !pack.equals(ClearPackages.life.getVal())
                    && !pack.equals(ClearPackages.hawaiianlifeFull.getVal())) {
                return String.format(contentToFormat, pack);
            }
        }

        return String.format(contentToFormat, ClearPackages.digitallife.getVal());
    }

    /**
     * Same selection as formatWithLifePackage, returning the bare package name.
     */
    public static String getLifePackageName() {
        for (String pack : CLEARLIFE_PACKAGES) {
            if (KeyClientApplication.getInstance().isPackageInstalled(pack)
                    && !pack.equals(ClearPackages.life.getVal())
                    && !pack.equals(ClearPackages.hawaiianlifeFull.getVal())) {
                return pack;
            }
        }

        return ClearPackages.digitallife.getVal();
    }


    /**
     * Builds an explicit intent for serviceName whose action is "<package>.REFRESH_KEYS". The
     * device checks choose ClearPackages.life or hawaiianlifeFull first; otherwise
     * formatWithLifePackage picks an installed package. onStartCommand acts on the intent only if
     * isActionApproved finds that package in CLEARLIFE_PACKAGES.
     */
    public static Intent getOypRefreshIntent(Context appContext, String serviceName) {
        Intent intent = new Intent();
        intent.setClassName(appContext, serviceName);
        if (Utils.isClearDevice()) {
            intent.setAction(String.format("%s.REFRESH_KEYS", ClearPackages.life.getVal()));
        } else if (Utils.isHawaiianPhone()) {
            intent.setAction(String.format("%s.REFRESH_KEYS", ClearPackages.hawaiianlifeFull.getVal()));
        } else {
            String actionString = formatWithLifePackage("%s.REFRESH_KEYS");
            intent.setAction(actionString);
        }

        return intent;
    }

    private void getOypKeys() {
        getOypKeys(false);
    }

    /**
     * Starts an asynchronous restore of the OYP seed file for the current DID when refresh is true
     * or the keys are not yet in genericKeys. The latch is registered before fromSecureStorage is
     * called, so even a restore that finishes immediately finds it and releases it. Errors are
     * only logged, leaving getOypDid to time out on the latch.
     */
    private void getOypKeys(boolean refresh) {
        File keyFile = CryptoKey.getOypSeedFile(getApplicationContext(), userKeys.getDid());
        if (refresh || !genericKeys.containsKey(keyFile.getName())) {
            CountDownLatch latch = new CountDownLatch(1);
            restoreLatches.put(keyFile.getName(), latch);

            try {
                CryptoKey.fromSecureStorage(this, keyFile.getName(), this, this);
            } catch (Exception e) {
                Log.d(TAG, "Error restoring OYP keys in AIDL service.", e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate called in DLT cryptoKeys service.");

        Thread.setDefaultUncaughtExceptionHandler((paramThread, paramThrowable) -> {
            Log.e(TAG, "Uncaught exception in cryptoKeys service.", paramThrowable);
            System.exit(2);
        });

        // The restore is posted instead of run inline, so onCreate returns without waiting on
        // secure storage. Binder calls that arrive in the meantime block in waitLatch.
        new Handler().postDelayed(() -> {
            try {
                CryptoKey.fromSecureStorage(this, this, this);

            } catch (Exception e) {
                Log.d(TAG, "Error restoring keys for AIDL service.", e);
            }
        }, 250L);

        genericKeys = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Cleaning up cryptoKey service.");

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        Log.d(TAG, "Rebind called with " + intent.toString());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Unbind called with " + intent.toString());
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind called in DLT cryptoKeyService.");
        Log.d(TAG, binder.toString());

        return binder;
    }

    private Collection<String> getCallingPackages() {
        // Maps the binder caller's UID to the packages that share it. Root (UID 0) and UIDs
        // unknown to the package manager yield null, which each verify method rejects.
        final int callerUid = Binder.getCallingUid();
        if (callerUid == 0) {
            // Root callers have no associated package.
            return null;
        }

        String[] packages = getPackageManager().getPackagesForUid(callerUid);
        if (packages != null) {
            return Arrays.asList(packages);
        }

        return null;
    }

    /**
     * Return true if no clearlife packages are contained within the calling packages,
     * and false if any clear life packages are contained within the list.
     *
     * Signals if this call is not from a clearlife package.
     *
     * @param packages list of packages
     * @return if no clearlife packages are contained within the list of packages.
     */
    private boolean checkPackageNames(Collection<String> packages) {
        // For example, a caller owning only com.example.app yields true, while any caller owning
        // com.dranoren.texanlife yields false.
        for (String pack : CLEARLIFE_PACKAGES) {
            if (packages.contains(pack)) {
                return false;
            }
        }

        return true;
    }

    private void verifyPackageIdentity(String packageName) throws RemoteException {
        // Passes when the caller owns packageName, or when it owns any CLEARLIFE_PACKAGES entry,
        // whatever name it claims. Root and UIDs without packages are rejected with a
        // RemoteException.
        Collection<String> callingPackages = getCallingPackages();
        if (callingPackages == null) {
            throw new RemoteException("Process UID for caller has no associated package name.");
        } else if (!callingPackages.contains(packageName) && checkPackageNames(callingPackages)) {
            throw new RemoteException(String.format("Specified package name %s does not match process UID for caller (%s).",
                    packageName, String.join(", ", callingPackages)));
        }
    }

    private void verifyClearId() throws RemoteException {
        // Requires one of the caller's packages to be exactly com.clearid. A caller with no
        // package list gets the same rejection.
        Collection<String> callingPackages = getCallingPackages();
        if (callingPackages == null) {
            throw new RemoteException("Only ClearID can call this AIDL method.");
        } else if (!callingPackages.contains("com.clearid")) {
            String actualPackages = String.join(",", callingPackages);
            throw new RemoteException("Only ClearID can call this AIDL method. Actual package: "
                    + actualPackages);
        }
    }

    private void verifyClearOyp() throws RemoteException {
        // Requires at least one of the caller's packages to be in oypWhitelistedPackages. The
        // error message lists every allowed package.
        Collection<String> callingPackages = getCallingPackages();
        String pkgsAllowed = String.join(", ", oypWhitelistedPackages);
        if (callingPackages == null) {
            throw new RemoteException(String.format("Only %s can call this AIDL method.", pkgsAllowed));
        } else if (Stream.of(callingPackages.toArray(new String[0])).noneMatch(oypWhitelistedPackages::contains)) {
            throw new RemoteException(String.format("Only %s can call this AIDL method.", pkgsAllowed));
        }
    }

    public static String contextToShortContext(String context) throws RemoteException {
        // Contexts of up to 8 characters pass through unchanged. Longer ones are replaced by the
        // first 8 characters of their SHA-256 hash string. For example, "chat" stays "chat", while
        // "com.x.app/", at 10 characters, becomes an 8-character hash prefix.
        if (context.length() > 8) {
            String hashedContext = null;
            try {
                hashedContext = lazyHash.cryptoHashSha256(context);
            } catch (SodiumException e) {
                throw new RemoteException("Error hashing package names via libsodium.");
            }
            return hashedContext.substring(0, 8);
        }

        return context;
    }

    private String getApplicationKeyContext(String packageName) throws RemoteException {
        // Use an empty subcontext by default.
        return getApplicationKeyContext(packageName, "");
    }

    /**
     * Static counterpart of getApplicationDerivedKey for code that holds a CryptoKey. For a caller
     * whose UID owns only packageName, both paths hash "<packageName>/" and call deriveKeyPair
     * with the same id, so they yield the same keys. Returns null if derivation fails.
     */
    public static DidKeys deriveAppKeys(CryptoKey userKeys, String packageName, long keyId) {
        String ctx = getAppKeyContext(packageName);
        try {
            return CryptoKey.toDidKeys(userKeys.deriveKeyPair(keyId, ctx));
        } catch (SodiumException e) {
            Log.e(TAG, "Error deriving app keys for package " + packageName);
        }

        return null;
    }

    public static String getAppKeyContext(String packageName) {
        // Wraps getPackageKeyContext for one package with an empty context. A singleton list is
        // never null, so the RemoteException path is reached only when hashing fails.
        try {
            return getPackageKeyContext(Collections.singletonList(packageName), "");
        } catch (RemoteException e) {
            Log.e(TAG, "Error getting application key context statically.", e);
            return null;
        }
    }

    private static String getPackageKeyContext(Collection<String> packages, String context)
            throws RemoteException {
        // An empty context concatenates the package names with no separator and appends "/", so
        // ["a.b","c.d"] gives contextToShortContext("a.bc.d/"). A non-empty context is shortened
        // on its own, and the packages are ignored.
        if (packages == null) {
            throw new RemoteException("No package name associated with the requesting process.");
        } else if (context.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String pack : packages) {
                builder.append(pack);
            }
            String joined = builder.toString();
            Log.d(TAG, "Creating application key context using " + joined);
            return contextToShortContext(joined + "/" + context);
        } else {
            return contextToShortContext(context);
        }
    }

    private String getApplicationKeyContext(String packageName, String subcontext)
            throws RemoteException {
        // A non-empty subcontext alone decides the result, regardless of the caller. With an empty
        // one, the caller's packages are joined. A null packageName, or one found in the joined
        // string, uses "<joined>/". A foreign name is allowed only for callers owning a
        // CLEARLIFE_PACKAGES entry and uses "<packageName>/". Any other caller gets a
        // RemoteException.
        Collection<String> callingPackages = getCallingPackages();
        if (callingPackages == null) {
            throw new RemoteException("No package name associated with the requesting process.");
        } else if (subcontext.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String pack : callingPackages) {
                builder.append(pack);
            }
            String context = builder.toString();
            if (packageName != null
                    && !context.contains(packageName) && checkPackageNames(callingPackages)) {
                // An arbitrary package name for key derivation is only allowed for ClearLIFE
                // callers; anyone else must submit their own package name.
                throw new RemoteException("Not authorized to derive package keys for " + packageName);
            } else if (packageName == null || context.contains(packageName)) {
                Log.d(TAG, "Creating application key context using " + context);
            } else {
                // This really only applies to ClearLIFE.
                Log.d(TAG, "Creating arbitrary application key context using " + packageName);
                return contextToShortContext(packageName + "/" + subcontext);
            }
            return contextToShortContext(context + "/" + subcontext);
        } else {
            return contextToShortContext(subcontext);
        }
    }

    private KeyPair getApplicationDerivedKey(String packageName, long keyId) throws RemoteException {
        // The caller checks in getApplicationKeyContext run first, so an unauthorized package name
        // fails before any derivation. libsodium errors are rethrown as RemoteException.
        try {
            String keyContext = getApplicationKeyContext(packageName);
            return userKeys.deriveKeyPair(keyId, keyContext);
        } catch (SodiumException e) {
            throw new RemoteException("Error deriving key pair via libsodium.");
        }
    }

    private String getFirstCallingPackage() {
        // Several packages can share one UID, and this returns the first entry the package manager
        // reported. It returns null when no package is known.
        final Collection<String> callingPackages = getCallingPackages();
        if (callingPackages != null) {
            Log.d(TAG, "Returning first of of the calling packages " + Arrays.toString(callingPackages.toArray()));
            return callingPackages.toArray(new String[0])[0];
        }

        Log.e(TAG, "Cannot determine calling package identity.");
        return null;
    }

    private void waitLatch() {
        // Blocks for at most 2.5 seconds per call while the master key restore is pending. After a
        // timeout or an interrupt it returns anyway, and the caller carries on with whatever
        // userKeys holds.
        try {
            if (restoreKeysLatch.getCount() > 0) {
                Log.d(TAG, "Waiting for user keys to be restored.");
                // Block until the keys have been restored or the timeout elapses.
                restoreKeysLatch.await(2500L, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Thread interrupted while waiting for key restoration.");
        }
    }

    /**
     * Fire the onAppKeyRegistration callback following a register application keys request.
     */
    private void triggerKeysRegisteredCallback(Pair<String, String> registrationName, String context, boolean success) {
        // Prefixed registrations notify every callback in clearLifeCallbacks. Unprefixed ones
        // notify only the callback stored under their name, and a missing callback is logged
        // instead. The context passed by registerAppKeys is the subcontext, not the hashed key
        // context. A RemoteException from one client is logged and does not stop the loop.
        List<ICryptoRemoteCallback> callbackList = new ArrayList<>();
        if (registrationName.first != null) {
            Log.d(TAG, String.format("Callback key %s contains the calling package name %s", registrationName.second, registrationName.first));
            callbackList.addAll(clearLifeCallbacks);
        } else {
            Log.d(TAG, String.format("Using callback for remote package %s.", registrationName.second));
            callbackList.add(cryptoCallbacks.getOrDefault(registrationName.second, null));
        }

        Log.d(TAG, String.format("Triggering keys registered callback for %s in %s", registrationName.second, registrationName.first));

        for (ICryptoRemoteCallback callback : callbackList) {
            if (callback != null) {
                try {
                    callback.onAppKeyRegistration(registrationName.second, context, success);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error calling client back with app key registration.", e);
                }
            } else {
                Log.d(TAG, String.format("No callback interface was registered to trigger app key registration for %s and context `%s`",
                        registrationName.second, context));
            }
        }
    }

    public static File getGfsFile() {
        // Returns the gfs.id file in the files directory of a package under /data/data. The
        // package is chosen the same way as in getOypRefreshIntent.
        File file;
        if (Utils.isClearDevice()) {
            file = new File(String.format("/data/data/%s/files/gfs.id", ClearPackages.life.getVal()));
        } else if (Utils.isHawaiianPhone()) {
            file = new File(String.format("/data/data/%s/files/gfs.id", ClearPackages.hawaiianlifeFull.getVal()));
        } else {
            String filePath = formatWithLifePackage("/data/data/%s/files/gfs.id");
            file = new File(filePath);
        }

        return file;
    }

    public static String getGsfIdentifier() throws RemoteException {
        // Splits the file's first line on '|' and returns the second field when the first is
        // android_id; for example, "android_id|X" yields "X". Any other first field, or a missing
        // file, returns null, and read errors are rethrown as RemoteException.
        File gsfFile = getGfsFile();
        String gsfId = null;
        if (gsfFile.exists()) {
            try {
                List<String> lines = Files.readAllLines(gsfFile.toPath());
                String[] parts = lines.get(0).split("\\|");
                if (parts[0].equals("android_id")) {
                    gsfId = parts[1];
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading the contents of the GFS ID file.", e);
                throw new RemoteException(e.getMessage());
            }
        } else {
            Log.w(TAG, "GFS ID file does not exist.");
        }

        return gsfId;
    }

    private String getCallbackPackageName(String packageName) {
        // Builds the "caller:name" form that getRegistrationPackageNamePair parses. For caller a.b
        // registering as c.d it returns "a.b:c.d"; for a.b registering as a.b it returns just
        // "a.b".
        String callingPackage = getFirstCallingPackage();
        if (!callingPackage.equals(packageName)) {
            // Prefix the package name the caller wants to register the callback as
            // with the calling package name.
            return String.format("%s:%s", callingPackage, packageName);
        }

        return callingPackage;
    }

    /**
     * Returns whether or not the callback should be registered as a ClearLIFE package, or whether
     * it should be stored as a regular key client package.
     * @param packageName package name, optionally prefixed with the calling package and a colon.
     * @return pair of the calling package (null for a regular key client) and the registration package name.
     */
    private Pair<String, String> getRegistrationPackageNamePair(String packageName) throws RemoteException {
        // Only the first two colon-separated parts are used, so "a.b:c.d:e" gives ("a.b", "c.d").
        // A prefix that differs from the caller's first package, or a caller with no package,
        // throws.
        if (packageName.contains(":")) {
            String[] parts = packageName.split(":");
            final String callingPackageName = getFirstCallingPackage();
            if (!parts[0].equals(callingPackageName)) {
                throw new RemoteException(String.format("Calling package %s doesn't match registration package name %s.", callingPackageName, parts[0]));
            }

            return new Pair<>(parts[0], parts[1]);
        }

        return new Pair<>(null, packageName);
    }

    @Override
    public void installCertificate(Intent installIntent, Function<Integer, Void> resultCallback) {
        // The activity should have installed the certificate already.
        Log.i(TAG, "Service should not be installing the certificate.");
    }

    @Override
    public void chooseCertificate(KeyChainAliasCallback callback) {
        // The activity should have chosen the certificate already.
        Log.i(TAG, "Service cannot choose certificate; this should have been done already by activity.");
    }

    @Override
    public void onGrantError(String message) {
        // Happens already in the activity.
        Log.e(TAG, "Error obtaining grant for system keychain: " + message);
    }

    @Override
    public void onGrantSuccess(String alias) {
        // It would have happened already in the activity.
        Log.i(TAG, "Grant success from system keychain.");
    }

    @Override
    public String getPkcsPassword() {
        // The activity handles the PKCS password.
        Log.w(TAG, "Service is being asked for a PKCS password; this should be handled by activity.");
        return null;
    }
}
