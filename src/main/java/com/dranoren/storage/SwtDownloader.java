/*
 * Fetches one block through the gateway's Gateway and turns each reply message into a byte stream
 * for the StreamReader. Each stream is tagged with this downloader, so the reader can ask for the
 * block's cid and index. getCid returns the bare key, while getKey returns the "<did>/<key>" path
 * used for the request.
 */
package com.dranoren.storage;

import com.dranoren.dstorage.Downloader;
import com.dranoren.dstorage.StreamReader;

import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;

/**
 * Downloads the stored block "<did>/<key>" through the gateway and hands it to the reader.
 */
public class SwtDownloader implements Downloader {
    private final SwtGateway gateway;
    private final String did;
    private final String key;
    private final String bucket;
    private final StreamReader reader;
    private final int blockIndex;

    public SwtDownloader(SwtGateway gateway, String did, String key, String bucket, StreamReader reader, int blockIndex) {
        this.gateway = gateway;
        this.did = did;
        this.key = key;
        this.bucket = bucket;
        this.reader = reader;
        this.blockIndex = blockIndex;
    }

    @Override
    public void start() {
        gateway.getInstance().download(bucket, getKey(), new StreamObserver<tech.jalsafen.grpc_storage.Object>() {
            @Override
            public void onNext(tech.jalsafen.grpc_storage.Object value) {
                // Each message is copied into its own array and handed over whole, with its
                // length, so a reply split over several messages reaches the reader as several
                // onStream calls.
                byte[] body = value.getBody().toByteArray();
                reader.onStream(SwtDownloader.this, new ByteArrayInputStream(body), body.length);
            }

            @Override
            public void onError(Throwable t) {
                reader.onError(SwtDownloader.this, t);
            }

            // Nothing happens on completion; the reader has already had the data through onStream.
            @Override
            public void onCompleted() {
            }
        });
    }

    @Override
    public StreamReader getReader() {
        return reader;
    }

    @Override
    public String getCid() {
        return key;
    }

    @Override
    public int getBlockId() {
        return blockIndex;
    }

    /**
     * Example: did "d1" and key "c9" give "d1/c9"; start uses this as the object key.
     */
    @Override
    public String getKey() {
        return String.format("%s/%s", did, key);
    }
}
