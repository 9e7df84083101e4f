/*
 * Decryption calls onBegin with the output and the completion callback, then onNext for each block
 * key; checkDownload follows each block download.
 */
package com.dranoren.dstorage;

import android.os.CancellationSignal;

import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Source of the encrypted blocks of a stored file, driven by BlockHashEncrypter.decryptFile.
 */
public interface BlockReader {
    KeyPair getBaseKeys();

    void onBegin(BlockHashEncrypter decrypter, OutputStream outFile, Function<BlockHashFile, Void> thenExecute,
                 IProgressHandler progressHandler, CancellationSignal signal);

    void onNext(String key);

    void onIOError(IOException e);

    void onEncryptionError(SodiumException e);

    /**
     * contentLength is -1 when the download failed, as AwsReader calls it.
     */
    void checkDownload(Downloader downloader, long contentLength);
}
