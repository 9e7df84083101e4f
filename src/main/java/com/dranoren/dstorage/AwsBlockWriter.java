/*
 * Receives encrypted blocks from an encrypter and stores each one asynchronously, in S3 on a
 * shared thread pool or through the gRPC gateway. Every block registers with a Phaser and records
 * its success or failure in shared concurrent collections. When it finishes, it reports progress
 * and frees a concurrency slot. onCompleted waits for all blocks, then reports cancellation or the
 * first error, or stores the index block and reports success. Calls come as onBegin, then onNext
 * per block, then onCompleted.
 */
package com.dranoren.dstorage;

import android.os.CancellationSignal;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dranoren.storage.SwtGateway;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;

import io.grpc.stub.StreamObserver;
import io.ipfs.multihash.Multihash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Phaser;
import java.util.function.Function;

import tech.jalsafen.grpc_storage.PutResponse;

/**
 * Stores each encrypted block as "<did>/<cid>" in S3 or through the gateway, and once every block
 * is stored, the encrypted index block under the file's CID. Mirror of AwsBlockReader.
 */
public class AwsBlockWriter implements BlockWriter {
    private static final String TAG = "AwsBlockWriter";

    private final KeyPair baseKeys;
    private final String keyPath;
    private final String did;
    private final String bucket;
    private final StorageReporter reporter;
    /**
     * Only one of creds and gateway is set, depending on the constructor; isAWS picks which one
     * store() uses.
     */
    private AWSCredentialsProvider creds;
    private SwtGateway gateway;
    private final boolean isAWS;

    private IProgressHandler progressHandler;
    private CancellationSignal signal;
    /**
     * Stays -1 until onBegin supplies the block count for progress results.
     */
    private int totalBlocks = -1;
    private Function<ProgressResult, Void> concurrencyCallback;
    /**
     * Holds "cid/index" keys of stored blocks plus the index block's CID; concurrent because store
     * callbacks run on worker threads.
     */
    private final ConcurrentSkipListSet<String> completedUploads = new ConcurrentSkipListSet<String>();
    /**
     * Failures keyed like completedUploads; onCompleted passes on only one of them.
     */
    private final Map<String, Throwable> uploadErrors = new ConcurrentHashMap<String, Throwable>();
    // One party for the encrypter plus one for each block still being stored.
    private final Phaser pendingUploads = new Phaser(1);

    public AwsBlockWriter(KeyPair baseKeys, String keyPath, String did, String bucket, AWSCredentialsProvider creds, StorageReporter reporter) {
        this.baseKeys = baseKeys;
        this.keyPath = keyPath;
        this.did = did;
        this.bucket = bucket;
        this.creds = creds;
        this.reporter = reporter;
        this.isAWS = true;
    }

    public AwsBlockWriter(KeyPair baseKeys, String keyPath, String did, String bucket, SwtGateway gateway, StorageReporter reporter) {
        this.baseKeys = baseKeys;
        this.keyPath = keyPath;
        this.did = did;
        this.bucket = bucket;
        this.gateway = gateway;
        this.reporter = reporter;
        this.isAWS = false;
    }

    /**
     * Must come before onNext, which reads the handler, signal and total set here.
     */
    @Override
    public void onBegin(IProgressHandler progressHandler, CancellationSignal signal, int totalBlocks) {
        Log.d(TAG, String.format("Writing %d blocks to %s for key path %s.", totalBlocks, bucket, keyPath));
        this.progressHandler = progressHandler;
        this.signal = signal;
        this.totalBlocks = totalBlocks;
    }

    @Override
    public void setConcurrencyCallback(Function<ProgressResult, Void> callback) {
        this.concurrencyCallback = callback;
    }

    @Override
    public KeyPair getBaseKeys() {
        return baseKeys;
    }

