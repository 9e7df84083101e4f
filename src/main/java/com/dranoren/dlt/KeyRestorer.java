/*
 * A restore ends in one of three callbacks; the generic success also hands over the id and the
 * seed, held in a SecureCharBuffer.
 */
package com.dranoren.dlt;

import io.github.novacrypto.SecureCharBuffer;

/**
 * Receives the result of restoring the master key or a generic seed from storage.
 */
public interface KeyRestorer {

    void onRestoreError(Exception e);

    void onRestoreSuccess(CryptoKey keys);

    void onGenericRestoreSuccess(DidKeys keys, String id, SecureCharBuffer seed);
}
