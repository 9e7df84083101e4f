/*
 * Room entity for a registered app, keyed by package name.
 */
package com.dranoren.storage.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * An app registered with the storage service.
 */
@Entity
public class DsApp {
    @PrimaryKey
    @NonNull
    public String packageName = "";
    public String did;
    public String displayName;
    public boolean enabled;
    public Date added;

    public DsApp() {
    }
}
