/*
 * Creates a Gateway for a key client, starts it on the app's files directory during construction,
 * and exposes it until shutdown stops it.
 */
package com.dranoren.storage;

import com.dranoren.dlt.DerivedKeyClient;

/**
 * Holds the started Gateway of a key client; Gateway's constructors are package-private.
 */
public class SwtGateway {
    private final Gateway gateway;

    public SwtGateway(DerivedKeyClient keyClient) throws Exception {
        // Any exception from start propagates, so the constructor never returns an instance whose
        // gateway failed to start.
        gateway = new Gateway(keyClient);
        gateway.start(keyClient.getAppContext().getFilesDir().getPath());
    }

    public Gateway getInstance() {
        return gateway;
    }

    public void shutdown() {
        gateway.stop();
    }
}
