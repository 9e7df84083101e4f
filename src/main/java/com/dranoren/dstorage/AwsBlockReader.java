package com.dranoren.dstorage;

import android.os.CancellationSignal;
import android.util.Log;
import android.util.SparseArray;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.dranoren.storage.SwtDownloader;
import com.dranoren.storage.SwtGateway;
import com.dranoren.storage.provider.DecentralizedStorage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;

import io.ipfs.multihash.Multihash;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Fetches a file by its CID, first as an index block and then as the data blocks it lists. Each
 * block is decrypted and written to the output in index order, whatever order the downloads finish
 * in.
 */
public class AwsBlockReader implements BlockReader {
    final private static String TAG = "AwsBlockReader";
    /**
     * CBOR mapper used to decode the decrypted index block into a map.
     */
    final private ObjectMapper MAPPER = CBORMapper.builder().build();
    // Properties that must be present at start
    private String did;
    private AWSCredentialsProvider creds;
    private StorageReporter reporter;
    private String bucket;
    private String fileCid;

    // Optional store class.
    private SwtGateway gateway;

    // Decrypter for the downloaded blocks.
    private BlockHashEncrypter ipfsDecrypter;
    private KeyPair baseKeys;

    // Temporary collections for building the results report
    private Map<String, Throwable> downloadErrors = new HashMap<String, Throwable>();
    private Map<String, Exception> contentErrors = new HashMap<String, Exception>();
    private ConcurrentSkipListSet<String> completedDownloads = new ConcurrentSkipListSet<String>();

    // Fields set by the main process.
    private IProgressHandler progressHandler;
    private CancellationSignal signal;
    private Function<BlockHashFile, Void> finishCallback;
    private OutputStream outFile;

    // Temporary refs used during processing
    private BlockHashFile file = null;
    /**
     * Position in the index of the last block written to the output. It is -1 until the first data
     * block is written.
     */
    private int lastIndexWrite = -1;
    /**
     * Holds decrypted blocks that arrived before their predecessors, keyed by their position in
     * the index.
     */
    private SparseArray<byte[]> unwrittenBlocks = new SparseArray<byte[]>();
    /**
     * Once set, later blocks are discarded unread and processing winds down through reportAll.
     */
    private boolean anyBlockFailed = false;
    // Set once reportAll has run, so results are reported only once.
    private final AtomicBoolean reported = new AtomicBoolean(false);

    // Latch that allows blocking until all the blocks finish processing.
    private CountDownLatch blockCompletedLatch;

    private boolean isAWS = true;
    /**
     * Holds the index of each block whose download is in flight. Its size is what limits how many
     * blocks run at once.
     */
    private final Stack<Integer> concurrentBlocks = new Stack<Integer>();

    public AwsBlockReader(KeyPair baseKeys, String _did, String cid, String _bucket, AWSCredentialsProvider creds, StorageReporter _reporter) {
        this.fileCid = cid;
        this.baseKeys = baseKeys;
        this.did = _did;
        this.creds = creds;
        this.reporter = _reporter;
        this.bucket = _bucket;
        this.isAWS = true;
    }

    public AwsBlockReader(KeyPair baseKeys, String _did, String cid, String _bucket, SwtGateway swtGateway, StorageReporter _reporter) {
        this.fileCid = cid;
        this.baseKeys = baseKeys;
        this.did = _did;
        this.reporter = _reporter;
        this.bucket = _bucket;
        this.isAWS = false;
        this.gateway = swtGateway;
    }

    @Override
    public KeyPair getBaseKeys() {
        return baseKeys;
    }

    @Override
    public void onBegin(BlockHashEncrypter credentials, OutputStream outFile,
                        Function<BlockHashFile, Void> thenExecute, IProgressHandler progressHandler, CancellationSignal signal) {
        this.ipfsDecrypter = credentials;
        this.outFile = outFile;
        this.finishCallback = thenExecute;
        this.progressHandler = progressHandler;
        this.signal = signal;

        AwsReader firstReader = new AwsReader(this.fileCid, this);

        // The index block is not part of its own list, so it is downloaded with block index -1.
        getDownloader(this.fileCid, firstReader, -1).start();
    }

