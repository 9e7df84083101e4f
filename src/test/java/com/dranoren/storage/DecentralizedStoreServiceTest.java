/*
 * Runs the wallet's ApplicationStore against the key app's DecentralizedStoreService twice in one
 * test. The first run uses the service as built and lists objects with S3 credentials; the second
 * uses GatewayRoadService, which reports R.bool.useAWS as false, and lists through SwtGateway. For
 * each run, startStorageService waits until the service answers getPackageRegistrationStatus and
 * then registers its binder for the component. storeListLoadDelete then saves, lists, loads and
 * deletes files, checking the state through AwsLister, AsyncDao and the gateway's exist call. Both
 * runs share the application, its metadata and the storage, so the first run's clean-up decides
 * what the second one sees.
 */
package com.dranoren.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Pair;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dranoren.Host;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.TestBaseApplication;
import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.KeyClientApplication;
import com.dranoren.dstorage.AwsLister;
import com.dranoren.dstorage.AwsStaticCredentials;
import com.dranoren.dstorage.IDecentralizedStore;
import com.dranoren.storage.db.DsFileNamesWithFiles;
import com.dranoren.storage.meta.AsyncDao;
import com.dranoren.storage.provider.ApplicationStore;
import com.dranoren.storage.provider.DecentralizedStoreService;
import com.dranoren.storage.provider.IApplicationStoreHandler;

import io.grpc.stub.StreamObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import tech.jalsafen.grpc_storage.ObjectInfo;

