/*
 * Implemented once per stored block; start launches that block's deletion.
 */
package com.dranoren.dstorage;

/**
 * Deletes one stored block and reports to its BlockDeleter.
 */
public interface Deleter {
    void start();
}
