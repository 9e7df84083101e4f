/*
 * The getters expose the block's CID, id and key, and the reader that receives its bytes.
 */
package com.dranoren.dstorage;

/**
 * Downloads one stored block, "<did>/<cid>", and hands it to its StreamReader.
 */
public interface Downloader {
    void start();

    StreamReader getReader();

    String getCid();

    int getBlockId();

    String getKey();
}
