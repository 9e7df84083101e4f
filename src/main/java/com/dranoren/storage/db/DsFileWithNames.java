/*
 * Room result that joins one DsFile with every DsFileName whose fid equals its id, and reports the
 * name and touched time of the most recently touched entry.
 */
package com.dranoren.storage.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.Date;
import java.util.List;

public class DsFileWithNames {
    @Embedded public DsFile file;
    @Relation(parentColumn = "id", entityColumn = "fid")
    public List<DsFileName> fileNames;

    public DsFileWithNames(){}

    /**
     * Linear scan in which ties keep the earlier entry; an empty list yields 0, so the getters
     * then throw IndexOutOfBoundsException.
     */
    private int getLatestId() {
        int latestIndex = 0;
        long dateMs = 0;

        int i = 0;
        for (DsFileName fa: this.fileNames) {
            if (fa.touched.getTime() > dateMs) {
                dateMs = fa.touched.getTime();
                latestIndex = i;
            }
            i++;
        }
        return latestIndex;
    }

    public Date getLatestTouched() {
        return fileNames.get(getLatestId()).touched;
    }

    public String getLatestName() {
        return fileNames.get(getLatestId()).filename;
    }
}
