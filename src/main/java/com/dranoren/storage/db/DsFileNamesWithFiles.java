/*
 * Room relation result: one DsFileName with its DsFile rows, reached through the junction table.
 */
package com.dranoren.storage.db;

import androidx.room.Embedded;
import androidx.room.Junction;
import androidx.room.Relation;

import java.util.List;

/**
 * A file name row joined with every file stored under it.
 */
public class DsFileNamesWithFiles {
    @Embedded public DsFileName fileName;
    @Relation(parentColumn = "fileNameId", entityColumn = "cid",
            associateBy = @Junction(value = DsFileCrossRefDsFileName.class, parentColumn = "fileNameId", entityColumn = "cid"))
    public List<DsFile> files;

    public DsFileNamesWithFiles() {}

    /**
     * The file created last; files without a creation date count as oldest.
     */
    public DsFile getMostRecentFile() {
        DsFile latest = null;
        // A later file wins only with a strictly later date, so a tie keeps the first. E.g. [A no
        // date, B at t1, C no date] picks A, then B, and skips C. An empty list returns null.
        for (DsFile file : files) {
            if (latest == null || (file.created != null
                    && (latest.created == null || file.created.after(latest.created)))) {
                latest = file;
            }
        }
        return latest;
    }
}
