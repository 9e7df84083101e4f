/*
 * Room entity for a file name row; fileNameId is assigned on insert and is the value that link
 * rows point to.
 */
package com.dranoren.storage.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A file name of a package; the files stored under it are linked by DsFileCrossRefDsFileName.
 */
@Entity
public class DsFileName {
    @PrimaryKey(autoGenerate = true)
    public int fileNameId;
    public String filename;
    public String packageName;
    public String source;
    public Date touched;

    public DsFileName() {
    }
}