/**
 * The storage service of the key app as the wallet binds it: a file saved through its
 * ApplicationStore is listed, loaded back byte for byte and deleted, on each road R.bool.useAWS
 * chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class DecentralizedStoreServiceTest {

    /** The service as built with R.bool.useAWS false: its stores go through the gateway. */
    public static class GatewayRoadService extends DecentralizedStoreService {
        @Override
        public Context getApplicationContext() {
            // Only the Resources are swapped, so the service reads the gateway setting with no
            // change to the resource files.
            Context app = super.getApplicationContext();
            Resources res = app.getResources();
            // Built from the real assets, metrics and configuration, so every lookup except the
            // one below answers as in the app.
            Resources gatewayRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // For R.bool.useAWS the && stops before super is called and gives false; every
                    // other id returns its real value.
                    return id != R.bool.useAWS && super.getBoolean(id);
                }
            };
            // The wrapper passes everything except getResources straight through to the real
            // application context.
            return new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return gatewayRes;
                }
            };
        }
    }

    /** One app start for both roads: FileProvider keeps the first start's paths for the JVM. */
    @Test
    public void fileIsListedLoadedAndDeletedThroughS3AndThroughTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The wallet registered first: here its key client and the service's share one package.
        AtomicReference<KeyClientApplication> wallet = new AtomicReference<>();
        KeyClientApplication.getInstance().addRegistrationCallback(app.getPackageName(), a -> {
            wallet.set(a);
            return null;
        });
        assertTrue(Host.runUntil(() -> wallet.get() != null, 10000L));
        String did = wallet.get().getKeyClient().getAppKeys().getDid();
        ServiceController<? extends DecentralizedStoreService> s3Road = startStorageService(app, DecentralizedStoreService.class);
        storeListLoadDelete(app, did, s3Road, false, "s3.bin");
        s3Road.destroy(); // the service restarted with the other setting
        Host.runUntil(() -> false, 500L); // the queue pass its stores posted last
        // A different file name keeps the gateway run's metadata entries apart from the S3 run's.
        storeListLoadDelete(app, did, startStorageService(app, GatewayRoadService.class), true, "gateway.bin");
    }

    private void storeListLoadDelete(Application app, String did, ServiceController<? extends DecentralizedStoreService> service,
                                     boolean gatewayRoad, String name) throws Exception {
        // This binder is kept for the delete calls, while saving and loading go through
        // ApplicationStore.
        IBinder binder = service.get().onBind(service.getIntent());
        // Objects are listed under the service's own DID, not the wallet's; the index key below is
        // that DID, "/" and the CID.
        DerivedKeyClient serviceKeys = DecentralizedLayer.getInstance().getKeyClient();
        String bucket = app.getString(gatewayRoad ? R.string.SwtBucket : R.string.S3bucket);
        SwtGateway gateway = new SwtGateway(serviceKeys);
        // A Supplier, so every list call builds a fresh AwsLister for the bucket each run uses; -1
        // is passed as it stands.
        Supplier<AwsLister> lister = () -> gatewayRoad ? new AwsLister(serviceKeys.getDid(), bucket, -1, gateway)
                : new AwsLister(serviceKeys.getDid(), bucket, -1, new AwsStaticCredentials(app).provider());

        // The wallet's side: its files under files/shared, handed over through its FileProvider.
        Set<File> saved = ConcurrentHashMap.newKeySet();
        AtomicReference<File> loaded = new AtomicReference<>();
        ApplicationStore.getConfiguredFilePaths(app, R.xml.file_paths);
        DecentralizedStoreClient client = new DecentralizedStoreClient(app, "Wallet", did);
        ApplicationStore store = new ApplicationStore(client, app.getString(R.string.fileProviderName), "shared",
                new IApplicationStoreHandler() {
                    @Override
                    public void onIOError(IOException e) {
                        // Any IO error fails the test at once, not after a timeout.
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onFileSaved(File file) {
                        // A set, so a file reported twice counts once; reaching 2, and later 3,
                        // needs every file to have answered.
                        saved.add(file);
                    }

                    @Override
                    public void onFileLoaded(File file) {
                        loaded.set(file);
                    }
                });
        byte[] content = new byte[300 * 1024];
        // 300 KiB of random bytes, seeded from the name's hashCode, so each run's content is
        // repeatable and differs between the two names.
        new Random(name.hashCode()).nextBytes(content);
        File file = store.getFile(name);
        Files.write(file.toPath(), content);
        File copy = store.getFile("copy-" + name);
        Files.write(copy.toPath(), content);

        // Two files saved at once: each save answers.
        store.save(new Pair<>("shared", file), new Pair<>("shared", copy));
        assertTrue(Host.runUntil(() -> saved.size() == 2, 30000L));
        // storedCid returns null when the metadata has no entry for the name, which the next line
        // turns into a failure.
        String cid = storedCid(app, name);
        assertNotNull(cid);
        if (!gatewayRoad) { // a full page of other objects listed before the file's
            // S3 listings return at most 1000 keys per page, so finding the index requires
            // AwsLister to read past the first page.
            for (int i = 0; i < 1000; i++) TestBaseApplication.s3.put(bucket, serviceKeys.getDid() + "/" + i, new byte[0]);
        }
        List<String> keys = list(lister);
        String index = serviceKeys.getDid() + "/" + cid;
        assertTrue(keys.contains(index));
        assertTrue(keys.size() > 1); // the index and its blocks
        if (gatewayRoad) {
            // On the gateway run the index must also be at the storage daemon with a size above
            // zero.
            assertTrue(exists(gateway, bucket, index));
        }

        // With the local file gone, the bytes compared below can only come from the load.
        assertTrue(file.delete());
        store.load(name);
        assertTrue(Host.runUntil(() -> loaded.get() != null, 30000L));
        assertArrayEquals(content, Files.readAllBytes(loaded.get().toPath()));

        // A file of zeros longer than a block: its padded last block is the same as its first.
        File zeros = store.getFile("zeros-" + name);
        // 4 * 1024 * 1024 + 1 is 4194305 bytes. The loaded length must equal it exactly, so any
        // padding of the last block must not come back.
        Files.write(zeros.toPath(), new byte[4 * 1024 * 1024 + 1]);
        store.save(new Pair<>("shared", zeros));
        assertTrue(Host.runUntil(() -> saved.size() == 3, 30000L));
        String zerosIndex = serviceKeys.getDid() + "/" + storedCid(app, "zeros-" + name);
        assertTrue(zeros.delete());
        loaded.set(null);
        store.load("zeros-" + name);
        assertTrue(Host.runUntil(() -> loaded.get() != null, 30000L));
        assertEquals(4 * 1024 * 1024 + 1, loaded.get().length());
        // Both roads store the same zeros under one CID: this road's delete ends before the next road.
        IDecentralizedStore.Stub.asInterface(binder).delete("zeros-" + name);
        // Polls fresh listings for up to 30000 ms until the zeros index is gone.
        assertTrue(Host.runUntil(() -> !list(lister).contains(zerosIndex), 30000L));

        IDecentralizedStore.Stub.asInterface(binder).delete(name);
        assertTrue(Host.runUntil(() -> !list(lister).contains(index), 30000L));
        if (gatewayRoad) {
            // Only the gateway run requires the DID's prefix to be empty, blocks included, and the
            // daemon to no longer report the index; the S3 run still holds its 1000 filler
            // objects.
            assertEquals(0, list(lister).size());
            assertFalse(exists(gateway, bucket, index));
        }
    }

    /**
     * Starts the key app's storage service and answers the wallet's bind with it, once its
     * storage layer is ready (apart, as in two processes, the bind would not wait on it).
     */
    private static ServiceController<? extends DecentralizedStoreService> startStorageService(
            Application app, Class<? extends DecentralizedStoreService> serviceClass) {
        // The intent names Host.LIFE_PACKAGE and the base class name even for GatewayRoadService,
        // so the wallet's bind intent reaches whichever subclass is running.
        Intent intent = new Intent().setComponent(new ComponentName(Host.LIFE_PACKAGE, DecentralizedStoreService.class.getName()));
        ServiceController<? extends DecentralizedStoreService> service = Robolectric.buildService(serviceClass, intent).create();
        IBinder binder = service.get().onBind(intent);
        // The call runs on its own thread while runUntil keeps the test thread polling; the thread
        // finishing is the sign that the storage layer has answered.
        Thread ready = new Thread(() -> {
            try {
                IDecentralizedStore.Stub.asInterface(binder).getPackageRegistrationStatus();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        ready.start();
        assertTrue(Host.runUntil(() -> !ready.isAlive(), 15000L));
        // From here on, a bindService for this intent is handed this binder, as the wallet's
        // client would be.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return service;
    }

    /** The CID the service's metadata lists for the wallet's file name. */
    private static String storedCid(Context context, String name) throws InterruptedException {
        AtomicReference<String> cid = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Asks for one match under the application's package name. When there is none, cid stays
        // null, and the latch is counted down either way so the wait ends.
        AsyncDao.searchFilesbyName(context, context.getPackageName(), name, 1, (DsFileNamesWithFiles[] files) -> {
            if (files != null && files.length > 0) {
                cid.set(files[0].getMostRecentFile().cid);
            }
            done.countDown();
            return null;
        });
        assertTrue(Host.runUntil(() -> done.getCount() == 0, 10000L));
        return cid.get();
    }

    /** Whether the storage daemon has the object, through Gateway's exist call. */
    private static boolean exists(SwtGateway gateway, String bucket, String key) throws InterruptedException {
        AtomicBoolean found = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        gateway.getInstance().exists(bucket, key, new StreamObserver<ObjectInfo>() {
            @Override
            public void onNext(ObjectInfo info) {
                // found is set only when the daemon reports a size above zero. onError counts down
                // without setting it, so an error reads as absent.
                found.set(info.getSize() > 0);
            }

            @Override
            public void onError(Throwable t) {
                done.countDown();
            }

            @Override
            public void onCompleted() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return found.get();
    }

    private static List<String> list(Supplier<AwsLister> lister) {
        List<String> keys = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // An empty prefix lists the whole bucket; the latch ends the wait after the first
        // callback.
        lister.get().query("", (List<S3ObjectSummary> summaries) -> {
            for (S3ObjectSummary s : summaries) {
                keys.add(s.getKey());
            }
            done.countDown();
            return null;
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // The InterruptedException becomes an AssertionError because list is called inside
            // runUntil lambdas, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return keys;
    }
}
