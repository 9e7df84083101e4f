package com.dranoren.storage.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * Where a stored file was written, and when.
 */
@Entity
public class DsFileStorageLocationLog {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String cid;
    public String location;
    public Date logged;
}
