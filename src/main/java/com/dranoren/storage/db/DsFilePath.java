/*
 * Room entity with one non-null primary-key column, path, which defaults to an empty string.
 */
package com.dranoren.storage.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A directory path of the stored files.
 */
@Entity
public class DsFilePath {
    @PrimaryKey
    @NonNull
    public String path = "";
}
