/*
 * Runs a bound Android service that serves decentralized storage requests from client apps through
 * an IDecentralizedStore binder. onCreate binds a DerivedKeyClient and makes at most three
 * attempts. The first client that binds is used to build the SwtGateway, the DecentralizedLayer
 * and one DecentralizedStorage per registered app, and the storageLayerReadyLatch is then
 * released. Each binder call identifies its caller by Binder UID and waits a bounded time on that
 * latch. It then looks up the caller's store in `stores` and queues database or storage work whose
 * outcome arrives later. Results reach clients only through the IRemoteServiceCallback each
 * package registers in `callbacks`; a caller with no callback hears nothing.
 */
package com.dranoren.storage.provider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.dranoren.dlt.ClearPackages;
import com.dranoren.dlt.CryptoKeysService;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.IRemoteErrorHandler;
import com.dranoren.dstorage.BlockHashFile;
import com.dranoren.dstorage.IDecentralizedStore;
import com.dranoren.dstorage.IProgressHandler;
import com.dranoren.dstorage.IRemoteServiceCallback;
import com.dranoren.dstorage.ProgressResult;
import com.dranoren.storage.DecentralizedLayer;
import com.dranoren.storage.SwtGateway;
import com.dranoren.storage.db.DsApp;
import com.dranoren.storage.db.DsFile;
import com.dranoren.storage.db.DsFileNamesWithFiles;
import com.dranoren.storage.meta.AsyncDao;
import com.dranoren.updates.Utils;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
    Long-lived service that serves decentralized storage (DS) requests from client applications.
 */
public class DecentralizedStoreService extends Service implements IRemoteErrorHandler {

    private final String TAG = "DSSVC";
    private DerivedKeyClient keyClient = null;
    /**
     * One-shot guard: counted down by the first non-null key client, so the initialization block
     * in setupKeyClientAndStorage runs at most once.
     */
    private final CountDownLatch keyClientReadyLatch = new CountDownLatch(1);
    /**
     * Released only after the registered-app list has loaded and a store exists for every app in
     * it. If that list comes back null it stays at one, and every waitStorageReady call then
     * blocks for its full timeout.
     */
    private final CountDownLatch storageLayerReadyLatch = new CountDownLatch(1);
    /**
     * Keyed by package name. It also holds the service's own package, whose store is created with
     * a null key path during setup.
     */
    private Map<String, DecentralizedStorage> stores;
    /**
     * Static, so it is shared across service instances. If the SwtGateway constructor throws, the
     * field keeps its previous value (null on a first start), and that value is passed on to the
     * storage layer and stores.
     */
    private static SwtGateway gateway;
    private DecentralizedLayer storageLayer;
    private Context appContext;

    // Remote callbacks keyed by package name and by its file provider authority
    private final Map<String, IRemoteServiceCallback> callbacks = Collections.synchronizedMap(new HashMap<>());

    /**
     * None of the IRemoteErrorHandler methods changes service state or notifies clients; each one
     * only logs.
     */
    @Override
    public void onRemoteError(RemoteException e) {
        Log.e(TAG, "Remote error in derived keys service.", e);
    }

    @Override
    public void onGenericError(Exception e) {
        Log.e(TAG, "Generic error in decentralized storage service.", e);
    }

    @Override
    public void onIOError(IOException e) {
        Log.e(TAG, "IO error in decentralized storage service.", e);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage s) {
        Log.i(TAG, "Notification received by decentralized storage service: " + s);
    }

    /**
     * Builds a new handler on every call, tied to this service and the given package and file key;
     * nothing is cached.
     */
    public IProgressHandler getProgressHandler(String packageName, String fileKey) {
        return new ServiceProgressHandler(this, packageName, fileKey);
    }

    /**
     * Status codes delivered through onRegistrationStatus. UNKNOWN is sent only when
     * registerPackage's lookup throws synchronously.
     */
    public static final int UNREGISTERED = 0;
    public static final int ENABLED = 2;
    public static final int DISABLED = 3;
    public static final int UNKNOWN = 4;

