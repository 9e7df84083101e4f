/*
 * Buffers one downloaded block in memory, records whether it arrived whole or failed, and reports
 * both to the owning AwsBlockReader under that owner's lock. isCompleted and getError expose that
 * outcome afterwards.
 */
package com.dranoren.dstorage;

import com.amazonaws.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one downloaded block in full and hands it to its AwsBlockReader. Deliveries to the same
 * AwsBlockReader are serialized, as it writes the blocks to one output.
 */
public class AwsReader implements StreamReader {
    private final String cid;
    private final AwsBlockReader owner;
    private boolean completed = false;
    private Throwable error = null;

    public AwsReader(String cid, AwsBlockReader owner) {
        this.cid = cid;
        this.owner = owner;
    }

    @Override
    public void onStream(Downloader downloader, InputStream content, long contentLength) {
        byte[] block = null;
        try {
            block = IOUtils.toByteArray(content);
            content.close();
            // Complete only when the byte count matches the announced length; a short body is
            // still cached below but leaves completed false.
            completed = block.length == contentLength;
        } catch (IOException e) {
            error = e;
        }
        synchronized (owner) {
            if (block != null) {
                owner.cacheBlock(cid, new ByteArrayInputStream(block), contentLength);
            }
            // Reached on success and on a read failure alike, so the owner hears back once per
            // delivery.
            owner.checkDownload(downloader, contentLength);
        }
    }

    @Override
    public void onError(Downloader downloader, Throwable error) {
        this.error = error;
        synchronized (owner) {
            owner.checkDownload(downloader, -1);
        }
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public Throwable getError() {
        return error;
    }
}
