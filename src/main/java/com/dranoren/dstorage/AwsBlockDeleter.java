/*
 * Deletes a stored file from a bucket through SwtGateway: first every block, then the index
 * object. onStart downloads the encrypted index at did/fileCid. decryptIndex decrypts it, checks
 * that its CID without headers equals fileCid, and starts one deleter per DAG entry. Each block
 * result, success or error, adds a key to a shared set and reports progress. When the set covers
 * the whole DAG or the signal is cancelled, the index is deleted if no block failed; otherwise
 * results are reported straight away. A callback for fileCid ends the run through reportAll.
 */
package com.dranoren.dstorage;

import android.os.CancellationSignal;
import android.util.Log;

import com.dranoren.storage.SwtDeleter;
import com.dranoren.storage.SwtGateway;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;

import io.grpc.stub.StreamObserver;
import io.ipfs.multihash.Multihash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Function;

public class AwsBlockDeleter implements BlockDeleter {
    private static final String TAG = "AwsBlockDeleter";
    /**
     * Parses the decrypted CBOR index into a map.
     */
    private final ObjectMapper MAPPER = CBORMapper.builder().build();

    private SwtGateway gateway;
    private StorageReporter reporter;
    private String bucket;
    private String did;
    private String fileCid;
    private KeyPair baseKeys;
    private Function<String, Void> doneCallback;
    private BlockHashFile file;
    private IProgressHandler progressHandler;
    private CancellationSignal signal;
    private BlockHashEncrypter decrypter;
    /**
     * Keys are "cid/position" strings, so one CID appearing at two DAG positions counts as two
     * deletions toward file.dag.length.
     */
    private ConcurrentSkipListSet<String> completedDeletes = new ConcurrentSkipListSet<String>();
    private boolean isAWS = false;
    /**
     * Set by any block error. finishDeletion uses it to decide whether the index object is
     * deleted.
     */
    private boolean hasErrors = false;

    public AwsBlockDeleter(KeyPair baseKeys, SwtGateway gateway, String bucket, String did, String fileCid, StorageReporter reporter) {
        this.baseKeys = baseKeys;
        this.gateway = gateway;
        this.did = did;
        this.bucket = bucket;
        this.fileCid = fileCid;
        this.reporter = reporter;
    }

    private String getBlockUniqueKey(String cid, int id) {
        return String.format("%s/%d", cid, id);
    }

    @Override
    public void onDeleted(String cid, int id) {
        // The index delete is started with fileCid, so its callback ends the whole run and is not
        // counted as a block.
        if (cid.equals(fileCid)) {
            reportAll();
            return;
        }

        completedDeletes.add(
                getBlockUniqueKey(cid, id)
        );

        // Progress is the number of finished keys against file.dag.length; for example, the third
        // of four callbacks reports 3 and 4.
        ProgressResult result = new ProgressResult(cid, id, -1L, completedDeletes.size(), file.dag.length);

        if (progressHandler != null) {
            progressHandler.onBlockProgress(result);
            progressHandler.onTotalProgress(result.getTotalPercentDone());
        }

        // Once cancelled, the run finishes on whichever block reports next, without waiting for
        // the rest.
        if (signal.isCanceled() || completedDeletes.size() == file.dag.length) {
            finishDeletion();
        }
    }

    @Override
    public void onError(String cid, int id, Throwable error) {
        Log.e(TAG, "Error deleting block with CID " + cid);

        if (cid.equals(fileCid)) {
            reportAll();
            return;
        }

        // A failed block still counts toward the total, so the run can finish, but the flag stops
        // the index from being deleted.
        hasErrors = true;
        completedDeletes.add(
                getBlockUniqueKey(cid, id)
        );

        ProgressResult result = new ProgressResult(cid, id, -1L, completedDeletes.size(), file.dag.length);

        if (progressHandler != null) {
            progressHandler.onBlockProgress(result);
            progressHandler.onTotalProgress(result.getTotalPercentDone());
        }

        if (signal.isCanceled() || completedDeletes.size() == file.dag.length) {
            finishDeletion();
        }
    }