    @Override
    public void onNext(byte[] cipher, Multihash cid, int blockIndex) {
        String cidString = cid.toBase58();
        // Block 3 with CID X gets the key "X/3", so equal blocks at different indices are tracked
        // apart.
        String blockKey = String.format("%s/%d", cidString, blockIndex);
        if (progressHandler != null) {
            // blocksDone here is the count finished before this block starts.
            progressHandler.onBlockStarted(new ProgressResult(cidString, blockIndex, cipher.length, completedUploads.size(), totalBlocks));
        }
        // Registered before storing starts, so onCompleted cannot pass the Phaser while this block
        // is still in flight.
        pendingUploads.register();
        Function<Throwable, Void> blockDone = (Throwable error) -> {
            // The -1 done count is replaced below, after completedUploads has been updated.
            ProgressResult result = new ProgressResult(cidString, blockIndex, cipher.length, -1, totalBlocks);
            if (error != null) {
                uploadErrors.put(blockKey, error);
                result.setBlockError(error);
            } else {
                completedUploads.add(blockKey);
            }
            result.setBlocksDone(completedUploads.size());
            if (progressHandler != null) {
                progressHandler.onBlockProgress(result);
                progressHandler.onTotalProgress(result.getTotalPercentDone());
            }
            // The encrypter waits for this callback to free the block's slot, whatever the outcome.
            if (concurrencyCallback != null) {
                concurrencyCallback.apply(result);
            }
            // Deregisters last, so onCompleted proceeds only after this block's progress and slot
            // callbacks have run.
            pendingUploads.arriveAndDeregister();
            return null;
        };
        // A cancelled block is not stored, but it goes through the same completion path with an
        // error, so its slot and Phaser party are still released.
        if (signal != null && signal.isCanceled()) {
            blockDone.apply(new IOException("Upload cancelled."));
            return;
        }
        // store() uses only the CID, so blocks with equal content share one object key.
        store(cidString, cipher, blockDone);
    }

    @Override
    public void onIOError(IOException e) {
        // Reports at once with the blocks stored so far; blocks still in flight are not awaited.
        reporter.onFailure(e, completedUploads);
    }

    @Override
    public void onEncryptionError(SodiumException e) {
        reporter.onFailure(e, completedUploads);
    }

    /**
     * Waits for the blocks still being stored, then stores the index block. The callback gets
     * the file only when every block and the index were stored.
     */
    @Override
    public void onCompleted(BlockHashFile file, Function<BlockHashFile, Void> doneCallback) {
        // The encrypter's party arrives and waits until every registered block has deregistered.
        pendingUploads.arriveAndAwaitAdvance();
        // A null file ends the run without storing an index or calling the reporter.
        if (file == null) {
            doneCallback.apply(null);
            return;
        }
        // Checked before the errors, because cancelled blocks also record errors yet should be
        // reported as a cancellation.
        if (signal != null && signal.isCanceled()) {
            reporter.onCancelled(completedUploads);
            doneCallback.apply(null);
            return;
        }
        if (!uploadErrors.isEmpty()) {
            // With several failures, only the first one the map yields is passed on.
            reporter.onFailure(uploadErrors.values().iterator().next(), completedUploads);
            doneCallback.apply(null);
            return;
        }
        store(file.getCid(), file.index, (Throwable error) -> {
            if (error != null) {
                reporter.onFailure(error, completedUploads);
                doneCallback.apply(null);
            } else {
                // The index CID joins the completed set before onSuccess, so the reporter sees
                // every stored key.
                completedUploads.add(file.getCid());
                reporter.onSuccess(file, completedUploads);
                if (progressHandler != null) {
                    progressHandler.onProcessCompleted(file);
                }
                doneCallback.apply(file);
            }
            return null;
        });
    }

    private void store(String cid, byte[] body, Function<Throwable, Void> done) {
        // With did "D" and CID "C" the object key is "D/C", the same layout AwsDownloader reads.
        String key = String.format("%s/%s", did, cid);
        if (isAWS) {
            // Runs on AwsDownloader's cached pool; done is called once, with null or the caught
            // exception.
            AwsDownloader.EXECUTOR.execute(() -> {
                Throwable error = null;
                try {
                    ObjectMetadata metadata = new ObjectMetadata();
                    // Giving the length lets the S3 client send the stream without first buffering
                    // it to find the size.
                    metadata.setContentLength(body.length);
                    AwsStaticCredentials.s3Client(creds).putObject(bucket, key, new ByteArrayInputStream(body), metadata);
                } catch (Exception e) {
                    Log.e(TAG, "Error storing block " + key, e);
                    error = e;
                }
                done.apply(error);
            });
            return;
        }
        // The gateway's StreamObserver ends with either onError or onCompleted, and each calls
        // done once.
        gateway.getInstance().upload(bucket, key, body, new StreamObserver<PutResponse>() {
            @Override
            public void onNext(PutResponse value) {
                Log.d(TAG, String.format("Stored %d bytes as %s.", value.getSize(), key));
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "Error storing block " + key, t);
                done.apply(t);
            }

            @Override
            public void onCompleted() {
                done.apply(null);
            }
        });
    }
}
