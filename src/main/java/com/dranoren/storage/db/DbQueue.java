/*
 * Room entity for one queued operation row; Room assigns id on insert.
 */
package com.dranoren.storage.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dranoren.storage.provider.DecentralizedStoreOperation;

import java.util.Date;

/**
 * A queued storage operation. filepath is a file path or a content Uri; cid is the stored file's
 * CID, or the display name of a file to store.
 */
@Entity
public class DbQueue {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String filepath;
    public String cid;
    public DecentralizedStoreOperation operation;
    public Date added;
    /**
     * Null while pending: pendingFiles only selects rows whose started is null.
     */
    public Date started;
    public Date finished;
    public Date cancelled;
    public String errorMsg;
    /**
     * DbStorageReporter sets this to 100 on success.
     */
    public float progress;

    public DbQueue() {
    }
}
