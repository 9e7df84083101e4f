/*
 * Splits a file into fixed-size blocks, encrypts each one with a libsodium secret stream under a
 * key derived from the block's own SHA-256 multihash, and hands each cipher block to a
 * BlockWriter. When every block is done, it builds an encrypted CBOR index that lists the block
 * hashes in file order. encryptFile is synchronous: a stack of in-flight block entries, popped by
 * the writer's concurrency callback, limits how far reading runs ahead. A latch sized to the block
 * count holds back the index until every block has reported. decryptFile hands the work to a
 * BlockReader, and decryptBlock reverses a single block and checks its hash against the expected
 * CID.
 */
package com.dranoren.dstorage;

import android.os.CancellationSignal;
import android.util.Log;

import com.dranoren.dlt.DerivedKeyClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.interfaces.Hash;
import com.goterl.lazysodium.interfaces.SecretStream;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;

import io.ipfs.multihash.Multihash;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class BlockHashEncrypter {
    /**
     * Checked before each full block in encryptFile; once it is true, the loop reads no further
     * full blocks.
     */
    public boolean stopped = false;
    private final String TAG = "BlockHashEncrypter";

    /**
     * The secret-stream and hash fields below are this same libsodium object, seen through two
     * interfaces.
     */
    private final LazySodiumAndroid lazySodium = new LazySodiumAndroid(new SodiumAndroid());
    private final SecretStream.Native streamNative = lazySodium;
    private final Hash.Native hashNative = lazySodium;
    private DerivedKeyClient keyClient;
    /**
     * Memory budget in bytes; dividing it by the block size gives how many blocks may be in flight
     * at once.
     */
    private long maxMemory;
    /**
     * Local copies of the secret-stream message tags; TAG_FINAL is pushed on every block and
     * required again when a block is pulled.
     */
    byte TAG_PUSH = SecretStream.TAG_PUSH;
    byte TAG_REKEY = SecretStream.TAG_REKEY;
    byte TAG_MESSAGE = SecretStream.TAG_MESSAGE;
    byte TAG_FINAL = SecretStream.TAG_FINAL;

    public BlockHashEncrypter(DerivedKeyClient keyClient, long maxMemory) {
        this.maxMemory = maxMemory;
        this.keyClient = keyClient;

    }

    /**
     * Delegates with 256 × 1024² = 268,435,456 bytes, so 1 MiB blocks allow 256 blocks in flight.
     */
    public BlockHashEncrypter(DerivedKeyClient keyClient) {
        // using 256 MBs of max memory default
        this(keyClient, 256 * (long)Math.pow(1024, 2));
    }

    /**
     * Floors the budget by the block size, e.g. 268,435,456 / 4,000,000 gives 67; a block larger
     * than the budget gives 0.
     */
    long concurrentBlockCount(int blockSize) {
        return Math.floorDiv(maxMemory, (long)blockSize);
    }

    /**
     * Does no work itself: passes this encrypter, the target stream, the callbacks and the signal
     * to the reader's onBegin, which drives the decryption.
     */
    public void decryptFile(
            BlockReader fileContents,
            OutputStream targetFile,
            Function<BlockHashFile, Void> callback,
            IProgressHandler progressCallback,
            CancellationSignal signal) {
        fileContents.onBegin(
                this,
                targetFile,
                callback,
                progressCallback,
                signal);
    }

    /**
     * Polls the stack size against the limit until a slot is free or the wait runs out; it returns
     * true or throws, never false. With a limit of 0 no slot is ever free, so it always waits the
     * full time and then throws.
     */
    boolean canProcessNewBlock(Stack<Integer> concurrentBlocks, int maxConcurrentBlocks, long sleepTime, TimeUnit timeUnit) throws IOException {
        Log.d(TAG, "Checking process wait time for new concurrent blocks.");

        // Poll interval of 250 ms; with the default 180-second wait the stack is checked up to 720
        // times.
        long sleepInterval = TimeUnit.MILLISECONDS.toMillis(250);
        long elapsedTime = 0;
        boolean foundInsert = false;

        while (elapsedTime < timeUnit.toMillis(sleepTime) && !foundInsert) {
            if (concurrentBlocks.size() < maxConcurrentBlocks) {
                foundInsert = true;
            }
            if(!foundInsert) {
                try {
                    Log.d(TAG, "Waiting 250 milliseconds before checking queue space availability.");
                    Thread.sleep(sleepInterval);
                    elapsedTime = elapsedTime + sleepInterval;
                } catch (InterruptedException e) {
                    Log.d(TAG, "Thread interrupted while waiting for an open block.", e);
                }
            }
        }
        if (foundInsert) {
            Log.d(TAG, String.format("Space was available on the upload queue after %d milliseconds.", elapsedTime));
            return true;
        }
        // encryptFile catches this as an I/O failure, reports it to the writer and marks the run
        // failed.
        throw new IOException("No available space to process concurrent blocks.");
    }

    /**
     * Same as the full overload, with 180 seconds allowed per block to wait for a free slot.
     */
    public void encryptFile(FileInputStream fileContents,
                            BlockWriter writeTarget,
                            long fileSize,
                            int blockSize,
                            Function<BlockHashFile, Void> doneCallback,
                            IProgressHandler progressHandler,
                            CancellationSignal progressSignal,
                            Object weakRefObject
    ) throws IOException {
        encryptFile(
                fileContents,
                writeTarget,
                fileSize,
                blockSize,
                doneCallback,
                progressHandler,
                progressSignal,
                180, // default timeout of 3 minutes to process next queue; can be configured in
                // separate encrypt file method definition.
                TimeUnit.SECONDS,
                weakRefObject
        );
    }

    // TODO: consider adding a buffered input stream to the encrypted block?
    public void encryptFile(FileInputStream fileContents,
                            BlockWriter writeTarget,
                            long fileSize,
                            int blockSize,
                            Function<BlockHashFile, Void> doneCallback,
                            IProgressHandler progressHandler,
                            CancellationSignal progressSignal,
                            long maxProcessingTime,
                            TimeUnit timeUnitType,
                            Object weakRefObject
    ) throws IOException {
        // synchronous method for encryption of an entire file through chunking into the specified
        // block size; procedure:
        // 1. Read the file block by block, encrypt each block and hand it to the write target
        // 2. Collect the CID of each of those blocks in order
        // 3. Encode the list of CIDs to cbor and encrypt it as the index block
        Log.d(TAG, String.format("Initializing stack for maximum of %d concurrent blocks.", (int)concurrentBlockCount(blockSize)));
        // Holds one entry per block handed to the writer and not yet reported. Only its size gates
        // new reads. It is locked on itself because the writer's callback pops it, possibly from
        // another thread.
        Stack<Integer> blocksAvailableIndex = new Stack<>();
        int maximumConcurrentBlocks = (int)concurrentBlockCount(blockSize);
        // This ceiling division counts every block, including a trailing partial block, so the
        // latch reaches zero only once all blocks have reported.
        int totalChunkedBlocks = (int)Math.floorDiv(fileSize + blockSize - 1, (long)blockSize);
        // Counted down once per block reported by the writer, and once per expected block that
        // never reached the writer.
        CountDownLatch blocksRemainingLatch = new CountDownLatch(totalChunkedBlocks);

        // The writer learns the block count before its concurrency callback is set and before any
        // block is sent.
        writeTarget.onBegin(progressHandler, progressSignal, totalChunkedBlocks);

        // Runs once per completed block: it frees a slot by popping an entry (or -1 when the stack
        // is empty) and counts the latch down; the popped value is only logged.
        writeTarget.setConcurrencyCallback((cb) -> {
            Integer uploadedIndex;
            // when completed should attempt to fire queue...
            synchronized (blocksAvailableIndex) {
                if (blocksAvailableIndex.size() > 0) {
                    uploadedIndex = blocksAvailableIndex.pop();
                } else {
                    uploadedIndex = -1;
                }
            }
            blocksRemainingLatch.countDown();
            Log.d(TAG, String.format("Percentage complete for upload is %.2f with block %d", cb.getTotalPercentDone(), uploadedIndex));
            return null;
        });

        int blockIndex = 0;

        // One key pair for every data block and for the index block; per-block keys are derived
        // from it.
        KeyPair baseKeys = writeTarget.getBaseKeys();
        long totalBytesRead = 0;
        // A single buffer is reused for every block; encryptBlock hashes and encrypts it into new
        // arrays before the next read overwrites it.
        byte[] blockBuffer = new byte[blockSize];
        // Base58 CIDs of blocks handed to the writer, in file order; this becomes the index's dag
        // list, and its size shows how many blocks reached the writer.
        List<String> AllBlocks = new ArrayList<>();
        FileDescriptor fd = fileContents.getFD();
        boolean failed = false;

        try {
            // The strict comparison leaves the last block to the tail step. A 10-byte file with
            // 4-byte blocks reads two blocks here and leaves 2 bytes. An 8-byte file reads one
            // block and leaves 4.
            while (fd.valid() && blockSize < (fileSize - totalBytesRead)
                    && !stopped) {
                boolean availability = canProcessNewBlock(blocksAvailableIndex, maximumConcurrentBlocks, maxProcessingTime, timeUnitType);
                if (availability) {
                    synchronized (blocksAvailableIndex) {
                        Log.d(TAG, String.format("Pushing %d block index to concurrent stack.", blockIndex));
                        // The entry is pushed before the read, so it is in place by the time the
                        // writer can report this block.
                        blocksAvailableIndex.push(blockIndex);
                    }
                    long iterBytesRead = fileContents.read(blockBuffer, 0, (int)blockSize);
                    if (iterBytesRead == -1) {
                        break;
                    }
                    // A short read is topped up, so the block holds blockSize bytes of the file.
                    int more = 0;
                    while (iterBytesRead < blockSize && more != -1) {
                        more = fileContents.read(blockBuffer, (int)iterBytesRead, (int)(blockSize - iterBytesRead));
                        iterBytesRead += Math.max(more, 0);
                    }
                    totalBytesRead += iterBytesRead;
                    Log.d(TAG, String.format("Encrypting block of length %d for block index %d.", blockSize, blockIndex));
                    // Hashing happens before encryption, so the CID names the plaintext block, and
                    // it also fixes the key.
                    EncryptionBlock encryptedBlock = encryptBlock(baseKeys, blockBuffer);

                    // A block without a cid or cipher is neither listed nor sent, and is later
                    // counted down as never reaching the writer.
                    if (encryptedBlock.cid != null && encryptedBlock.cipher != null) {
                        AllBlocks.add(encryptedBlock.cid.toBase58());
                        writeTarget.onNext(encryptedBlock.cipher, encryptedBlock.cid, blockIndex);
                    }
                    blockIndex++;
                    Log.d(TAG, "Starting block processing for block " + (blockIndex));

                }
            }
            // The remaining bytes go into a zeroed buffer, and the whole buffer is hashed and
            // encrypted. The final block's CID therefore covers the zero padding, while
            // totalBytesRead counts only bytes from the file.
            if (fd.valid() && fileContents.available() > 0) {
                Log.d(TAG, "Clearing up last few bytes of the file into final block");
                Arrays.fill(blockBuffer, (byte)0);
                int readBytes = fileContents.read(blockBuffer, 0, fileContents.available());
                if (readBytes > blockSize) {
                    throw new IOException("Final block is larger than block size; this is supposed to be impossible!");
                }
                totalBytesRead += readBytes;
                EncryptionBlock encryptedBlock = encryptBlock(baseKeys, blockBuffer);
                if (encryptedBlock.cid != null && encryptedBlock.cipher != null) {
                    AllBlocks.add(encryptedBlock.cid.toBase58());
                    // Uses blockIndex as the loop left it, one past the last full block; no stack
                    // entry was pushed for this block.
                    writeTarget.onNext(encryptedBlock.cipher, encryptedBlock.cid, blockIndex);
                }
            }
            boolean validated = fd.valid();
            if (!validated) {
                Log.w(TAG, "File descriptor is not valid; cannot continue.");
                failed = true;
            }
        } catch (IOException e) {
            // Read failures, including the wait timeout from canProcessNewBlock, reach the writer
            // here, and the stream is still closed below.
            writeTarget.onIOError(e);
            failed = true;
        } catch (SodiumException e) {
            writeTarget.onEncryptionError(e);
            failed = true;
        }
        finally {
            Log.d(TAG, "Finishing file scan and closing stream.");
            // The caller's stream is closed on every path, success or failure.
            fileContents.close();
        }

        // Blocks that were never handed to the writer will not report, so they are counted here.
        for (int i = AllBlocks.size(); i < totalChunkedBlocks; i++) {
            // With 3 blocks expected and only 1 handed off before an error, this counts down
            // twice, so the wait below depends only on that one block's report.
            blocksRemainingLatch.countDown();
        }
        boolean succeeded = false;
        try {
            Log.d(TAG, "Waiting for all blocks to finish processing.");
            // This blocks until every block handed to the writer has reported completion, with no timeout.
            blocksRemainingLatch.await();
            // Success needs both no earlier failure and an uninterrupted wait.
            succeeded = !failed;
        } catch (InterruptedException e) {
            Log.e(TAG, "Thread interrupted while waiting for all blocks to finish being processed.", e);
        }
        BlockHashFile resultFile = null;

        if (succeeded) {
            Log.d(TAG, "Continuing to write index file to decentralized storage.");

            String[] resultIds =
                    AllBlocks.toArray(new String[AllBlocks.size()]);
            // The index holds the real file size and the ordered base58 block CIDs, so a reader
            // can trim the zero padding from the last block.
            Map<String, Object> stats = new HashMap<>();
            stats.put("size", totalBytesRead);
            stats.put("dag", resultIds);
            // A serialization failure here leaves encryptFile as an IOException, and onCompleted
            // is not called.
            byte[] metaData = toCbor(stats);

            // encrypt the metadata into the index block for the file
            try {
                // The index is encrypted like any data block, so its CID is the hash of the CBOR
                // plaintext.
                EncryptionBlock indexFile = encryptBlock(baseKeys, metaData);
                resultFile = new BlockHashFile(indexFile.cid, resultIds, totalBytesRead, indexFile.cipher);

            } catch (SodiumException e) {
                // After this error resultFile stays null, and onCompleted below still runs, with
                // null.
                writeTarget.onEncryptionError(e);
            }
            writeTarget.onCompleted(resultFile, doneCallback);
        } else {
            Log.d(TAG, "Firing callback with null result for failed upload.");
            // Failed or interrupted runs still complete the writer, with a null file.
            writeTarget.onCompleted(resultFile, doneCallback);
        }
    }

    /**
     * Builds a new Jackson mapper over a CBOR factory on each call; String keys become CBOR text
     * keys, and a String array becomes a CBOR array.
     */
    public static byte[] toCbor(Map<String, Object> object) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper(new CBORFactory());

        return mapper.writeValueAsBytes(object);
    }

    /**
     * Hashes the whole array into 32 bytes and wraps them as a sha2-256 multihash; a false result
     * from libsodium becomes a SodiumException.
     */
    Multihash getCid(byte[] encoded) throws SodiumException {
        byte[] outputBytes = new byte[Hash.SHA256_BYTES];

        boolean success = hashNative.cryptoHashSha256(outputBytes, encoded, encoded.length);
        if (!success) {
            throw new SodiumException("Unsuccessful sha-256 hash.");
        }
        return new Multihash(Multihash.Type.sha2_256, outputBytes);
    }

    // the stream header is stored in the last 24 bytes of the encrypted block
    public byte[] decryptBlock(KeyPair baseKeys, byte[] encryptedBlock, String cid) throws IOException, SodiumException {

        // Reverses encryptBlock's layout of cipher followed by header. A 1,024-byte block is 1,065
        // bytes: cipher in 0–1040 (data plus the 17-byte ABYTES) and header in 1041–1064.
        int headerLength = SecretStream.HEADERBYTES;
        byte[] header = Arrays.copyOfRange(encryptedBlock, encryptedBlock.length - headerLength, encryptedBlock.length);
        // TODO: streamed decryption for blocks in the encrypted stream data
        SecretStream.State decryptionState = getBlockDecrypterState(baseKeys, cid, header);

        // Everything before the header is the single stream message, tag included.
        byte[] contentBlocks = Arrays.copyOfRange(encryptedBlock, 0, encryptedBlock.length - header.length);
        byte[] result = pullDecryptStream(decryptionState, contentBlocks);

        // validate that the block result CID matches the expected one to ensure
        // was actually the stored file
        String expectedCid = getCid(result).toString();
        // The cid both selects the key and must equal the hash of the output, so it has to be in
        // the form Multihash.toString produces; a mismatch raises IOException.
        if (!expectedCid.equals(cid)) {
            throw new IOException("IPFS hash of decrypted block does not match input cid.");
        }
        return result;
    }

    /**
     * Initializing the push stream fills header. The block is then encrypted as one final message,
     * and the header is copied into the trailing bytes that pushEncryptStream left free.
     */
    private EncryptionBlock encryptBlock(KeyPair baseKeys, byte[] blockBuffer, Multihash cid) throws SodiumException {

        // header filled in by the stream initialization
        byte[] header = new byte[SecretStream.HEADERBYTES];
        SecretStream.State ss = getBlockEncrypterState(baseKeys, cid.toString(), header);
        byte[] encryptedBlock = pushEncryptStream(ss, blockBuffer, TAG_FINAL);
        System.arraycopy(header, 0, encryptedBlock, encryptedBlock.length - header.length, header.length);

        return new EncryptionBlock(encryptedBlock, cid);
    }

    /**
     * Because the key depends on the plaintext's hash, the same block under the same base keys
     * always gives the same CID.
     */
    public EncryptionBlock encryptBlock(KeyPair baseKeys, byte[] blockBuffer) throws SodiumException {
        // hash the plain block first
        Multihash cid = getCid(blockBuffer);
        // convert to encrypted block; should return both the cid and the encrypted block
        return encryptBlock(baseKeys, blockBuffer, cid);
    }

    /**
     * Derives the block key from baseKeys with 0 and the first 8 characters of the cid string,
     * matching getBlockEncrypterState, so a cid string shorter than 8 characters throws.
     */
    private SecretStream.State getBlockDecrypterState(KeyPair baseKeys, String cid, byte[] headerBytes) throws SodiumException {
        String cidContext = cid.substring(0, 8);

        Key deriveKey = keyClient.deriveKey(baseKeys, 0, cidContext);

        SecretStream.State.ByReference ss = new SecretStream.State.ByReference();

        boolean success = streamNative.cryptoSecretStreamInitPull(ss, headerBytes, deriveKey.getAsBytes());

        if (!success) {
            throw new SodiumException("Unable to initialize stream decryption for block.");
        }
        return ss;
    }

    /**
     * Expects message plus ABYTES, so the output is ABYTES shorter. Returns null unless the
     * message carries TAG_FINAL, which encryptBlock always pushes.
     */
    private byte[] pullDecryptStream(SecretStream.State ss, byte[] blockData) throws SodiumException {
        int messageBytesLength = blockData.length - SecretStream.ABYTES;
        byte[] resultMessage = new byte[messageBytesLength];

        // since the file will be an individual block, can use the TAG_FINAL option to assume that this
        // is an already known final block, so we don't need to keep the authenticated tag state
        // around to validate each chunked block below
        byte[] tag = new byte[1];
        boolean success = streamNative.cryptoSecretStreamPull(ss, resultMessage, tag, blockData, blockData.length);
        if (!success) {
            throw new SodiumException("Error pulling byte block from cipher stream.");
        }
        // assume result is valid if the tag is final; otherwise, shouldn't
        // return result
        if (tag[0] == TAG_FINAL) {
            return resultMessage;
        } else {
            return null;
        }
    }

    /**
     * Same key derivation as the decrypter; the init call writes a fresh stream header into
     * headerBytes, which the caller must store with the cipher.
     */
    private SecretStream.State getBlockEncrypterState(KeyPair baseKeys, String cid, byte[] headerBytes) throws SodiumException {
        String cidContext = cid.substring(0, 8);

        Key deriveKey = keyClient.deriveKey(baseKeys, 0, cidContext);

        SecretStream.State.ByReference ss = new SecretStream.State.ByReference();

        boolean success = streamNative.cryptoSecretStreamInitPush(ss, headerBytes, deriveKey.getAsBytes());

        if (!success) {
            throw new SodiumException("Unable to initialize stream encryption for block.");
        }
        return ss;
    }

    /**
     * The result is sized for cipher plus header: the push fills the first length + ABYTES bytes,
     * and the last HEADERBYTES stay zero for the caller to fill.
     */
    private byte[] pushEncryptStream(SecretStream.State ss, byte[] blockData, byte finalTag) throws SodiumException {
        // leaves room after the cipher for the stream header
        int messageBytesLength = blockData.length + SecretStream.ABYTES + SecretStream.HEADERBYTES;
        byte[] resultCipher = new byte[messageBytesLength];

        boolean success = streamNative.cryptoSecretStreamPush(ss, resultCipher,
                blockData, blockData.length, finalTag);
        if (!success) {
            throw new SodiumException("Error pushing byte block to cipher stream.");
        }
        return resultCipher;
    }
}
