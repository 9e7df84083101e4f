/*
 * Fetches one stored object by its DID-prefixed key on a background thread and passes either its
 * content stream or the error to the StreamReader.
 */
package com.dranoren.dstorage;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.S3Object;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the S3 object "<did>/<key>" on a worker thread and hands it to the reader.
 */
public class AwsDownloader implements Downloader {
    /**
     * Shared with AwsBlockWriter; a cached pool makes new threads as needed and reuses idle ones.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String did;
    private final String key;
    private final String bucket;
    private final AWSCredentialsProvider creds;
    private final StreamReader reader;
    private final int blockIndex;

    public AwsDownloader(String did, String key, String bucket, AWSCredentialsProvider creds, StreamReader reader, int blockIndex) {
        this.did = did;
        this.key = key;
        this.bucket = bucket;
        this.creds = creds;
        this.reader = reader;
        this.blockIndex = blockIndex;
    }

    @Override
    public void start() {
        // start() returns at once; the reader is called later on a pool thread.
        EXECUTOR.execute(() -> {
            S3Object object;
            try {
                object = AwsStaticCredentials.s3Client(creds).getObject(bucket, getKey());
            } catch (Exception e) {
                reader.onError(this, e);
                // Returning here means a failed download never also reaches onStream.
                return;
            }
            // The length comes from the object's metadata and is passed with its open content
            // stream.
            reader.onStream(this, object.getObjectContent(), object.getObjectMetadata().getContentLength());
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

    @Override
    public String getKey() {
        // getCid gives the bare key and getKey adds the DID: did "D" and key "C" give "D/C".
        return String.format("%s/%s", did, key);
    }
}
