/*
 * A Downloader calls onStream or onError; isCompleted and getError then tell whether the block
 * arrived whole.
 */
package com.dranoren.dstorage;

import java.io.InputStream;

/**
 * Receives the content of one downloaded block.
 */
public interface StreamReader {
    void onStream(Downloader downloader, InputStream content, long contentLength);

    void onError(Downloader downloader, Throwable error);

    boolean isCompleted();

    Throwable getError();
}
