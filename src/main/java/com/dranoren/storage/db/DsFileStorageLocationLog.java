package com.dranoren.storage.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Log of where stored files were written; no code writes its rows.
 */
@Entity
public class DsFileStorageLocationLog {
    @PrimaryKey(autoGenerate = true)
    public long id;
}
