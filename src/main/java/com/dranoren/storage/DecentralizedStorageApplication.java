package com.dranoren.storage;

import com.dranoren.dlt.KeyClientApplication;

/**
 * Application of an app that uses decentralized storage. The key client, app keys, registration
 * callbacks and error handling it needs come from KeyClientApplication; the storage service is
 * reached through a DecentralizedStoreClient.
 */
public class DecentralizedStorageApplication extends KeyClientApplication {
}
