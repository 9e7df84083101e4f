/*
 * Fetches one page of an S3 listing on the shared download executor and returns it to the
 * AwsLister. The lister supplies the bucket, prefix, continuation token and credentials, and it
 * receives either the page or the error.
 */
package com.dranoren.dstorage;

import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;

/**
 * Lists one page of S3 objects under the lister's prefix, from its continuation token.
 */
public class AwsIndexLister implements IndexLister {
    private final AwsLister lister;

    public AwsIndexLister(AwsLister lister) {
        this.lister = lister;
    }

    @Override
    public void start() {
        // Runs off the caller's thread, so start returns at once and the outcome arrives later
        // through onResult or onError.
        AwsDownloader.EXECUTOR.execute(() -> {
            ListObjectsV2Result result;
            try {
                ListObjectsV2Request request = new ListObjectsV2Request()
                        .withBucketName(lister.getBucket())
                        .withPrefix(lister.getPrefix())
                        .withContinuationToken(lister.getContinuationToken());
                result = AwsStaticCredentials.s3Client(lister.credentials).listObjectsV2(request);
            } catch (Exception e) {
                lister.onError(e);
                return;
            }
            lister.onResult(result.getObjectSummaries(), result.getNextContinuationToken());
        });
    }
}
