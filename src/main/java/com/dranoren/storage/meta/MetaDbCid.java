/*
 * Mutable holder pairing a backup CID with its timestamp; both fields are public and set by the
 * constructor.
 */
package com.dranoren.storage.meta;

/**
 * The CID of the latest metadata database backup and when it was made (epoch milliseconds).
 */
public class MetaDbCid {
    public String cid;
    public long timestamp;

    public MetaDbCid(String cid, long timestamp) {
        this.cid = cid;
        this.timestamp = timestamp;
    }
}
