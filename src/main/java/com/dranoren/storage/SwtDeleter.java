/*
 * Issues one delete call through the gateway's Gateway for the object keyed "<did>/<cid>" in the
 * given bucket. It reports the outcome to the owning BlockDeleter and passes back the cid and id
 * it was built with, so the owner can tell which request finished.
 */
package com.dranoren.storage;

import com.dranoren.dstorage.BlockDeleter;
import com.dranoren.dstorage.Deleter;
import com.google.protobuf.Empty;

import io.grpc.stub.StreamObserver;

/**
 * Deletes the stored block "<did>/<cid>" through the gateway and reports to its owner.
 */
public class SwtDeleter implements Deleter {
    private final SwtGateway gateway;
    private final String did;
    private final String cid;
    private final String bucket;
    private final BlockDeleter owner;
    private final int id;

    public SwtDeleter(SwtGateway gateway, String did, String cid, String bucket, BlockDeleter owner, int id) {
        this.gateway = gateway;
        this.did = did;
        this.cid = cid;
        this.bucket = bucket;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void start() {
        // The key joins did and cid with a slash, e.g. did "d1" and cid "c9" give "d1/c9".
        gateway.getInstance().delete(bucket, String.format("%s/%s", did, cid), new StreamObserver<Empty>() {
            // The reply carries no data; completion alone signals success, through onCompleted.
            @Override
            public void onNext(Empty value) {
            }

            @Override
            public void onError(Throwable t) {
                owner.onError(cid, id, t);
            }

            @Override
            public void onCompleted() {
                owner.onDeleted(cid, id);
            }
        });
    }
}
