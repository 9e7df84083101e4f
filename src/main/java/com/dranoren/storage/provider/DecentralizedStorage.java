/*
 * Queues uploads, downloads and deletes of encrypted block files as database queue rows, then
 * drains that queue in batches capped per operation. Callers go through queueUploads,
 * queueDownloads or queueDeletes, which build DbQueue rows, write them with AsyncDao and call
 * processQueue. processQueue asks for as many pending rows as there are open slots and hands each
 * one to startSingle, which runs upload, download or delete. When an operation finishes, its
 * signal is cleared and the caller's callback runs; queueNextProcess then starts another pass,
 * alongside a fixed-rate scheduled pass. The isAWS resource flag decides whether blocks go to an
 * S3 bucket with static credentials or through the gateway, and the shared encrypter does the
 * encryption and decryption in both cases.
 */
package com.dranoren.storage.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.IRemoteErrorHandler;
import com.dranoren.dstorage.AwsBlockDeleter;
import com.dranoren.dstorage.AwsBlockReader;
import com.dranoren.dstorage.AwsBlockWriter;
import com.dranoren.dstorage.AwsStaticCredentials;
import com.dranoren.dstorage.BlockHashEncrypter;
import com.dranoren.dstorage.BlockHashFile;
import com.dranoren.dstorage.IProgressHandler;
import com.dranoren.dstorage.LoggingStorageReporter;
import com.dranoren.dstorage.R;
import com.dranoren.dstorage.StorageReporter;
import com.dranoren.storage.DecentralizedLayer;
import com.dranoren.storage.SwtGateway;
import com.dranoren.storage.db.DbQueue;
import com.dranoren.storage.db.DsFile;
import com.dranoren.storage.db.DsFileCrossRefDsFileName;
import com.dranoren.storage.db.DsFileName;
import com.dranoren.storage.meta.AsyncDao;
import com.google.protobuf.Empty;

