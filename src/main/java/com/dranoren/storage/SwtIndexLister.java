/*
 * Asks the gateway for one page of objects under the AwsLister's bucket, prefix and continuation
 * token. It converts each returned ObjectInfo into an S3ObjectSummary and hands the page, plus the
 * next token, back to that same AwsLister. The lister holds all paging state; this class keeps
 * none between calls.
 */
package com.dranoren.storage;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dranoren.dstorage.AwsLister;
import com.dranoren.dstorage.IndexLister;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tech.jalsafen.grpc_storage.ListResponse;
import tech.jalsafen.grpc_storage.ObjectInfo;

/**
 * Lists one page of stored objects through the gateway, as the S3 summaries AwsLister collects.
 */
public class SwtIndexLister implements IndexLister {
    private final AwsLister lister;

    public SwtIndexLister(AwsLister lister) {
        this.lister = lister;
    }

    @Override
    public void start() {
        lister.getGateway().getInstance().listObjects(lister.getBucket(), lister.getPrefix(),
                lister.getContinuationToken(), new StreamObserver<ListResponse>() {
                    @Override
                    public void onNext(ListResponse value) {
                        List<S3ObjectSummary> summaries = new ArrayList<>();
                        for (ObjectInfo info : value.getObjectsList()) {
                            S3ObjectSummary summary = new S3ObjectSummary();
                            summary.setBucketName(info.getId().getBucket());
                            summary.setKey(info.getId().getKey());
                            summary.setSize(info.getSize());
                            summary.setETag(info.getEtag());
                            // Only the seconds of the timestamp are used, scaled to milliseconds;
                            // e.g. 1700 s becomes 1700000 ms, and any nanoseconds are dropped.
                            summary.setLastModified(new Date(info.getLastModified().getSeconds() * 1000));
                            summaries.add(summary);
                        }
                        String next = value.getNextMarker();
                        // An empty next marker is passed on as null, e.g. "" becomes null, while
                        // "tok2" is passed as is.
                        lister.onResult(summaries, next.isEmpty() ? null : next);
                    }

                    @Override
                    public void onError(Throwable t) {
                        lister.onError(t);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