    @Override
    public void onStart(BlockHashEncrypter blockHashEncrypter, Function<String, Void> whenDone, IProgressHandler handler, CancellationSignal cancellationSignal) {
        decrypter = blockHashEncrypter;
        doneCallback = whenDone;
        progressHandler = handler;
        signal = cancellationSignal;

        // The index object sits at did/fileCid in the bucket, and its body goes to decryptIndex.
        String idxpath = String.format("%s/%s", did, fileCid);
        gateway.getInstance().download(bucket, idxpath, new StreamObserver<tech.jalsafen.grpc_storage.Object>() {
            @Override
            public void onNext(tech.jalsafen.grpc_storage.Object value) {
                Log.d(TAG, "Received index file from storage; decrypting");
                decryptIndex(value.getBody().toByteArray());
            }

            @Override
            public void onError(Throwable t) {
                // A failed download reports the set collected so far and calls the done callback
                // with null.
                reporter.onFailure(t, completedDeletes);
                doneCallback.apply(null);
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "OnCompleted fired for index download.");
            }
        });
    }

    private void reportAll() {
        // A null signal counts as not cancelled, so success is reported.
        if (signal == null || !signal.isCanceled()) {
            reporter.onSuccess(file, completedDeletes);
        } else {
            reporter.onCancelled(completedDeletes);
        }

        // fileCid goes to the done callback on both the success and the cancel paths; the download
        // and decryption failures pass null.
        doneCallback.apply(fileCid);
    }

    private void finishDeletion() {
        if (!hasErrors) {
            // Id -1 marks the index delete; its onDeleted or onError for fileCid then calls
            // reportAll.
            getDeleter(fileCid, -1).start();
        } else {
            reportAll();
        }
    }

    private Deleter getDeleter(String cid, int id) {
        if (isAWS) {
            return null;
        } else {
            return new SwtDeleter(gateway, did, cid, bucket, this, id);
        }
    }

    private void decryptIndex(byte[] content) {
        byte[] decrypted = null;
        try {
            decrypted = decrypter.decryptBlock(baseKeys, content, fileCid);
        } catch (SodiumException | IOException e) {
            // A decryption failure reports null as the completed set.
            reporter.onFailure(e, null);
            doneCallback.apply(null);
        }

        // Skipped after a decryption failure, which has already reported and called back.
        if (decrypted != null) {
            try {
                Map<String, Object> index = MAPPER.readValue(decrypted, Map.class);

                Object sizeObj = index.getOrDefault("size", null);
                // A missing size becomes -1.
                long size = sizeObj != null ? (int)sizeObj : -1L;
                List<String> headers = null;
                List<String> dag = (ArrayList<String>)index.getOrDefault("dag", null);

                // dag must be present in the index; if it is missing, the exception falls to the
                // catch below and is reported as a failure.
                this.file = new BlockHashFile(Multihash.fromBase58(fileCid), dag.toArray(new String[dag.size()]), size, headers);

                // The CID is computed over the index without its headers.
                index.remove("headers");
                byte[] sorted = BlockHashEncrypter.toCbor(index);
                String answer = decrypter.getCid(sorted).toBase58();
                // On a mismatch the exception goes to the catch, so no block deletes start.
                if (!answer.equals(this.fileCid))
                    throw new IOException("Decrypted CID of index file doesn't match file CID.");

                // Deleters start in DAG order until the signal is cancelled, and each takes its
                // position x as its id.
                for (int x = 0; !signal.isCanceled() && x < file.dag.length; x++) {
                    getDeleter(file.dag[x], x)
                            .start();
                }
            } catch (Exception e) {
                // This path reports the completed set but does not call doneCallback.
                reporter.onFailure(e, completedDeletes);
            }
        }
    }
}
