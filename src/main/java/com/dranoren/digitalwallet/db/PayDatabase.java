/*
 * Defines the app's Room database, with the transactions and visa tables at schema version 3, and
 * creates a single shared instance on demand. getInstance uses double-checked locking on the
 * class, and the volatile field makes a fully built instance visible to other threads. Opening an
 * existing version 2 file runs MIGRATION_2_3, which adds the visa table.
 */
package com.dranoren.digitalwallet.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {Transaction.class, VisaTransfer.class}, version = 3)
public abstract class PayDatabase extends RoomDatabase {

    public abstract PayDao payDao();

    // Volatile so the unsynchronized null check in getInstance sees a completely built database.
    private static volatile PayDatabase INSTANCE;

    private static final String DATABASE_NAME = "digitalwallet.db";

    // The second null check inside the lock stops two threads that both saw null from building two
    // databases. The application context is used so the singleton holds no Activity.
    public static PayDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PayDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            PayDatabase.class,
                            DATABASE_NAME)
                            .addMigrations(MIGRATION_2_3)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    // Public so migration tests can run it against a version 2 database.
    @VisibleForTesting
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Room checks the resulting table against the VisaTransfer entity after the migration,
            // so these columns and their nullability must match that entity.
            database.execSQL(
                        "CREATE TABLE `visa` ("
                            + "`accountingId` CHAR(50) NOT NULL, "
                            + "`memo` VARCHAR(255) NOT NULL, "
                            + "`publicId` VARCHAR(20) NOT NULL, "
                            +" `amount` FLOAT NOT NULL, "
                            + "`currency` CHAR(3) NOT NULL, "
                            + "`status` VARCHAR(15) NOT NULL, "
                            + "`did` VARCHAR(25) NOT NULL, "
                            + "`date` BIGINT NOT NULL, "
                            + "PRIMARY KEY(`accountingId`))"
            );
        }
    };

}
