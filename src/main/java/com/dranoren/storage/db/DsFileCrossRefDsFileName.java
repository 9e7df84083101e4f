/*
 * Room junction entity for the many-to-many link between DsFile and DsFileName.
 */
package com.dranoren.storage.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * Links a stored file (cid) to a file name (rowid, the DsFileName's fileNameId).
 */
@Entity(primaryKeys = {"cid", "fileNameId"})
public class DsFileCrossRefDsFileName {
    @NonNull
    public String cid = "";
    // The Java field rowid is stored in the column fileNameId, which is indexed for lookups by
    // name.
    @ColumnInfo(name = "fileNameId", index = true)
    public int rowid;
}
