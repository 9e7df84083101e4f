/*
 * Binds the life app's storage service, queues requests until the binder arrives, and forwards
 * each store or load request to it. Results come back through the callback methods, on binder
 * threads when the service runs in another process. There, the per-key callbacks saved at request
 * time are taken out and run once, while errors and progress go to the shared handlers.
 * Registration runs first on each connection, so the service knows where to send callbacks before
 * any queued request reaches it.
 */
package com.dranoren.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.dranoren.dlt.ClearPackages;
import com.dranoren.dlt.CryptoKeysService;
import com.dranoren.dlt.Utils;
import com.dranoren.dstorage.BlockHashFile;
import com.dranoren.dstorage.IDecentralizedStore;
import com.dranoren.dstorage.IProgressHandler;
import com.dranoren.dstorage.IRemoteServiceCallback;
import com.dranoren.dstorage.ProgressResult;
import com.dranoren.storage.provider.DecentralizedStoreService;
import com.dranoren.storage.provider.ProgressViewModel;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Client of the life app's storage service: binds it, registers this app with it, and passes
 * files to store and load. The service answers through this callback binder.
 */
public class DecentralizedStoreClient extends IRemoteServiceCallback.Stub {
    private static final String TAG = "DSClient";

    private final Context appContext;
    /**
     * Null until connected and again after a disconnect; whenBound checks it to decide between
     * running a request and queuing it.
     */
    private IDecentralizedStore store = null;
    // Requests made before the service is bound run once it is.
    private final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Keyed by the request key, so a second request with the same key replaces the earlier
     * callback.
     */
    private final Map<String, Function<String, Void>> storeCallbacks = new ConcurrentHashMap<>();
    private final Map<String, Function<FileDescriptor, Void>> loadCallbacks = new ConcurrentHashMap<>();
    private Function<String, Void> errorCallback = null;
    // Registers this client with the service; repeated on every connection.
    private Request registration = null;
    private IProgressHandler progressHandler = null;
    private ProgressViewModel viewModel = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            List<Runnable> requests;
            synchronized (pendingRequests) {
                store = IDecentralizedStore.Stub.asInterface(service);
                // The queue is copied and cleared under the lock, then run outside it. Requests
                // added meanwhile see a non-null store and run directly, so none is lost or run
                // twice.
                requests = new ArrayList<>(pendingRequests);
                pendingRequests.clear();
            }
            // Registration goes before the queued requests so the service has this callback binder
            // before it handles them.
            whenBound(registration);
            for (Runnable request : requests) {
                request.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            store = null;
        }
    };

    public DecentralizedStoreClient(Context context, String displayName, String did) {
        this.appContext = context.getApplicationContext();
        // The package is chosen this way: the hawaiianlifeFull build on a Hawaiian phone, the life
        // package on a Clear device, and otherwise whatever CryptoKeysService names.
        String targetPkg = ClearPackages.life.getVal();
        if (Utils.isHawaiianPhone()) {
            targetPkg = ClearPackages.hawaiianlifeFull.getVal();
        } else if (!Utils.isClearDevice()) {
            targetPkg = CryptoKeysService.getLifePackageName();
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(targetPkg, DecentralizedStoreService.class.getName()));
        registration = () -> {
            store.registerCallback(this);
            store.registerPackage(displayName, did);
        };
        // A failed bind is only logged; requests then stay queued, since the connection never
        // arrives.
        if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind the decentralized storage service in " + targetPkg);
        }
    }

    private interface Request {
        void run() throws RemoteException;
    }

    /**
     * A RemoteException from the call is routed to onDecentralizedError, so callers never see it.
     */
    private void whenBound(Request request) {
        Runnable call = () -> {
            try {
                request.run();
            } catch (RemoteException e) {
                onDecentralizedError(e.getMessage());
            }
        };
        synchronized (pendingRequests) {
            if (store == null) {
                pendingRequests.add(call);
                return;
            }
        }
        // Runs on the caller's thread and outside the lock, so a slow binder call does not hold up
        // other requests.
        call.run();
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setViewModel(ProgressViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public ProgressViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Asks the service to store the file the Uri names under key; onStored gets the key once it
     * is stored. Errors and progress go to the latest non-null handlers given.
     */
    public void storeFile(String key, String name, Uri uri, Function<String, Void> onStored,
                          Function<String, Void> onError, IProgressHandler progress) {
        // Handlers are set before queuing, so a request that runs later still reports to them.
        // They are shared, so the newest ones also receive the events of older requests.
        setHandlers(onError, progress);
        if (onStored != null) {
            storeCallbacks.put(key, onStored);
        }
        whenBound(() -> store.store(key, name, uri));
    }

    public void loadFile(String key, Function<FileDescriptor, Void> onLoaded,
                         Function<String, Void> onError, IProgressHandler progress) {
        setHandlers(onError, progress);
        if (onLoaded != null) {
            loadCallbacks.put(key, onLoaded);
        }
        whenBound(() -> store.load(key));
    }

    private void setHandlers(Function<String, Void> onError, IProgressHandler progress) {
        if (onError != null) {
            errorCallback = onError;
        }
        if (progress != null) {
            progressHandler = progress;
        }
    }

    @Override
    public void onDecentralizedPut(String fileName) {
        // remove makes the callback fire at most once; the service must send back the same string
        // the caller used as the key.
        Function<String, Void> callback = storeCallbacks.remove(fileName);
        if (callback != null) {
            callback.apply(fileName);
        }
    }

    @Override
    public void onDecentralizedGet(Uri contentUri, String fileName) {
        Function<FileDescriptor, Void> callback = loadCallbacks.remove(fileName);
        if (callback == null) {
            return;
        }
        // The descriptor is closed when the callback returns, so it is valid only during the
        // callback. A Uri that cannot be opened throws FileNotFoundException, an IOException, and
        // goes to the error handler.
        try (ParcelFileDescriptor pfd = appContext.getContentResolver().openFileDescriptor(contentUri, "r")) {
            callback.apply(pfd.getFileDescriptor());
        } catch (IOException e) {
            onDecentralizedError(e.getMessage());
        }
    }

    @Override
    public void onDecentralizedDel(String fileName) {
        Log.d(TAG, "Deleted from decentralized storage: " + fileName);
    }

    @Override
    public void onDecentralizedError(String message) {
        Log.e(TAG, "Decentralized storage error: " + message);
        // Called on binder threads as well as from whenBound; with no handler set, only the log
        // line remains.
        if (errorCallback != null) {
            errorCallback.apply(message);
        }
    }

    @Override
    public void onRegistrationStatus(int status) {
        Log.d(TAG, "Decentralized storage registration status: " + status);
    }

    @Override
    public void onBlockProgress(ProgressResult result) {
        if (viewModel != null) {
            // The view model sees every progress result, even when no handler is set.
            viewModel.appendResult(result);
        }
        if (progressHandler != null) {
            progressHandler.onBlockProgress(result);
            // The percentage is derived from each result; for example, 3 of 8 blocks done gives
            // 37.5.
            progressHandler.onTotalProgress(result.getTotalPercentDone());
        }
    }

    @Override
    public void onBlockStarted(ProgressResult result) {
        if (progressHandler != null) {
            progressHandler.onBlockStarted(result);
        }
    }

    @Override
    public void onProcessCompleted(BlockHashFile file) {
        if (progressHandler != null) {
            progressHandler.onProcessCompleted(file);
        }
    }
}