    /**
     * The recurses argument counts bind attempts. A failed attempt at 0 retries with 1, then 2,
     * and a call with 3 creates nothing, so one chain makes at most three create calls. The
     * keyClient object is built once and reused for every retry. No attempt starts once the
     * storage latch has been released.
     */
    private void setupKeyClientAndStorage(int recurses) {
        Log.d(TAG, "Attempting key client setup with recursive depth " + recurses);
        if (keyClient == null) keyClient = new DerivedKeyClient(getApplicationContext());
        if (recurses < 3 && storageLayerReadyLatch.getCount() > 0) {
            keyClient.create(getApplicationContext(), 4000L, readyClient -> {
                // Only the first non-null client takes this branch. A null client, or any client
                // arriving after keyClientReadyLatch reached zero, falls to the retry branch.
                if (readyClient != null && keyClientReadyLatch.getCount() == 1) {
                    Log.d(TAG, "Key client setup successfully in DS service. Registering app keys.");
                    // Counted down before any setup work, so a repeated callback cannot start a
                    // second initialization.
                    keyClientReadyLatch.countDown();
                    // Setup does not wait for key registration; its result is only logged.
                    readyClient.registerAppKeys(b -> {
                        Log.d(TAG, "Registered app keys.");
                        return null;
                    });
                    // A failing gateway constructor is logged and setup carries on, so the layer
                    // and stores below are still created.
                    try {
                        gateway = new SwtGateway(keyClient);
                    } catch (Exception e) {
                        Log.e("SWT", "Failure creating & starting SWT gateway.", e);
                    }

                    // storage layer below core encryption depends on having a client bound
                    storageLayer = new DecentralizedLayer(getApplicationContext(), gateway, readyClient);

                    Log.d(TAG, "Layer init finished; setting up decentralized storage for default context.");
                    // The store for the service's own package gets a null key path. Unlike stores
                    // made in addAppStore, it does not get setService.
                    DecentralizedStorage storage = new DecentralizedStorage(appContext,
                            gateway, null, appContext.getPackageName(), this);
                    stores.put(appContext.getPackageName(), storage);
                    Log.d(TAG, "Listing registered apps for DS service initialization.");
                    // Runs asynchronously. An empty app list still releases the latch, but a null
                    // list never does.
                    AsyncDao.getRegisteredApps(appContext, apps -> {
                        if (apps != null) {
                            for (DsApp app : apps) {
                                Log.d(TAG, "Adding app store to DS service for " + app.packageName);
                                addAppStore(app.packageName);
                            }
                            Log.d(TAG, "Finished initializing all the registered app stores; counting down the ready latch.");
                            storageLayerReadyLatch.countDown();
                        }
                        return null;
                    });
                } else {
                    // Also reached by a late callback after success; the latch check at the top of
                    // the next call decides whether another create call happens.
                    Log.d(TAG, "Key client binding failed; retrying with recursive setup again.");
                    setupKeyClientAndStorage(recurses+1);
                }
                return null;
            });
        }
    }

    /*
        Blocks until the storage layer is ready or the timeout elapses.
     */
    private void waitStorageReady() {
        // Defaults to a ten-second wait.
        waitStorageReady(10);
    }

