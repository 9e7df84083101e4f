/*
 * A handler gets onBlockStarted and onBlockProgress for each block, onTotalProgress as a
 * percentage, and onProcessCompleted with the finished file descriptor.
 */
package com.dranoren.dstorage;

import java.util.function.Function;

/**
 * Receives the block progress of a file being stored or read.
 */
public interface IProgressHandler {
    void onBlockStarted(ProgressResult result);

    void onBlockProgress(ProgressResult result);

    void onTotalProgress(float percentDone);

    void onProcessCompleted(BlockHashFile file);

    void addProgressCallback(Function<ProgressResult, Void> callback);
}
