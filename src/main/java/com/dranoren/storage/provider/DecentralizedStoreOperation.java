/*
 * The three kinds of queued storage operation: store, fetch and delete.
 */
package com.dranoren.storage.provider;

public enum DecentralizedStoreOperation {
    PUT,
    GET,
    DEL
}
