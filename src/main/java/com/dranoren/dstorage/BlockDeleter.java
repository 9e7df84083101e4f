/*
 * Receives a deletion run: onStart begins it, then each block reports onDeleted or onError by its
 * CID and id.
 */
package com.dranoren.dstorage;

import android.os.CancellationSignal;

import java.util.function.Function;

public interface BlockDeleter {
    void onStart(BlockHashEncrypter decrypter, Function<String, Void> whenDone, IProgressHandler handler,
                 CancellationSignal signal);

    void onDeleted(String cid, int id);

    void onError(String cid, int id, Throwable error);
}
