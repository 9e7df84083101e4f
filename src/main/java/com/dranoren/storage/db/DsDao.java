/*
 * Room DAO over the queue, file, file name, link and app tables. Room generates its
 * implementation, and AsyncDao calls each method on a worker thread.
 */
package com.dranoren.storage.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Transaction;
import androidx.room.Update;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.dranoren.storage.provider.DecentralizedStoreOperation;

@Dao
public interface DsDao {
    @RawQuery
    int genericQuery(SupportSQLiteQuery query);

    @Query("SELECT * FROM DbQueue WHERE operation = :operation AND filepath IN (:filepaths)")
    DbQueue[] getQueueFiles(DecentralizedStoreOperation operation, String... filepaths);

    /**
     * Returns up to limit not-yet-started rows of one operation, oldest added first.
     */
    @Query("SELECT * FROM DbQueue WHERE operation = :operation AND started IS NULL ORDER BY added LIMIT :limit")
    DbQueue[] pendingFiles(DecentralizedStoreOperation operation, int limit);

    @Insert
    void addQueueFiles(DbQueue... files);

    @Update
    void updateQueueFiles(DbQueue... files);

    @Query("SELECT * FROM DsFile WHERE cid = :cid")
    DsFile getSingleFile(String cid);

    /**
     * REPLACE overwrites an existing row with the same cid instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addFiles(DsFile... files);

    /**
     * When several rows share package and name, only the most recently touched one is returned;
     * null when none match.
     */
    @Query("SELECT * FROM DsFileName WHERE packageName = :packageName AND filename = :filename ORDER BY touched DESC LIMIT 1")
    DsFileName getSingleFileName(String packageName, String filename);

    @Insert
    void addFileNames(DsFileName... fileNames);

    @Update
    void updateFileNames(DsFileName... fileNames);

    /**
     * REPLACE on the (cid, fileNameId) key keeps one row per link, so adding an existing link does
     * not fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addFileCrossRefFileNames(DsFileCrossRefDsFileName... crossRefs);

    @Query("SELECT * FROM DsFileCrossRefDsFileName")
    DsFileCrossRefDsFileName[] getCrossRefs();

    @Query("SELECT * FROM DsApp")
    DsApp[] getRegisteredApps();

    @Query("SELECT * FROM DsApp WHERE packageName = :packageName")
    DsApp getSingleApp(String packageName);

    /**
     * A plain insert uses Room's default ABORT strategy, so registering an existing package name
     * throws.
     */
    @Insert
    void registerApp(DsApp... apps);

    /**
     * Transaction makes the name rows, and their DsFile rows loaded by a separate relation query,
     * come from one consistent read.
     */
    @Transaction
    @Query("SELECT * FROM DsFileName WHERE packageName = :packageName AND filename = :filename ORDER BY touched DESC LIMIT :limit")
    DsFileNamesWithFiles[] searchFilesbyName(String packageName, String filename, int limit);
}
