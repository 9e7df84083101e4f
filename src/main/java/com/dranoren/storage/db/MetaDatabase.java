/*
 * Room database for file metadata, names, paths, storage-location logs, cross references, a queue
 * and apps, with Date columns converted by DateConverters. getInstance builds one process-wide
 * instance lazily, using a volatile field and double-checked locking so that concurrent first
 * calls share it.
 */
package com.dranoren.storage.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {DsFile.class, DsFileName.class, DsFilePath.class, DsFileStorageLocationLog.class,
        DsFileCrossRefDsFileName.class, DbQueue.class, DsApp.class}, version = 2)
@TypeConverters(DateConverters.class)
public abstract class MetaDatabase extends RoomDatabase {
    public abstract DsDao dao();

    private static final String DATABASE_NAME = "clearshare.db";
    private static volatile MetaDatabase INSTANCE;

    public static MetaDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (MetaDatabase.class) {
                if (INSTANCE == null) {
                    // Using the application context avoids holding an Activity; upgrading from
                    // version 1 drops and recreates the tables instead of migrating them.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                                    MetaDatabase.class, DATABASE_NAME).fallbackToDestructiveMigrationFrom(1)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    public static String getDbName() { return "ClearSHAREMetaDb"; }
}