    private Downloader getDownloader(String key, StreamReader reader, int blockIndex) {
        if (isAWS) {
            return new AwsDownloader(did, key, bucket, creds, reader, blockIndex);
        }
        return new SwtDownloader(gateway, did, key, bucket, reader, blockIndex);
    }

    public CountDownLatch getBlockCompletedLatch() {
        return blockCompletedLatch;
    }

    /**
     * Starts the download of the block with the given CID, unless processing was cancelled.
     * @param key CID of the block
     */
    @Override
    public void onNext(String key) {
        if (this.signal != null && this.signal.isCanceled()) {
            return;
        }
        // This is -1 when the key is not listed in the index.
        int blockIndex = Arrays.asList(this.file.dag).indexOf(key);
        AwsReader reader = new AwsReader(key, this);
        Downloader task = getDownloader(key, reader, blockIndex);
        task.start();
    }

    /**
     * Reports the error to the storage reporter.
     * @param e The exception to handle
     */
    @Override
    public void onIOError(IOException e) {
        this.reporter.onFailure(e, completedDownloads);
    }

    /**
     * Reports the error to the storage reporter.
     * @param e The exception to handle
     */
    @Override
    public void onEncryptionError(SodiumException e) {
        this.reporter.onFailure(e, completedDownloads);
    }

    /**
     * Reads the whole block and decrypts it. It returns null if an earlier block already failed,
     * if the byte count differs from blockSize, or if reading or decryption throws.
     */
    private byte[] decryptStream(String key, InputStream plainStream, long blockSize) {
        if (anyBlockFailed) {
            try {
                plainStream.close();
            } catch (IOException err) {
                onIOError(err);
            }
            return null;
        }
        byte[] block = null;

        int totalRead = 0;
        int readLengthBlock = 0;
        byte[] temp = null;

        try {
            temp = new byte[(int) blockSize];

            // Reading continues until blockSize bytes are read or the stream ends. The size
            // check below then catches a short read.
            readLengthBlock = (int) blockSize;

            while (readLengthBlock > 0 && totalRead < blockSize) {
                long readLength = plainStream.read(temp, totalRead, readLengthBlock);
                if (readLength > -1) {
                    totalRead += readLength;
                    readLengthBlock = (int) blockSize - totalRead;
                } else {
                    readLengthBlock = 0;
                }
            }

            // The length must match exactly. A short or padded block is never decrypted.
            if (totalRead != blockSize) {
                // Record the failed download and don't process this file.
                contentErrors.put(fileCid, new Exception("Incorrect number of bytes read from download stream."));
                anyBlockFailed = true;
            }
            plainStream.close();

            if (!anyBlockFailed) {
                block = ipfsDecrypter.decryptBlock(baseKeys, temp, key);
            }
        } catch (IOException e) {
            anyBlockFailed = true;
            onIOError(e);
        } catch (SodiumException e) {
            anyBlockFailed = true;
            onEncryptionError(e);
        }

        // Cancelling makes onNext refuse further downloads and lets finish and checkDownload end
        // processing.
        if (anyBlockFailed && signal != null) {
            signal.cancel();
        }

        return block;
    }

