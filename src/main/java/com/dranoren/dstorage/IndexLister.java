package com.dranoren.dstorage;

/**
 * Lists one page of stored objects for an AwsLister.
 */
public interface IndexLister {
    void start();
}
