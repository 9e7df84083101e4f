/*
 * Holds the key client whose identity owns a root of stored files; the client is fixed at
 * construction.
 */
package com.dranoren.storage.provider;

import com.dranoren.dlt.DerivedKeyClient;

/**
 * Root of the stored files of one key client's identity.
 */
public class StorageClassRoot {
    private final DerivedKeyClient keyClient;

    public StorageClassRoot(DerivedKeyClient keyClient) {
        this.keyClient = keyClient;
    }
}
