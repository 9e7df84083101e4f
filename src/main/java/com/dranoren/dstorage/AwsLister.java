/*
 * Pages through a stored-object listing under one identity's prefix and hands the collected
 * summaries to a single callback. query sets the callback and prefix, then starts an IndexLister,
 * chosen by constructor as AWS or gateway, which receives this object and can read the prefix,
 * token, bucket and gateway through the getters. Each page reaching onResult is appended, and a
 * fresh lister continues from the new token until no token remains or the limit is met.
 */
package com.dranoren.dstorage;

import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dranoren.storage.SwtGateway;
import com.dranoren.storage.SwtIndexLister;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class AwsLister {
    private String did;
    String bucket;
    String continuationToken = null;
    String prefix;
    AWSCredentialsProvider credentials;
    private int keyLimit;
    private boolean isAWS;

    private Function<List<S3ObjectSummary>, Void> finalCallback = null;
    private List<S3ObjectSummary> objectList = new ArrayList<S3ObjectSummary>();
    private SwtGateway gateway;

    public AwsLister(String _did, String _bucket, int limit, AWSCredentialsProvider _credentials) {
        this.did = _did;
        this.bucket = _bucket;
        this.credentials = _credentials;
        this.keyLimit = limit;
        this.isAWS = true;
    }

    public AwsLister(String _did, String _bucket, int limit, SwtGateway _gateway) {
        this.did = _did;
        this.bucket = _bucket;
        this.gateway = _gateway;
        this.keyLimit = limit;
        this.isAWS = false;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDid() {
        return did;
    }

    public String getBucket() {
        return bucket;
    }

    public SwtGateway getGateway() {
        return gateway;
    }

    private IndexLister getLister() {
        if (this.isAWS) {
            return new AwsIndexLister(this);
        }
        return new SwtIndexLister(this);
    }

    /**
     * A whole page is added before the limit check, so the list can exceed keyLimit: with limit
     * 100 and pages of 60, the list holds 60 and continues, then 120 and stops. A limit of -1
     * never stops paging.
     */
    public void onResult(List<S3ObjectSummary> summaries, String nextToken) {
        objectList.addAll(summaries);
        // Another page is requested while the result gives a next continuation token and the
        // limit has not been reached. Otherwise the accumulated list is delivered.
        if (nextToken != null && (keyLimit == -1 || objectList.size() < keyLimit)) {
            continuationToken = nextToken;
            getLister().start();
        } else {
            if (finalCallback != null) {
                finalCallback.apply(objectList);
            }
        }
    }

    public void query(String encryptionContext, Function<List<S3ObjectSummary>, Void> onFinish) {
        finalCallback = onFinish;
        // Context "docs" for did "d1" gives prefix "d1/docs".
        prefix = String.format("%s/%s", this.did, encryptionContext);

        getLister().start();
    }

    public void onError(Throwable e) {
        // On failure the summaries collected so far are still delivered.
        Log.e("AWS-LIST", e.getMessage(), e);
        if (finalCallback != null) {
            finalCallback.apply(objectList);
        }
    }

    public static String humanReadableByteCountBin(long bytes) {
        // Math.abs(Long.MIN_VALUE) stays negative, so that value is mapped to Long.MAX_VALUE.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }

        // Each bound is the largest size whose one-decimal value stays below 1024.0: 1048524 bytes
        // prints "1023.9 KiB", one byte more would round to "1024.0".
        if (absB <= 1048524) {
            return String.format("%.1f KiB", bytes / 1024.0);
        }

        if (absB <= 1073689395) {
            return String.format("%.1f MiB", bytes / 1048576.0);

        }

        if (absB <= 1099457940684L) {
            return String.format("%.1f GiB", bytes / 1073741824.0);

        }

        if (absB <= 1125844931261235L) {
            return String.format("%.1f TiB", bytes / 1099511627776.0);

        }

        if (absB <= 1152865209611504844L) {
            // Shifting by 10 then dividing by 2^40 divides by 2^50 overall.
            return String.format("%.1f PiB", (bytes >> 10)  / 1099511627776.0);

        }

        return String.format("%.1f EiB", (bytes >> 20)  / 1099511627776.0);
    }
}
