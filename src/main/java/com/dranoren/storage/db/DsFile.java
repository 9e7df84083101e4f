/*
 * Room entity for a stored file, keyed by cid; the constructor demands the key, and the other
 * columns default to false, 0 or null.
 */
package com.dranoren.storage.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A stored file, keyed by the Base58 CID of its index block.
 */
@Entity
public class DsFile {
    @PrimaryKey
    @NonNull
    public String cid;
    public boolean isDirectory;
    public long size;
    public String mimeType;
    public Date created;

    public DsFile(@NonNull String cid) {
        this.cid = cid;
    }
}