import io.grpc.stub.StreamObserver;
import io.ipfs.multibase.Base58;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class DecentralizedStorage {
    /**
     * Created by startScheduler and stopped by cancelScheduler; it runs processRunnable on its
     * single thread.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Base unit for the size values below, for example the encrypter argument and the block sizes
     * chosen by calculateBlockSize.
     */
    private static int KB = 1024;
    /**
     * Read once from a boolean resource in the constructor. When true, reads and writes use the S3
     * bucket with static credentials, and deletes call the gateway's delete on that bucket. When
     * false, all three go through the gateway and the SwtBucket bucket.
     */
    private boolean isAWS;
    /**
     * Default reporter for the public upload and download overloads and for delete failures;
     * queued operations use a per-entry DbStorageReporter instead.
     */
    private StorageReporter reporter = new LoggingStorageReporter();
    private DerivedKeyClient keyClient;
    private String keyPath;
    private Context applicationContext;
    private DidKeys baseKeys;
    private BlockHashEncrypter encrypter;
    private StorageClassRoot root;
    private IRemoteErrorHandler errorHandler;
    /**
     * Hands a result from an async callback to the thread blocked in syncUpload. It is keyed by a
     * randomHash id, so concurrent sync calls do not share an entry.
     */
    private Map<String, BlockHashFile> syncUploads = new HashMap<>();
    /**
     * Same hand-off as syncUploads, but for syncDownload results.
     */
    private Map<String, DecentralizedFile> syncDownloads = new HashMap<>();
    private String TAG;
    private SwtGateway gateway;
    /**
     * Cancellation signal for each upload in progress, keyed by the queue entry's filepath. Its
     * size is subtracted from the PUT limit in openSlots, so an entry must be removed on every
     * finishing path or the slot stays taken.
     */
    private Map<String, CancellationSignal> runningUploads = new HashMap<>();
    /**
     * Download signals keyed by cid; its size limits GET slots the same way runningUploads limits
     * PUT.
     */
    private Map<String, CancellationSignal> runningDownloads = new HashMap<>();
    /**
     * Holds the cids being deleted; openSlots does not count it, so deletes are limited only by
     * the configured maximum per batch.
     */
    private Set<String> runningDeletes = new HashSet<>();
    /**
     * Caller callbacks looked up when a download finishes, keyed by cid; registering the same cid
     * again replaces the earlier callback.
     */
    private Map<String, Function<File, Void>> downloadCallbacks = new HashMap<>();
    /**
     * Delete callbacks keyed by cid; each gets the cid when the delete completes or fails.
     */
    private Map<String, Function<String, Void>> deleteCallbacks = new HashMap<>();
    /**
     * Upload callbacks keyed by queue filepath (a Uri string or path). They are installed through
     * addUploadCallback, so each one wraps the caller's callback with the database bookkeeping.
     */
    private Map<String, Function<BlockHashFile, Void>> uploadCallbacks = new HashMap<>();
    /**
     * Per-operation concurrency limits; an operation with no entry gets 3 from
     * getMaxConcurrentOperations.
     */
    private Map<DecentralizedStoreOperation, Integer> maxConcurrentOps = new HashMap<>();
    /**
     * One latch per operation while a batch is being started. processQueue waits briefly on it, so
     * two passes do not claim the same pending rows.
     */
    private Map<DecentralizedStoreOperation, CountDownLatch> processBarrier = new HashMap<>();
    private DecentralizedStoreService service;
    /**
     * Period in minutes, read only by startScheduler. Because the constructor already called
     * startScheduler, setProcessFrequency has no effect until startScheduler is called again.
     */
    private int processFrequency = 15;
    /**
     * Non-zero while processRunnable is running; queueNextProcess checks it so a triggered pass is
     * skipped while another one is in progress.
     */
    private CountDownLatch syncProcessLatch;

    /**
     * One processing pass handles PUT, then GET, then DEL. They share a single try, so an
     * exception in PUT skips GET and DEL until the next pass.
     */
    private Runnable processRunnable = new Runnable() {
        @Override
        public void run() {
            // A fresh latch is made for each run, so a run that finished earlier cannot make
            // queueNextProcess think one is still in progress.
            syncProcessLatch = new CountDownLatch(1);
            try{
                processQueue(DecentralizedStoreOperation.PUT);
                processQueue(DecentralizedStoreOperation.GET);
                processQueue(DecentralizedStoreOperation.DEL);
            }
            catch(Exception ex){
                Log.e(TAG, "Error during scheduled processing of queue.", ex);
            }
            // Placed after the catch, so the latch is released even when a queue step threw.
            syncProcessLatch.countDown();
        }
    };

    /**
     * Fields are set before startScheduler runs, so a scheduled pass never sees a half-built
     * object. The first pass comes 15 minutes after construction, whatever processFrequency is.
     */
    public DecentralizedStorage(Context applicationContext, SwtGateway gateway, String keyPath, String did, IRemoteErrorHandler errorHandler, boolean initDirectories){
        this.applicationContext = applicationContext;
        this.keyPath = keyPath;
        this.keyClient = DecentralizedLayer.getInstance().getKeyClient();
        // App keys are taken at index 0 for the given did. Their getKeys() feeds every block
        // reader, writer and deleter built later.
        this.baseKeys = this.keyClient.getAppKeys(did, 0);
        // 3 * 128 * 1024 * 1024 = 402,653,184 is passed to the encrypter as its size argument.
        encrypter = new BlockHashEncrypter(this.keyClient, 3 * 128 * KB * KB);
        isAWS = applicationContext.getResources().getBoolean(R.bool.useAWS);
        // When initDirectories is false, root stays null and getRoot returns null.
        if(initDirectories){
            root = new StorageClassRoot(keyClient);
        }
        this.errorHandler = errorHandler;
        TAG = "dStore:"+did;
        this.gateway = gateway;
        startScheduler();
    }

    public DecentralizedStorage(Context applicationContext, SwtGateway gateway, String keyPath, String did, IRemoteErrorHandler errorHandler) {
        this(applicationContext, gateway, keyPath, did, errorHandler, true);
    }

    public IRemoteErrorHandler getErrorHandler(){
        return errorHandler;
    }

    public Context getApplicationContext(){
        return this.applicationContext;
    }

    public SwtGateway getGateway(){
        return gateway;
    }

    /**
     * Stops the scheduler first so no new pass starts, then signals the running uploads and
     * downloads, and only then shuts the gateway down, which they may still be using.
     */
    public void shutdown(){
        Log.d(TAG, "Shutting down decentralized storage gracefully.");
        cancelScheduler();
        cancelProcessing();
        if(gateway != null){
            gateway.shutdown();
        }
    }

    /**
     * Read by openSlots on the next processQueue call, so a batch that has already started is not
     * affected.
     */
    public void setMaxConcurrentOperations(DecentralizedStoreOperation operation, int max){
        maxConcurrentOps.put(operation, max);
    }

    public void setProcessFrequency(int minutes){
        this.processFrequency = minutes;
    }

    public DecentralizedStoreService getService(){
        return this.service;
    }

    public void setService(DecentralizedStoreService service){
        this.service = service;
    }

    /**
     * Only sends the signals. The entries leave the running maps when their completion paths run.
     * Deletes have no signal here and keep running.
     */
    public void cancelProcessing(){
        for(Map.Entry<String, CancellationSignal> running : runningUploads.entrySet()){
            running.getValue().cancel();
        }
        for(Map.Entry<String, CancellationSignal> running : runningDownloads.entrySet()){
            running.getValue().cancel();
        }
    }

    /**
     * Creates a new executor each time it is called and stores it in the field. The first run
     * comes after 15 minutes, then one every processFrequency minutes.
     */
    public void startScheduler(){
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(processRunnable, 15, processFrequency, TimeUnit.MINUTES);
    }

    /**
     * shutdown lets a pass that is already running finish. The result of awaitTermination is
     * ignored, so this returns after at most 30 seconds whether or not that pass has ended.
     */
    public void cancelScheduler(){
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("DSMAN", "Process scheduler didn't terminate within requested time.", e);
        }
    }

    public Integer getMaxConcurrentOperations(DecentralizedStoreOperation operation){
        return maxConcurrentOps.getOrDefault(operation, 3);
    }

    public StorageClassRoot getRoot(){
        return root;
    }

    public String getDid(){ return this.keyClient.getDid(); }

    /**
     * Resets a row so it looks freshly queued. Finished, error, cancelled and started are cleared,
     * progress returns to 0 and added is set to now, so a re-queued row is picked up again like a
     * new one. The cid argument holds the file name for GET and DEL rows and the caller's display
     * name for PUT rows.
     */
    private void updateDbQueueEntry(DbQueue entry, String filepath, String cid, DecentralizedStoreOperation operation){
        entry.filepath = filepath;
        entry.cid = cid;
        entry.finished = null;
        entry.errorMsg = null;
        entry.cancelled = null;
        entry.started = null;
        entry.added = new Date();
        entry.progress = 0;
        entry.operation = operation;
    }

    /**
     * Sorts files into rows to insert and rows to update, by matching each file's path against the
     * rows AsyncDao already holds for this operation. The pair handed to onLoaded is (new rows,
     * existing rows), both already filled in by updateDbQueueEntry.
     */
    private void toQueueFiles(DecentralizedStoreOperation operation, Function<Pair<DbQueue[], DbQueue[]>, Void> onLoaded, File... queueFiles){
        List<DbQueue> toAdd = new ArrayList<>();
        List<DbQueue> toUpdate = new ArrayList<>();
        String[] names = new String[queueFiles.length];
        int index = 0;
        for(File file: queueFiles){
            names[index++] = file.getPath();
        }
        AsyncDao.getQueueFiles(applicationContext, operation, (DbQueue[] existingQueueEntries) -> {
            Map<String, DbQueue> lookup = new HashMap<>();
            for(DbQueue entry: existingQueueEntries){
                lookup.put(entry.filepath, entry);
            }
            DbQueue toUpload;
            for(File file : queueFiles){
                if(lookup.containsKey(file.getPath())){
                    toUpload = lookup.get(file.getPath());
                    toUpdate.add(toUpload);
                }
                else {
                    toUpload = new DbQueue();
                    toAdd.add(toUpload);
                }
                // For GET and DEL, the file was built as new File(cacheDir, cid), so getName()
                // gives the cid back; for example ".../cache/abc" gives "abc".
                updateDbQueueEntry(toUpload, file.getPath(), file.getName(), operation);
            }
            onLoaded.apply(
                    new Pair<>(toAdd.toArray(new DbQueue[0]), toUpdate.toArray(new DbQueue[0])));
            return null;
        }, names);
    }

    /**
     * Works like toQueueFiles for PUT only, with the Uri string as the match key and stored
     * filepath. A null result from the query counts as no existing rows.
     */
    @SafeVarargs
    private final void toPutQueueFiles(Function<Pair<DbQueue[], DbQueue[]>, Void> onLoaded, Pair<Uri, String>... queueFiles){
        List<DbQueue> toAdd = new ArrayList<>();
        List<DbQueue> toUpdate = new ArrayList<>();
        String[] names = new String[queueFiles.length];
        int index = 0;
        for(Pair<Uri, String> queueFile: queueFiles){
            names[index++] = queueFile.first.toString();
        }
        AsyncDao.getQueueFiles(applicationContext, DecentralizedStoreOperation.PUT, (DbQueue[] existingQueueEntries) -> {
            Map<String, DbQueue> lookup = new HashMap<>();
            if(existingQueueEntries != null) {
                for (DbQueue entry : existingQueueEntries) {
                    lookup.put(entry.filepath, entry);
                }
            }
            DbQueue toUpload;
            for(Pair<Uri, String> file : queueFiles){
                String key = file.first.toString();
                if(lookup.containsKey(key)){
                    toUpload = lookup.get(key);
                    toUpdate.add(toUpload);
                }
                else {
                    toUpload = new DbQueue();
                    toAdd.add(toUpload);
                }
                // The pair's second value, the caller's name, goes into the row's cid field;
                // convertQueueToFile later uses it as the file name, not as a content id.
                updateDbQueueEntry(toUpload, key, file.second, DecentralizedStoreOperation.PUT);
            }
            onLoaded.apply(
                    new Pair<>(toAdd.toArray(new DbQueue[0]), toUpdate.toArray(new DbQueue[0])));
            return null;
        }, names);
    }

    /**
     * Free capacity for one batch. For example, with a limit of 3 and 2 uploads running, PUT gets
     * 1. DEL is not tracked by count, so it always gets the full limit.
     */
    private int openSlots(DecentralizedStoreOperation operation){
        switch(operation){
            case PUT:
                return this.getMaxConcurrentOperations(operation) - runningUploads.size();
            case GET:
                return this.getMaxConcurrentOperations(operation) - runningDownloads.size();
            case DEL:
                return this.getMaxConcurrentOperations(operation);
        }
        // Reached only for an operation value that none of the cases above matches.
        return 3;
    }

    public void processQueue(DecentralizedStoreOperation operation){
        Log.d(TAG, "Process queue called for operation "+ operation.name());
        // A process barrier ensure that only one thread for processing these operations is running.
        if(processBarrier.containsKey(operation)){
            try {
                CountDownLatch existingBarrier = processBarrier.get(operation);
                if(existingBarrier != null){
                    Log.d(TAG, "Awaiting process barrier for 30 seconds.");
                    if(!existingBarrier.await(3, TimeUnit.SECONDS)){
                        Log.d(TAG, "Process barrier did not complete within timeout; not starting another process.");
                        return;
                    }
                }
            }
            catch(InterruptedException ex){
                Log.i("DSPROC", "Processing thread for operation interrupted while waiting for next to start.");
                return;
            }
        }
        // Computed after any wait, so slots freed by the earlier batch are counted.
        int runnable = openSlots(operation);
        Log.d(TAG, String.format("There are %d open slots available for processing.", runnable));
        if(runnable == 0){
            return;
        }
        // The barrier is set up before the async pending query, so another call arriving during
        // the query waits for this batch.
        processBarrier.remove(operation);
        CountDownLatch barrierLatch = new CountDownLatch(1);
        processBarrier.put(operation, barrierLatch);
        Log.d(TAG, "Added process barrier with latch; processing pending files");
        // The open-slot count is passed as the limit, so AsyncDao returns at most that many
        // pending rows.
        AsyncDao.pendingFiles(applicationContext, operation, runnable, (DbQueue[] pending) -> {
            if (pending != null) {
                Log.d(TAG, String.format("Found %d pending files to process; starting operations.", pending.length));
                for (DbQueue p : pending) {
                    // startSingle is called before started is set. The started dates are written
                    // together in one update below, and the latch is released only after that
                    // write.
                    startSingle(p);
                    p.started = new Date();
                }
                if (pending.length > 0) {
                    Log.d(TAG, "Updating started date/time for pending files in database.");
                    AsyncDao.updateQueueFiles(applicationContext, (v) -> {
                        barrierLatch.countDown();
                        // The two-argument remove only deletes the entry if it still holds this
                        // batch's latch, so a barrier installed by a newer call is left in place.
                        processBarrier.remove(operation, barrierLatch);
                        return null;
                    }, pending);
                    return null;
                }
            }
            // The barrier entry is removed when the pending callback ends if no files were found,
            // or once the started dates are written otherwise. Later calls then skip the wait entirely.
            processBarrier.remove(operation);
            return null;
        });
    }

    /**
     * Posts the next pass to the main thread's looper after 250 ms. If a pass is still running, by
     * the latch check, nothing is started; the scheduler or the next completion will trigger
     * processing later.
     */
    private void queueNextProcess(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if(syncProcessLatch == null || syncProcessLatch.getCount() == 0){
                processRunnable.run();
            }
        }, 250);
    }

    /**
     * Records a finished upload in the database as a chain of async steps. The DsFile is found or
     * created under the base58 content id. The DsFileName is looked up by did and the queued name,
     * then the two are linked through connectFileToFileName, which calls onAdded.
     */
    private void convertQueueToFile(String did, DbQueue queueFile, BlockHashFile upload, Function<BlockHashFile, Void> onAdded){
        String cidString = upload.cid.toBase58();
        Log.d(TAG, "Saving BlockHashFile of "+cidString);
        AsyncDao.getSingleFile(this.applicationContext, cidString, (DsFile dbFile) -> {
            DsFile target;
            // A block already stored under the same content id is reused, so identical content is
            // not stored twice as DsFile rows. Its created time is still overwritten with the
            // upload finish time.
            if(dbFile == null){
                target = new DsFile(cidString);
                target.isDirectory = false;
                target.size = upload.size;
                // The MIME type is taken from the queue filepath, meaning the Uri string or local
                // path.
                target.mimeType = DecentralizedStorageProvider.getTypeForName(queueFile.filepath);
            }
            else {
                target = dbFile;
            }
            target.created = new Date();
            Log.d(TAG, "Saving file cid of "+cidString);
            // queueFile.cid holds the caller's display name here (set in toPutQueueFiles), so name
            // rows are matched by package did and that name.
            AsyncDao.getSingleFileName(this.applicationContext, did, queueFile.cid, (DsFileName dbFileName) -> {
                DsFileName updatedFileName;
                if(dbFileName != null) {
                    updatedFileName = dbFileName;
                }
                else {
                    updatedFileName = new DsFileName();
                    updatedFileName.filename  = queueFile.cid;
                    updatedFileName.packageName = did;
                    updatedFileName.source = "cc";
                }
                updatedFileName.touched = new Date();
                if(dbFileName != null){
                    // An existing name row already has its fileNameId, so after saving the file it
                    // is updated and linked with that id directly.
                    AsyncDao.addFiles(this.applicationContext, (Boolean result) -> {
                        AsyncDao.updateFileNames(this.applicationContext, (Boolean testResult) -> {
                            connectFileToFileName(target.cid, updatedFileName.fileNameId, upload, onAdded);
                            return null;
                        }, updatedFileName);
                        return null;
                    }, target);
                }
                else {
                    AsyncDao.addFiles(this.applicationContext, (Boolean result) -> {
                        AsyncDao.addFileNames(this.applicationContext, (Boolean testResult) -> {
                            // A new name row is read back after insert, so the link uses the
                            // fileNameId as stored in the database, not the field of the unsaved
                            // object.
                            AsyncDao.getSingleFileName(this.applicationContext, did, updatedFileName.filename, (DsFileName addedFileName) -> {
                                connectFileToFileName(target.cid, addedFileName.fileNameId, upload, onAdded);
                                return null;
                            });
                            return null;
                        }, updatedFileName);
                        return null;
                    }, target);

                }
                return null;
            });
            return null;
        });

    }

    /**
     * The link row pairs the file's cid with the name's id. onAdded receives the upload whatever
     * the insert reports, because crossRefAdded is not checked.
     */
    private void connectFileToFileName(String fileCid, int fileCrossRefId, BlockHashFile upload, Function<BlockHashFile, Void> onAdded){
        DsFileCrossRefDsFileName crossRef = new DsFileCrossRefDsFileName();
        crossRef.cid = fileCid;
        crossRef.rowid = fileCrossRefId;
        AsyncDao.addFileCrossRefFileNames(this.applicationContext, (crossRefAdded) -> {
            onAdded.apply(upload);
            return null;
        }, crossRef);
    }

    /**
     * Starts one queued row. The operation's signal or marker is registered before the async call,
     * so openSlots counts it at once. Each completion path removes that entry, calls the
     * registered callback and triggers the next pass.
     */
    private void startSingle(DbQueue entry){
        DbStorageReporter dbReporter = new DbStorageReporter(applicationContext, entry);
        switch(entry.operation){
            case GET:
                CancellationSignal getSignal = new CancellationSignal();
                runningDownloads.put(entry.cid, getSignal);
                try {
                    File toFile = new File(entry.filepath);
                    // The stream targets entry.filepath, which queueDownloads set to the cache
                    // file named by the cid.
                    FileOutputStream fileStream = new FileOutputStream(toFile);
                    this.download(entry.cid, fileStream, (DecentralizedFile d) -> {
                        // A download with no descriptor (null) falls back to the queued cid, so
                        // the running entry is still removed and the callback still found; that
                        // callback then gets null instead of the file.
                        String runningCid = d.getDescriptor() != null ? d.getDescriptor().cid.toBase58() : entry.cid;
                        runningDownloads.remove(runningCid);
                        if(downloadCallbacks.containsKey(runningCid)){
                            Function<File, Void> cb = downloadCallbacks.get(runningCid);
                            if(cb != null){
                                cb.apply(d.getDescriptor() != null ? toFile : null);
                            }
                        }
                        queueNextProcess();
                        return null;
                    }, null, getSignal, dbReporter);
                } catch (IOException e) {
                    runningDownloads.remove(entry.cid);
                    errorHandler.onIOError(e);
                }
                break;
            case PUT:
                CancellationSignal putSignal = new CancellationSignal();
                runningUploads.put(entry.filepath, putSignal);
                // Fetched once here, so every exit path below can give it null when the upload
                // cannot start.
                Function<BlockHashFile, Void> uploadCallback = this.uploadCallbacks.getOrDefault(entry.filepath, null);
                AssetFileDescriptor fd = null;
                try {
                    File fromFile = new File(entry.filepath);
                    FileInputStream fin;
                    if(!entry.filepath.contains("content:") && fromFile.exists()) {
                        fin = new FileInputStream(fromFile);
                    }
                    else {
                        try {
                            Uri fileUri = Uri.parse(entry.filepath);
                            ContentResolver resolver = this.getApplicationContext().getContentResolver();
                            fd = resolver.openAssetFileDescriptor(fileUri, "r");
                        }
                        catch(FileNotFoundException fnfEx){
                            errorHandler.onRemoteError(new RemoteException("Could not find the file you are trying to store from the given Uri."));
                            runningUploads.remove(entry.filepath);
                            if (uploadCallback != null) {
                                uploadCallback.apply(null);
                            }
                            // Breaking here leaves the switch after the signal is removed from
                            // runningUploads. The upload callback gets null, so addUploadCallback
                            // records nothing.
                            break;
                        }
                        catch(SecurityException secEx){
                            errorHandler.onRemoteError(new RemoteException("Security/permissions error trying to access a file with given Uri."));
                            runningUploads.remove(entry.filepath);
                            if (uploadCallback != null) {
                                uploadCallback.apply(null);
                            }
                            break;
                        }
                        catch(Exception unknownEx){
                            errorHandler.onRemoteError(new RemoteException("Generic error trying to access a file with given Uri."));
                            runningUploads.remove(entry.filepath);
                            if (uploadCallback != null) {
                                uploadCallback.apply(null);
                            }
                            break;
                        }
                        // handle null AssetFileDescriptor
                        if(fd == null) {
                            errorHandler.onRemoteError(new RemoteException("File descriptor was not valid for given URI " + entry.filepath));
                            runningUploads.remove(entry.filepath);
                            if (uploadCallback != null) {
                                uploadCallback.apply(null);
                            }
                            break;
                        }
                        fin = fd.createInputStream();
                    }
                    // handle available service handler
                    IProgressHandler handler = this.getServiceHandler(entry);
                    // The size from the stream's channel becomes initialSize, which decides the
                    // block size in calculateBlockSize.
                    long streamSize = fin.getChannel().size();
                    // Copied to a final local so the completion lambda can close the descriptor
                    // after the upload has read from it.
                    final AssetFileDescriptor finalFd = fd;
                    this.upload(streamSize, fin, null, (BlockHashFile u) -> {
                        if(finalFd != null){
                            Log.d(TAG, "Closing asset file descriptor in upload callback.");
                            try {
                                finalFd.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Error closing asset file descriptor.", e);
                            }
                        }
                        runningUploads.remove(entry.filepath);
                        if(uploadCallback != null){
                            uploadCallback.apply(u);
                        }
                        queueNextProcess();
                        return null;
                    }, handler, putSignal, dbReporter, fd);
                } catch (IOException e) {
                    runningUploads.remove(entry.filepath);
                    if(uploadCallback != null){
                        uploadCallback.apply(null);
                    }
                    errorHandler.onIOError(e);
                    if(fd != null){
                        Log.d(TAG, "Clearing up asset file descriptor on IO error.");
                    }
                }
                break;
            case DEL:
                // The cid is recorded as running until the delete callback fires; the callback
                // runs on success and on failure alike.
                runningDeletes.add(entry.cid);
                this.delete(entry.cid, (result) -> {
                    runningDeletes.remove(entry.cid);
                    if(deleteCallbacks.containsKey(entry.cid)){
                        Function<String, Void> cb = deleteCallbacks.get(entry.cid);
                        if(cb != null) {
                            cb.apply(entry.cid);
                        }
                    }
                    queueNextProcess();
                    return null;
                });
                break;
        }

    }

    private IProgressHandler getServiceHandler(DbQueue entry){
        // handle uploading content based on loaded service
        if(this.service == null){
            return null;
        }

        // query service for progress handler for this upload
        Uri streamUri = Uri.parse(entry.filepath);
        String uriAuth = streamUri.getAuthority();
        String filepath = streamUri.getLastPathSegment();
        return this.service.getProgressHandler(uriAuth, filepath);
    }

    /**
     * Wraps the caller's callback. Only a non-null upload is written to the database, and only
     * then does the caller's callback run; a null result stops here. The key is the filepath, so
     * re-queuing the same Uri replaces the earlier wrapper.
     */
    private void addUploadCallback(String did, DbQueue fileQueue, Function<BlockHashFile, Void> callback){
        uploadCallbacks.put(fileQueue.filepath, (BlockHashFile upload) -> {
            if(upload != null) {
                convertQueueToFile(did, fileQueue, upload, callback);
            }
            return null;
        });
    }

    /**
     * Registers the callbacks, writes queue rows for the given Uri/name pairs, and then triggers
     * PUT processing. Callbacks are registered before any row is written, and adds finish before
     * updates.
     */
    @SafeVarargs
    public final void queueUploads(String did, Function<BlockHashFile, Void> callback, Pair<Uri, String>... files){
        toPutQueueFiles(
            (Pair<DbQueue[], DbQueue[]> queueFiles) -> {
                Log.d(TAG, String.format("Queue files transformed for database: add %d and update %d files.", queueFiles.first.length, queueFiles.second.length));
                // Callbacks are installed for both new and reused rows before either database
                // write. That way a pass that starts once the rows exist already finds its
                // callback.
                for (DbQueue fileQueue: queueFiles.first) {
                    addUploadCallback(did, fileQueue, callback);
                }
                for(DbQueue fileQueue: queueFiles.second){
                    addUploadCallback(did, fileQueue, callback);
                }
                AsyncDao.addQueueFiles(applicationContext, (v) -> {
                    Log.d(TAG, "Database add completed for queue files");
                    AsyncDao.updateQueueFiles(applicationContext, (u) -> {
                        Log.d(TAG, "Database update completed for queue files");
                        processQueue(DecentralizedStoreOperation.PUT);
                        return null;
                    }, queueFiles.second);
                    return null;
                }, queueFiles.first);
                return null;
            }, files
        );
    }

    /**
     * Each cid maps to a cache file of the same name. A file already there is handed to the
     * callback at once and not queued; an empty batch still goes through queueOperation and
     * triggers GET processing.
     */
    public void queueDownloads(Function<File, Void> callback, String... files){
        List<File> toQueue = new ArrayList<>();
        for(String fileCid : files) {
            File file = new File(applicationContext.getCacheDir(), fileCid);
            // already downloaded and decrypted
            if (file.exists()) {
                if(callback != null){
                    callback.apply(file);
                }
                continue;
            }
            // needs queued for download
            toQueue.add(file);
            if(callback != null) {
                downloadCallbacks.put(fileCid, callback);
            }
        }
        this.queueOperation(DecentralizedStoreOperation.GET, toQueue.toArray(new File[0]));
    }

    /**
     * The cached copy is removed first so a later queueDownloads fetches fresh data instead of
     * returning the stale file. The remote delete is queued even if the local delete fails, which
     * is only reported.
     */
    public void queueDeletes(Function<String, Void> callback, String... files){
        List<File> toQueue = new ArrayList<>();
        for(String fileCid : files) {
            File file = new File(applicationContext.getCacheDir(), fileCid);
            // drop any cached copy first
            if (file.exists()) {
                if(!file.delete()){
                    errorHandler.onIOError(new IOException(
                            String.format("Unable to delete %s file from cache.", fileCid)));
                }
            }
            toQueue.add(file);
            if(callback != null){
                deleteCallbacks.put(fileCid, callback);
            }
        }
        this.queueOperation(DecentralizedStoreOperation.DEL, toQueue.toArray(new File[0]));
    }

    /**
     * Inserts new rows, then updates reused rows, then runs processQueue. The rows are in the
     * database before processing asks for pending work.
     */
    private void queueOperation(DecentralizedStoreOperation operation, File... files){
        toQueueFiles(operation,
            (Pair<DbQueue[], DbQueue[]> queueFiles) -> {
                AsyncDao.addQueueFiles(this.applicationContext, (v) -> {
                    AsyncDao.updateQueueFiles(this.applicationContext, (u) -> {
                        processQueue(operation);
                        return null;
                    }, queueFiles.second);
                    return null;
                }, queueFiles.first);
                return null;
            }, files
        );
    }

    /**
     * Blocks the calling thread until delete fires its callback; both paths in delete call it,
     * whether the delete succeeded or failed. If interrupted, the error goes to the handler and
     * the method returns without waiting further.
     */
    public void syncDelete(String cid){
        CountDownLatch latch = new CountDownLatch(1);
        delete(cid, (c) -> {
            latch.countDown();
            return null;
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            errorHandler.onGenericError(e);
        }
    }

    /**
     * The remote path is "<did>/<cid>". On error the reporter is notified and the callback is
     * called as well, as in onCompleted.
     */
    public void delete(String cid, Function<Void, Void> callback) {
        // Through the gateway, the file's blocks are deleted with its index, from the bucket it
        // was stored in.
        if (!this.isAWS) {
            String swtBucket = applicationContext.getResources().getString(R.string.SwtBucket);
            new AwsBlockDeleter(baseKeys.getKeys(), gateway, swtBucket, this.getDid(), cid, reporter)
                    .onStart(encrypter, (c) -> callback.apply(null), null, new CancellationSignal());
            return;
        }
        String s3Bucket = applicationContext.getResources().getString(R.string.S3bucket);
        // The path of the stored block to delete, includes the DID
        String path = String.format("%s/%s", this.getDid(), cid);
        gateway.getInstance().delete(s3Bucket, path, new StreamObserver<Empty>() {
            @Override
            public void onNext(Empty empty) {
                // A delete sends no values, so this only logs; completion is signalled by
                // onCompleted or onError.
                Log.v("DSDEL", "onNext triggered with delete; highly suspect.");
            }

            @Override
            public void onError(Throwable throwable) {
                reporter.onFailure(throwable, new HashSet<String>());
                callback.apply(null);
            }

            @Override
            public void onCompleted() {
                callback.apply(null);
            }
        });
    }

    /**
     * The file length is used as the size estimate. A missing file throws FileNotFoundException
     * from the stream constructor before any upload starts.
     */
    public void upload(File toUpload, String hashOnly, Function<BlockHashFile, Void> callback, IProgressHandler progressHandler, CancellationSignal cancellationSignal, Object newFileRef) throws IOException {
        FileInputStream toFile = new FileInputStream(toUpload);
        this.upload(toUpload.length(), toFile, hashOnly, callback, progressHandler, cancellationSignal, newFileRef);
    }

    /**
     * Uploads a given string by staging it in a temporary cache file.
     */
    public void upload(long dataSize, String toUpload, String hashOnly, Function<BlockHashFile, Void> callback, IProgressHandler progressHandler, CancellationSignal cancellationSignal) {
        // The string is written to a temp file in the cache dir as UTF-8 and uploaded from there.
        // The temp file is deleted in the completion callback before the caller's callback runs.
        // dataSize is passed on as given, not counted from the written bytes, and the string
        // itself becomes newFileRef.
        FileInputStream fin = null;
        File dataFile = null;
        try {
            dataFile = File.createTempFile("ds", "str", this.getApplicationContext().getCacheDir());
            FileOutputStream fout = new FileOutputStream(dataFile);
            fout.write(toUpload.getBytes(StandardCharsets.UTF_8));
            fout.close();
            fin = new FileInputStream(dataFile);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't create temporary cache file for uploading string to storage.");
        }
        if(fin != null){
            final String dataFilename = dataFile.getAbsolutePath();
            this.upload(dataSize, fin, hashOnly, (BlockHashFile bhf) -> {
                if(!new File(dataFilename).delete()){
                    Log.d(TAG, "Could not delete the temporary cache file craeted for string upload to storage.");
                }
                callback.apply(bhf);
                return null;
            }, progressHandler, cancellationSignal, toUpload);
        }
        else {
            // Reached when the temp file could not be created or written; the caller still gets
            // its callback, with null.
            callback.apply(null);
        }
    }

    /**
     * Despite its name, data is the cid to fetch. The decrypted bytes go into a fresh
     * ByteArrayOutputStream, which the DecentralizedFile handed to the callback wraps.
     */
    public void downloadString(String data, Function<DecentralizedFile, Void> callback, IProgressHandler progressCallback, CancellationSignal cancellationSignal) {
        this.download(data, new ByteArrayOutputStream(), callback, progressCallback, cancellationSignal);
    }

    public DecentralizedFile syncDownload(String cid, OutputStream data, CancellationSignal cancellationSignal) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        String callbackId = randomHash();
        // A null placeholder is stored first, so an interrupted wait ends with null from the get
        // below rather than a missing entry.
        syncDownloads.put(callbackId, null);
        this.download(cid, data, (DecentralizedFile dFile) -> {
            syncDownloads.put(callbackId, dFile);
            countDownLatch.countDown();
            return null;
        }, null, cancellationSignal);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            errorHandler.onGenericError(e);
        }
        DecentralizedFile dFile = syncDownloads.get(callbackId);
        syncDownloads.remove(callbackId);
        return dFile;
    }

    public void download(String cid, OutputStream data, Function<DecentralizedFile, Void> callback, IProgressHandler progressCallback, CancellationSignal cancellationSignal) {
        this.download(cid, data, callback, progressCallback, cancellationSignal, this.reporter);
    }

    /**
     * Builds an AwsBlockReader for either backend; only the bucket resource and the transport
     * (static credentials or gateway) differ. decryptFile then writes the plain bytes into data
     * and calls back with the descriptor.
     */
    private void download(String cid, OutputStream data, Function<DecentralizedFile, Void> callback, IProgressHandler progressCallback, CancellationSignal cancellationSignal, StorageReporter reporter) {
        String s3Bucket;
        AwsBlockReader read;
        // handle stored data reading from aws
        if(this.isAWS) {
            s3Bucket = applicationContext.getResources().getString(R.string.S3bucket);
            AwsStaticCredentials awssc = new AwsStaticCredentials(applicationContext);
            // create Block Reader object
            read = new AwsBlockReader(
                    baseKeys.getKeys(),
                    this.getDid(),
                    cid,
                    s3Bucket,
                    awssc.provider(),
                    reporter);
        }
        // handle stored data reading through the gateway
        else {
            s3Bucket = applicationContext.getResources().getString(R.string.SwtBucket);
            // create Block Reader object
            read = new AwsBlockReader(
                    baseKeys.getKeys(),
                    this.getDid(),
                    cid,
                    s3Bucket,
                    gateway,
                    reporter);
        }

        this.encrypter.decryptFile(read, data, (BlockHashFile target) -> {
            DecentralizedFile dFile = new DecentralizedFile(target, data);
            callback.apply(dFile);
            return null;
        }, progressCallback, cancellationSignal);
    }

    /**
     * Builds 32 random bytes and Base58-encodes them. Here it only serves as a private key into
     * syncUploads and syncDownloads, so 256 bits make clashes between concurrent calls very
     * unlikely.
     */
    static String randomHash(){
        byte[] r = new byte[32];
        Random random = new Random();
        random.nextBytes(r);
        String hashId = Base58.encode(r);
        return hashId;
    }
    /**
     * Blocks until the upload callback runs and returns its result. That is null on failure, or
     * when interrupted before the callback.
     */
    public BlockHashFile syncUpload(long initialSize, FileInputStream data, CancellationSignal cancellationSignal, Object newFileRef) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        String callbackId = randomHash();
        syncUploads.put(callbackId, null);
        this.upload(initialSize, data, null, (BlockHashFile bhf) -> {
            syncUploads.put(callbackId, bhf);
            countDownLatch.countDown();
            return null;
        }, null, cancellationSignal, newFileRef);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            errorHandler.onGenericError(e);
        }
        BlockHashFile bhf = syncUploads.get(callbackId);
        syncUploads.remove(callbackId);
        return bhf;
    }

    /**
     *
     * @param initialSize           Size of fetched file or estimate.
     * @param data                  File input stream tied to file input representing file to upload.
     * @param newFileCid            Text value that is not used by the upload.
     * @param callback              Function to call on upload completion
     * @param progressHandler       Progress handler for the upload listening for callbacks.
     * @param cancellationSignal    Signal to cancel the upload.
     * @param newFileRef            Object handed on to the encrypter.
     */
    public void upload(long initialSize, FileInputStream data, final String newFileCid, Function<BlockHashFile, Void> callback, IProgressHandler progressHandler, CancellationSignal cancellationSignal, Object newFileRef) {
        this.upload(initialSize, data, newFileCid, callback, progressHandler, cancellationSignal, this.reporter, newFileRef);
    }

    /**
     * Chooses the writer the same way as download. The block size is derived from initialSize, so
     * a poor estimate changes the block size. An IOException is logged and the callback gets
     * null.
     */
    private void upload(long initialSize, FileInputStream data, final String newFileCid, Function<BlockHashFile, Void> callback, IProgressHandler progressHandler, CancellationSignal cancellationSignal, StorageReporter reporter, Object newFileRef) {
        AwsBlockWriter write;
        String s3Bucket;
        // handle stored data writing to aws S3
        if(this.isAWS) {
            s3Bucket = applicationContext.getResources().getString(R.string.S3bucket);
            AwsStaticCredentials awssc = new AwsStaticCredentials(applicationContext);
            // create Block Writer object
            write = new AwsBlockWriter(
                    baseKeys.getKeys(),
                    keyPath,
                    this.getDid(),
                    s3Bucket,
                    awssc.provider(),
                    reporter);
        }
        // handle stored data writing through the gateway
        else {
            s3Bucket = applicationContext.getResources().getString(R.string.SwtBucket);
            // create Block Writer object
            write = new AwsBlockWriter(
                    baseKeys.getKeys(),
                    keyPath,
                    this.getDid(),
                    s3Bucket,
                    gateway,
                    reporter);
        }

        try {
            // The block size comes from initialSize, the size estimate. Only the IOException
            // thrown while starting the encryption is caught here; later failures arrive through
            // the callback.
            this.encrypter.encryptFile(data, write, initialSize, calculateBlockSize(initialSize), (BlockHashFile bhf) -> {
                if(bhf != null) {
                    Log.i("ClearSHARE", String.format("Decentralized storage upload succeeded %s", bhf.cid));
                }
                if(callback != null) {
                    callback.apply(bhf);
                }
                return null;
            }, progressHandler, cancellationSignal, newFileRef);
        } catch (IOException e) {
            Log.e("ClearSHARE", e.getMessage(), e);
            if(callback != null) {
                callback.apply(null);
            }
        }

    }

    /**
     * Returns floor(log2(x / 4096)). For example, 3 MiB = 3,145,728 gives 768 and then 9. For 0,
     * the log is negative infinity and the int cast gives Integer.MIN_VALUE; a negative size gives
     * NaN, which casts to 0.
     */
    private static int log2Floor(long x){
        return (int) Math.floor((Math.log(x / (4.0 * KB)) / Math.log(2)));
    }

    /**
     * Sizes whose log value is under 15, roughly below 128 MiB, get 4 MiB blocks, since 1024 *
     * 2^(lg-3) stays below 4 MiB until lg reaches 15. From there the block is about 1/32 of the
     * data, capped at 256 MiB. For example, 1.5 GiB gives lg 18 and 1024 * 2^15 = 32 MiB. Zero or
     * negative sizes fall into the first case and get 4 MiB.
     */
    public static int calculateBlockSize(long dataLength){
        int lg2Floor = log2Floor(dataLength);
        if (lg2Floor < 5){
            return 4 * KB * KB;
        }
        if(lg2Floor > 21){
            return 256 * KB * KB;
        }
        return Math.max(KB * (int) Math.pow(2, lg2Floor - 3), 4 * KB * KB);
    }
}
