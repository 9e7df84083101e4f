/*
 * Holds the key client for the storage layer and makes the most recently constructed layer
 * reachable process-wide.
 */
package com.dranoren.storage;

import android.content.Context;

import com.dranoren.dlt.DerivedKeyClient;

/**
 * The storage layer of the process, built once the key client is bound. The last one built is
 * the one getInstance returns.
 */
public class DecentralizedLayer {
    private static DecentralizedLayer instance;

    private final DerivedKeyClient keyClient;

    public DecentralizedLayer(Context context, SwtGateway gateway, DerivedKeyClient keyClient) {
        this.keyClient = keyClient;
        // Overwritten by every construction, and getInstance returns null until the first one.
        instance = this;
    }

    public static DecentralizedLayer getInstance() {
        return instance;
    }

    public DerivedKeyClient getKeyClient() {
        return keyClient;
    }
}
