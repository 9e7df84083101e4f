/*
 * Carries the granted storage plan; getLimitations returns the held StorageConfig as is.
 */
package com.dranoren.storage;

/**
 * Reply of the ClearSHARE authorization: the storage plan granted to the DID.
 */
public class StorageAuth {
    private StorageConfig limitations;

    public StorageConfig getLimitations() {
        return limitations;
    }
}