    /**
     * Starts downloading every block listed in the index. It waits for a free slot before each
     * one, so at most maxConcurrentBlocks are in flight at a time.
     */
    private void startMeteredBlockDownload() {
        int blockSize = DecentralizedStorage.calculateBlockSize(this.file.size);

        // Number of blocks that may be processed at the same time
        int maxConcurrentBlocks = (int) ipfsDecrypter.concurrentBlockCount(blockSize);

        Log.d(TAG, String.format("Initializing stack for maximum of %d concurrent blocks.", maxConcurrentBlocks));
        // The latch counts one per listed block and is counted down in checkDownload, so waiting
        // on it blocks until every block has reported.
        blockCompletedLatch = new CountDownLatch(this.file.dag.length);
        try {
            for (int i = 0; i < this.file.dag.length; i++) {
                String key = this.file.dag[i];

                // Waits up to 180 seconds for a slot. If none frees up, the remaining blocks are
                // never started.
                if (!ipfsDecrypter.canProcessNewBlock(this.concurrentBlocks, maxConcurrentBlocks, 180, TimeUnit.SECONDS)) {
                    break;
                }

                // The index is pushed before the download starts, so checkDownload always has an
                // entry to pop for this block.
                this.concurrentBlocks.push(i);
                onNext(key);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while waiting for space in download queue.", e);
            contentErrors.put(fileCid, e);
            anyBlockFailed = true;
        }
    }

    public void cacheBlock(String key, InputStream plainStream, long contentLength) {
        byte[] block = null;

        // decryptStream also closes the stream on every path.
        block = decryptStream(key, plainStream, contentLength);

        if (block == null) { // Null if reading or decrypting the block failed
            finish();
            return;
        }

        // First block to come out is always the file wrapper, starting the populating of the CID list
        // that will allow for the processing of all others.
        if (fileCid.equals(key)) {
            try {
                Map<String, Object> fileObj = MAPPER.readValue(block, Map.class);

                // A missing size is stored as -1.
                Integer contentSize = (Integer) fileObj.getOrDefault("size", null);
                long size = contentSize != null ? contentSize.intValue() : -1;
                // A missing "dag" entry makes toArray throw. That is caught below and reported as
                // a failure.
                ArrayList<String> dagList = (ArrayList<String>) fileObj.getOrDefault("dag", null);
                String[] dag = dagList.toArray(new String[dagList.size()]);
                this.file = new BlockHashFile(Multihash.fromBase58(fileCid), dag, size, null);

                // Unmapped data must be removed from the file object before re-encoding as it might
                // be the reason why the cid doesn't coincide.
                fileObj.remove("headers");
                byte[] encodedFileBytes = BlockHashEncrypter.toCbor(fileObj);
                Multihash cid = ipfsDecrypter.getCid(encodedFileBytes);

                // The CID recomputed from the re-encoded index must equal the requested CID before
                // any data block is fetched.
                if (!cid.toBase58().equals(fileCid)) {
                    throw new IOException("Decrypted CID of index file doesn't match file CID.");
                }
                startMeteredBlockDownload();
            } catch (Exception e) {
                anyBlockFailed = true;
                this.reporter.onFailure(e, completedDownloads);
            }
        } else { // Simple code to write all blocks in order to the output
            int blockPos = findBlockPosition(key);

            // The last block is padded to the block size; only the file's own bytes are written.
            if (blockPos == this.file.dag.length - 1 && this.file.size >= 0) {
                block = Arrays.copyOf(block, (int) (this.file.size - (long) blockPos * block.length));
            }
            if (blockPos > -1) {
                // A block that directly follows the last written one goes straight to the output.
                // Any other block waits in unwrittenBlocks.
                if (blockPos == lastIndexWrite + 1) {
                    try {
                        outFile.write(block);
                        outFile.flush();
                        lastIndexWrite++;
                    } catch (IOException e) {
                        onIOError(e);
                        anyBlockFailed = true;
                    }
                } else {
                    unwrittenBlocks.append(blockPos, block);
                }

                // Write any buffered blocks that now follow the last written one
                byte[] waitingBlocks = unwrittenBlocks.get(lastIndexWrite + 1, null);

                while (waitingBlocks != null && !anyBlockFailed) {
                    unwrittenBlocks.remove(lastIndexWrite + 1);

                    try {
                        outFile.write(waitingBlocks);
                        outFile.flush();
                        lastIndexWrite++;
                        waitingBlocks = unwrittenBlocks.get(lastIndexWrite + 1, null);
                    } catch (IOException e) {
                        anyBlockFailed = true;
                        onIOError(e);
                    }
                }
            } else {
                // A block not in the index is recorded as an error and never written.
                contentErrors.put(key, new Exception("Couldn't find CID in the index file."));
            }
        }

        finish();
    }


    /**
     * Position in the index of the given block that is neither written nor buffered. A CID listed
     * more than once maps to each of its positions in turn.
     */
    private int findBlockPosition(String key) {
        for (int i = lastIndexWrite + 1; i < this.file.dag.length; i++) {
            if (key.equals(this.file.dag[i]) && unwrittenBlocks.get(i) == null) {
                return i;
            }
        }
        return Arrays.asList(this.file.dag).indexOf(key);
    }

    private String getBlockUniqueKey(String cid, int key) {
        // Produces keys such as "<cid>/3".
        return String.format("%s/%d", cid, key);
    }

    @Override
    public void checkDownload(Downloader downloader, long contentLength) {
        StreamReader reader = downloader.getReader();

        ProgressResult args = new ProgressResult(downloader.getCid(), downloader.getBlockId(), contentLength, -1, file != null ? file.dag.length : -1);

        // Only the first failure per key is recorded and reported.
        if (!reader.isCompleted() &&
                !downloadErrors.containsKey(downloader.getKey()) &&
                !contentErrors.containsKey(downloader.getKey())) {

            if (reader.getError() != null) {
                downloadErrors.put(downloader.getKey(), reader.getError());
                args.setBlockError(reader.getError());
            } else {
                Exception e = new Exception("Incorrect number of bytes downloaded.");
                contentErrors.put(downloader.getKey(), e);
                args.setBlockError(e);
            }

            // Errors on the index file or on any block end processing
            anyBlockFailed = true;
            if (fileCid == null || downloader.getKey().contains(fileCid)) {
                reportAll();
            }  else {
                finish();
            }
        }

        // Successful and failed downloads alike are added here, so the progress count includes
        // failures.
        completedDownloads.add(downloader.getKey());

        args.setBlocksDone(completedDownloads.size());

        if (progressHandler != null && file != null) {
            progressHandler.onBlockProgress(args);
            progressHandler.onTotalProgress(args.getTotalPercentDone());
        }

        int blockIndex;

        // The pop happens under a lock on the stack, which is the same object passed to
        // canProcessNewBlock.
        synchronized (this.concurrentBlocks) {
            blockIndex = this.concurrentBlocks.size() > 0 ? this.concurrentBlocks.pop() : -1;
        }

        // The stack pops the most recently started block, which need not be the block that
        // finished. Only the count of entries matters, so a mismatch is just logged.
        if (blockIndex != downloader.getBlockId()) {
            Log.d(TAG, "Strange condition: block index from stack different than blockId from downloader.");
        }

        // The latch is null until the index block has been processed.
        if (blockCompletedLatch != null) {
            blockCompletedLatch.countDown();
        }
    }

    /**
     * Closes the output, then reports any errors and either cancellation or, if nothing failed,
     * success. The callback receives null when any block failed.
     */
    private void reportAll() {
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        try {
            this.outFile.close();

            if (this.downloadErrors.size() > 0) {
                this.reporter.onLoadErrors(downloadErrors);
            }

            if (this.contentErrors.size() > 0) {
                this.reporter.onContentErrors(contentErrors);
            }

            if (this.signal != null && this.signal.isCanceled()) {
                this.reporter.onCancelled(completedDownloads);
            } else if (!this.anyBlockFailed) {
                this.reporter.onSuccess(this.file, completedDownloads);
            }

            if (this.anyBlockFailed) {
                this.finishCallback.apply(null);
            } else {
                this.finishCallback.apply(this.file);
            }
        } catch (IOException e) {
            onIOError(e);
        }
    }

    /**
     * Processing ends when every listed block has been written and nothing is left buffered. For
     * example, a 4-block index is complete once lastIndexWrite reaches 3.
     */
    private void finish() { // If we know we already downloaded all keys, then a final stop
        if (this.file != null && this.lastIndexWrite == this.file.dag.length - 1 && this.unwrittenBlocks.size() == 0) {
            reportAll();
            return;
        } else {
            if (this.signal != null && this.signal.isCanceled()) {
                reportAll();
                return;
            }
        }

        if (anyBlockFailed) {
            reportAll();
        }
    }
}
