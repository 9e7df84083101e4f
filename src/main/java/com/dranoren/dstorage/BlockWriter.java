/*
 * Encryption calls onBegin with the block count, onNext for each encrypted block with its CID and
 * index, an error hook on failure, and onCompleted last.
 */
package com.dranoren.dstorage;

import android.os.CancellationSignal;

import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;

import io.ipfs.multihash.Multihash;

import java.io.IOException;
import java.util.function.Function;

/**
 * Target of the encrypted blocks of a file, driven by BlockHashEncrypter.encryptFile.
 */
public interface BlockWriter {
    /**
     * totalBlocks lets progress be reported as a fraction of the whole file.
     */
    void onBegin(IProgressHandler progressHandler, CancellationSignal signal, int totalBlocks);

    /**
     * The callback is called once for each block whose write has finished.
     */
    void setConcurrencyCallback(Function<ProgressResult, Void> callback);

    KeyPair getBaseKeys();

    /**
     * cipher is the encrypted block, and blockIndex is its position among the file's blocks.
     */
    void onNext(byte[] cipher, Multihash cid, int blockIndex);

    void onIOError(IOException e);

    void onEncryptionError(SodiumException e);

    /**
     * Called with the file descriptor, or null when encryption failed.
     */
    void onCompleted(BlockHashFile file, Function<BlockHashFile, Void> doneCallback);
}