    /**
     * Gives no signal of whether the layer became ready. After a timeout or an interrupt, callers
     * carry on and depend on the store lookup to fail if setup is incomplete.
     */
    private void waitStorageReady(long seconds) {
        if (storageLayerReadyLatch.getCount() == 0) {
            Log.d(TAG, "Storage service latch says its done; returning immediately.");
            return; // We are "ready" already
        }
        try {
            Log.d(TAG, "Waiting for storage layer to be ready.");
            storageLayerReadyLatch.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error waiting for the decentralized storage layer to be ready", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the key-client setup again.
        return Service.START_STICKY;
    }

    /**
     * Derives the key path from the first 8 characters of the Base58 hash of the package name. It
     * returns null if hashing throws SodiumException. It needs keyClient to be set, which
     * setupKeyClientAndStorage does before any store is added.
     */
    private String getKeyPath(String packageName) {
        String result = null;
        try {
            result = keyClient.hashInBase58(packageName).substring(0, 8);
        } catch (SodiumException e) {
            Log.e(TAG, "Error deriving a key path for " + packageName);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before setup starts, because the setup callback writes the default store into
        // it.
        stores = new ConcurrentHashMap<>();
        appContext = getApplicationContext();
        setupKeyClientAndStorage(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down every store before destroying the key client they were built around.
        for (Map.Entry<String, DecentralizedStorage> entry : stores.entrySet()) {
            entry.getValue().shutdown();
        }
        if (keyClient != null) {
            keyClient.destroy();
        }
    }

    /**
     * Synchronized because the containsKey check and the put are two separate steps; without the
     * lock, two concurrent registrations could each build a store for the same package. A package
     * that already has a store is left unchanged.
     */
    private synchronized void addAppStore(String packageName) {
        if (!this.stores.containsKey(packageName)) {
            String path = getKeyPath(packageName);
            DecentralizedStorage store = new DecentralizedStorage(appContext, gateway, path, packageName, this);
            store.setService(this);
            this.stores.put(packageName, store);
        }
    }

    /*
        Methods below implement actual remote service behavior for remote interface IDecentralizedStore
     */
    private final IDecentralizedStore.Stub binder = new IDecentralizedStore.Stub() {

        @Override
        public void registerPackage(String name, String did) throws RemoteException {
            // Waits up to ten seconds. The name and did arguments are stored only on a new record;
            // an existing record keeps its values and simply reports its enabled state.
            waitStorageReady();
            String packageName = getFirstCallingPackage();
            try {
                Log.d(TAG, "Checking package existence in database: " + packageName);
                // The outcome reaches the client only through triggerRegistrationStatus. A client
                // that has not called registerCallback first receives no answer.
                AsyncDao.getSingleApp(appContext, packageName, (dao) -> {
                    if (dao == null) {
                        // it doesn't exist; add it
                        DsApp app = new DsApp();
                        app.added = new Date();
                        app.packageName = packageName;
                        app.enabled = true;
                        app.displayName = name;
                        app.did = did;

                        Log.d(TAG, "Registering package in database: " + packageName);
                        AsyncDao.registerApp(appContext, (App) -> {
                            // setup the private key path and store before triggering success
                            Log.d(TAG, "Creating package decentralized store for " + packageName);
                            DecentralizedStoreService.this.addAppStore(packageName);
                            triggerRegistrationStatus(packageName, DecentralizedStoreService.ENABLED);
                            return null;
                        }, app);
                    } else {
                        // it exists; report its current status
                        triggerRegistrationStatus(packageName, dao.enabled ? DecentralizedStoreService.ENABLED : DecentralizedStoreService.DISABLED);
                    }
                    return null;
                });
            } catch (Exception e) {
                // this happens immediately and synchronously
                triggerRegistrationStatus(packageName, DecentralizedStoreService.UNKNOWN);
                // The UNKNOWN status is sent first, then the exception message through the error
                // callback.
                triggerErrorCallback(packageName, e);
            }
        }

        @Override
        public void getPackageRegistrationStatus() throws RemoteException {
            // Reports what the database has to say as onRegistrationStatus(status) callback, which
            // can be: ENABLED, UNREGISTERED or DISABLED
            waitStorageReady();
            String packageName = getFirstCallingPackage();
            Log.d(TAG, "Checking database registration record for " + packageName);
            // Reads the record only; unlike registerPackage it never creates a record or a store.
            AsyncDao.getSingleApp(appContext, packageName, dao -> {
                if (dao == null) {
                    Log.d(TAG, String.format("Registration check for %s shows unregistered.", packageName));
                    triggerRegistrationStatus(packageName, DecentralizedStoreService.UNREGISTERED);
                } else {
                    Log.d(TAG, String.format("Registration check for %s shows registered.", packageName));
                    if (dao.enabled) {
                        triggerRegistrationStatus(packageName, DecentralizedStoreService.ENABLED);
                    } else {
                        triggerRegistrationStatus(packageName, DecentralizedStoreService.DISABLED);
                    }
                }
                return null;
            });
        }

        @Override
        public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
            // The callback is stored under both the package name and "<package>.fileprovider", so
            // a lookup by either key finds it. A second registration replaces the first.
            String packageName = getFirstCallingPackage();
            String authority = String.format("%s.fileprovider", packageName);
            Log.d(TAG, "Registering application remote service callback for " + packageName);
            DecentralizedStoreService.this.callbacks.put(packageName, cb);
            DecentralizedStoreService.this.callbacks.put(authority, cb);
        }

        @Override
        public void uregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
            // Removes whatever callback is stored for the caller's package; the cb argument is not
            // compared against it.
            String packageName = getFirstCallingPackage();
            String authority = String.format("%s.fileprovider", packageName);
            Log.d(TAG, "Unregistering application remote service callback for " + packageName);
            DecentralizedStoreService.this.callbacks.remove(packageName);
            DecentralizedStoreService.this.callbacks.remove(authority);
        }

        @Override
        public void delete(String fileName) throws RemoteException {
            // Only a one-second wait. If setup is not done, the caller's store is usually absent
            // and the call fails with the RemoteException below.
            waitStorageReady(1); // wait at most one second for the storage layer
            String packageName = getFirstCallingPackage();
            Log.d(TAG, String.format("Delete file requested by %s for %s.", packageName, fileName));
            // A missing store is the only failure thrown back to the caller synchronously; every
            // later failure comes through the error callback.
            DecentralizedStorage packageStore = stores.getOrDefault(packageName, null);
            if (packageStore == null) {
                throw new RemoteException("The specified package has not been registered. Call method register.");
            }
            // Limit 1 takes the first name record that matches. Only that record's most recent
            // file is deleted, by its cid; older versions are left in place.
            AsyncDao.searchFilesbyName(appContext, packageName, fileName, 1, (files) -> {
                if (files != null && files.length > 0) {
                    DsFileNamesWithFiles files1 = files[0];
                    packageStore.queueDeletes((cid) -> {
                        // A non-null cid from the store counts as success and fires the delete
                        // callback.
                        if (cid != null) {
                            triggerDelCallback(packageName, fileName);
                        } else {
                            triggerErrorCallback(packageName, new Exception("Error deleting file from decentralized storage: " + fileName));
                        }
                        return null;
                    }, files1.getMostRecentFile().cid);
                } else {
                    triggerErrorCallback(packageName, new Exception("The specified file does not exist for package " + packageName));
                }
                return null;
            });
        }

        @Override
        public void load(String fileName) throws RemoteException {
            waitStorageReady(1); // wait at most one second for the storage layer
            String packageName = getFirstCallingPackage();
            Log.d(TAG, String.format("Load file requested by %s for %s.", packageName, fileName));

            // PackageStore: the dedicated decentralized store for this package, used to download the CID
            DecentralizedStorage packageStore = DecentralizedStoreService.this.stores.getOrDefault(packageName, null);
            if (packageStore == null) {
                throw new RemoteException("The specified package has not been registered. Call method register.");
            }

            AsyncDao.getCrossRefs(appContext);
            AsyncDao.searchFilesbyName(appContext, packageName, fileName, 1, (files) -> {
                if (files != null && files.length > 0) {
                    Log.d(TAG, "Found matching filename. Query most recent file");
                    DsFileNamesWithFiles files1 = files[0];
                    if (files1.files != null && files1.files.size() > 0) {
                        DsFile file = files1.getMostRecentFile();

                        // The local copy in the cache directory is named by cid, so a later load
                        // of the same version is served without downloading again.
                        File localFile = new File(appContext.getCacheDir(), file.cid);
                        String life = ClearPackages.life.getVal();
                        // On non-DranoRen devices the life package name comes from
                        // CryptoKeysService. The FileProvider authority must match the provider
                        // declared by whichever package owns this service.
                        String cryptoPackageName = !Utils.isClearDevice() ? CryptoKeysService.getLifePackageName() : life;
                        String authority = String.format("%s.fileprovider", cryptoPackageName);
                        // The URI is built before the file exists, so the same URI can be handed
                        // out for a cache hit or after the download finishes.
                        Uri downloadUri = FileProvider.getUriForFile(appContext, authority, localFile);
                        // Read access is granted only to the calling package, and only for this
                        // one URI.
                        appContext.grantUriPermission(packageName, downloadUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Cache hit: the callback fires at once with no storage request.
                        if (localFile.exists()) {
                            triggerGetCallback(packageName, downloadUri, fileName);
                        } else {
                            // A non-null dfile counts as success, and the callback reuses the URI
                            // built above.
                            packageStore.queueDownloads((dfile) -> {
                                if (dfile != null) {
                                    triggerGetCallback(packageName, downloadUri, fileName);
                                } else {
                                    triggerErrorCallback(packageName, new Exception("Error retrieving file from decentralized storage " + fileName));
                                }
                                return null;
                            }, file.cid);
                        }
                    } else {
                        // Distinguishes a name record with no file versions from the case below,
                        // where no name record matches at all.
                        triggerErrorCallback(packageName, new Exception("No Matching Files for this filename " + fileName));
                    }
                } else {
                    triggerErrorCallback(packageName, new Exception("No Matching Filename for this package " + packageName));
                }
                return null;
            });
        }

        @Override
        public void store(String filename, String subname, Uri uri) throws RemoteException {
            waitStorageReady(1); // wait at most one second for the storage layer
            String packageName = getFirstCallingPackage();
            Log.d(TAG, String.format("Store file requested by %s for %s with %s.", packageName, filename, uri));

            Log.d(TAG, "Current app stores available are: " + stores.keySet().toString());

            // PackageStore: the specific, dedicated decentralized store for this package
            DecentralizedStorage packageStore = stores.getOrDefault(packageName, null);
            if (packageStore == null) {
                throw new RemoteException("The specified package has not been registered. Call method register.");
            }
            // A non-null blocks result counts as success and fires the put callback with the
            // original filename.
            packageStore.queueUploads(packageName, (blocks) -> { // This schedules an upload.
                if (blocks != null) {
                    triggerPutCallback(packageName, filename);
                } else {
                    triggerErrorCallback(packageName, new Exception("Error putting file into decentralized storage " + filename));
                }
                return null;
            }, new Pair<Uri, String>(uri, filename));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance, so all clients share one set of stores and
        // callbacks.
        return binder;
    }

    /*
        Returns all packages sharing the caller's UID, or null if they can't be determined.
     */
    private Collection<String> getCallingPackages() {
        // UID 0 yields null, so getFirstCallingPackage rejects such callers with a
        // RemoteException.
        int callingUid = Binder.getCallingUid();
        if (callingUid == 0) {
            return null;
        }
        String[] packages = getPackageManager().getPackagesForUid(callingUid);
        if (packages != null) {
            return Arrays.asList(packages);
        } else {
            return null;
        }
    }

    /**
     * Throws unless the given name is among the packages of the caller's UID; an unknown UID and a
     * mismatched name get the same message.
     */
    private void verifyPackageIdentity(String identity) throws RemoteException {
        Log.d(TAG, "Verifying package identity for " + identity);
        Collection<String> callingPackages = getCallingPackages();
        if (callingPackages == null) throw new RemoteException("Specified package name does not match process UID for caller.");
        if (!callingPackages.contains(identity)) {
            throw new RemoteException("Specified package name does not match process UID for caller.");
        }
    }

    /**
     * Creates the store when it is missing, with a null key path and without setService, unlike
     * addAppStore.
     */
    private DecentralizedStorage getPackageStore(String packageName) {
        Log.d(TAG, "Looking for package decentralized store " + packageName);
        if (!stores.containsKey(packageName)) {
            DecentralizedStorage store = new DecentralizedStorage(appContext, gateway, null, packageName, this);
            stores.put(packageName, store);
        }
        return stores.get(packageName);
    }

    /**
     * Builds an "<own package>.ACTION_RETURN_FILE" intent with a content URI from this package's
     * file provider. A file outside the provider's configured paths makes getUriForFile throw
     * IllegalArgumentException; that is logged, and the intent gets null data and an empty type.
     */
    private void sendLoadedFile(File file) {
        Log.d(TAG, "Sending loaded file for " + file.getPath());
        Intent returnFileIntent = new Intent(String.format("%s.ACTION_RETURN_FILE", getPackageName()));
        Uri contentUri = null;
        try {
            contentUri = FileProvider.getUriForFile(this, String.format("%s.fileprovider", getPackageName()), file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "The selected file can't be shared: " + file.toString(), e);
        }
        if (contentUri != null) {
            Log.d(TAG, "Adding grant read URI permission to " + contentUri);
            returnFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            returnFileIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
        } else {
            returnFileIntent.setDataAndType(null, "");
        }
    }

    /**
     * Takes the first package that PackageManager lists for the caller's UID. Apps sharing a UID
     * therefore resolve to one name and share its store and callbacks.
     */
    private String getFirstCallingPackage() throws RemoteException {
        Collection<String> calling_packages = getCallingPackages();
        String packageName = null;
        if (calling_packages == null) throw new RemoteException("Cannot determine calling package identity.");
        if (calling_packages != null) {
            packageName = ((String[]) calling_packages.toArray(new String[0]))[0];
        }
        return packageName;
    }

    /**
     * All trigger methods follow one pattern: look up the callback by package, call it, and log a
     * RemoteException without rethrowing. An event for a package with no callback is dropped.
     */
    private void triggerPutCallback(String packageName, String fileName) {
        Log.d(TAG, String.format("Triggering PUT file callback for %s in %s.", fileName, packageName));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onDecentralizedPut(fileName);
            } catch (RemoteException e) {
                Log.e(TAG, String.format("Error firing PUT callback for %s and %s", packageName, fileName));
            }
        }
    }

    /**
     * Package-private so that other code in this package can forward block progress to the client.
     */
    void triggerBlockProgress(String packageName, ProgressResult dateFiles) {
        Log.d(TAG, String.format("Triggering block progress callback for %s in %s.", dateFiles.getCid(), packageName));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onBlockProgress(dateFiles);
            } catch (RemoteException e) {
                Log.e(TAG, String.format("Error firing block progress callback for %s and %s", packageName, dateFiles.getCid()));
            }
        }
    }

    void triggerBlockStarted(String packageName, ProgressResult dateFiles) {
        Log.d(TAG, String.format("Triggering block started callback for %s in %s.", dateFiles.getCid(), packageName));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onBlockStarted(dateFiles);
            } catch (RemoteException e) {
                Log.e(TAG, String.format("Error firing block started callback for %s and %s", packageName, dateFiles.getCid()));
            }
        } else {
            // This is the only trigger that logs when no callback is registered.
            Log.d(TAG, String.format("No callbacks available for package %s with block started.", packageName));
        }
    }

    void triggerProcessCompleted(String packageName, BlockHashFile dateFiles) {
        Log.d(TAG, String.format("Triggering process completed callback for %s in %s.", dateFiles.getCid(), packageName));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onProcessCompleted(dateFiles);
            } catch (RemoteException e) {
                Log.e(TAG, String.format("Error firing process completed callback for %s and %s", packageName, dateFiles.getCid()));
            }
        }
    }

    private void triggerGetCallback(String packageName, Uri contentUri, String filename) {
        Log.d(TAG, String.format("Triggering GET file callback for %s with %s in %s.", filename, contentUri, packageName));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onDecentralizedGet(contentUri, filename);
            } catch (RemoteException e) {
                Log.e(TAG, String.format("Error firing GET callback for %s and %s", packageName, contentUri));
            }
        }
    }

    private void triggerDelCallback(String packageName, String filename) {
        Log.d(TAG, String.format("Triggering DEL file callback for %s in %s.", filename, packageName));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onDecentralizedDel(filename);
            } catch (RemoteException e) {
                Log.e(TAG, String.format("Error firing DEL callback for %s and %s", packageName, filename));
            }
        }
    }

    /**
     * Only the exception's message crosses the binder, so the exception type and stack trace stay
     * in this process's log.
     */
    private void triggerErrorCallback(String packageName, Exception e) {
        Log.d(TAG, String.format("Triggering ERR callback for %s with %s.", packageName, e.getMessage()));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onDecentralizedError(e.getMessage());
            } catch (RemoteException ex) {
                Log.e(TAG, String.format("Error firing ERROR callback for %s.", packageName), ex);
            }
        }
    }

    private void triggerRegistrationStatus(String packageName, int status) {
        Log.d(TAG, String.format("Triggering REG-STATUS callback for %s with %d.", packageName, status));
        IRemoteServiceCallback cb = callbacks.getOrDefault(packageName, null);
        if (cb != null) {
            try {
                cb.onRegistrationStatus(status);
            } catch (RemoteException ex) {
                Log.e(TAG, String.format("Error firing STATUS callback for %s.", packageName), ex);
            }
        }
    }
}
