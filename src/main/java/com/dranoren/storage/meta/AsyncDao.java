/*
 * Wraps every DsDao method in a static call that runs the query as a task on a shared cached
 * thread pool and hands the result to an optional callback. run does the work and logs query
 * exceptions instead of throwing them. write adapts void updates to a Boolean result, and each
 * public method only chooses the DAO call. Tasks run concurrently, so callbacks may arrive in any
 * order, and nothing orders a write before a later read unless the caller chains them through
 * callbacks.
 */
package com.dranoren.storage.meta;

import android.content.Context;
import android.util.Log;

import com.dranoren.storage.db.DbQueue;
import com.dranoren.storage.db.DsApp;
import com.dranoren.storage.db.DsDao;
import com.dranoren.storage.db.DsFile;
import com.dranoren.storage.db.DsFileCrossRefDsFileName;
import com.dranoren.storage.db.DsFileName;
import com.dranoren.storage.db.DsFileNamesWithFiles;
import com.dranoren.storage.db.MetaDatabase;
import com.dranoren.storage.provider.DecentralizedStoreOperation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Runs the MetaDatabase queries off the calling thread. Each callback runs on a worker thread with
 * the result, or with null (false for writes) when the query failed.
 */
public class AsyncDao {
    private static final String TAG = "AsyncDao";
    /**
     * A cached pool reuses idle threads and creates new ones as needed, so this class puts no cap
     * on the number of concurrent queries.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * One DAO call whose return value is handed to the callback.
     */
    private interface Query<T> {
        T run(DsDao dao);
    }

    /**
     * The task fetches the database from MetaDatabase.getInstance on each run. Exceptions from the
     * query are logged and the callback still runs with null; exceptions thrown by the callback
     * itself are not caught here.
     */
    private static <T> void run(Context context, Query<T> query, Function<T, Void> callback) {
        // The task captures only the application context, not the context that was passed in.
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            T result = null;
            try {
                result = query.run(MetaDatabase.getInstance(appContext).dao());
            } catch (Exception e) {
                Log.e(TAG, "Error running metadata database query.", e);
            }
            // A null callback makes the call fire and forget.
            if (callback != null) {
                callback.apply(result);
            }
        });
    }

    /**
     * Turns a void update into true, so a failed update, whose result run leaves null, reaches the
     * callback as false. E.g. an insert that throws gives false; one that completes gives true.
     */
    private static void write(Context context, Function<DsDao, Void> update, Function<Boolean, Void> callback) {
        run(context, dao -> {
            update.apply(dao);
            return true;
        }, callback == null ? null : (Boolean result) -> callback.apply(result != null));
    }

    public static void getQueueFiles(Context context, DecentralizedStoreOperation operation, Function<DbQueue[], Void> callback, String... filepaths) {
        run(context, dao -> dao.getQueueFiles(operation, filepaths), callback);
    }

    public static void pendingFiles(Context context, DecentralizedStoreOperation operation, int limit, Function<DbQueue[], Void> callback) {
        run(context, dao -> dao.pendingFiles(operation, limit), callback);
    }

    public static void addQueueFiles(Context context, Function<Boolean, Void> callback, DbQueue... files) {
        write(context, dao -> { dao.addQueueFiles(files); return null; }, callback);
    }

    public static void updateQueueFiles(Context context, Function<Boolean, Void> callback, DbQueue... files) {
        write(context, dao -> { dao.updateQueueFiles(files); return null; }, callback);
    }

    public static void getSingleFile(Context context, String cid, Function<DsFile, Void> callback) {
        run(context, dao -> dao.getSingleFile(cid), callback);
    }

    public static void addFiles(Context context, Function<Boolean, Void> callback, DsFile... files) {
        write(context, dao -> { dao.addFiles(files); return null; }, callback);
    }

    public static void getSingleFileName(Context context, String packageName, String filename, Function<DsFileName, Void> callback) {
        run(context, dao -> dao.getSingleFileName(packageName, filename), callback);
    }

    public static void addFileNames(Context context, Function<Boolean, Void> callback, DsFileName... fileNames) {
        write(context, dao -> { dao.addFileNames(fileNames); return null; }, callback);
    }

    public static void updateFileNames(Context context, Function<Boolean, Void> callback, DsFileName... fileNames) {
        write(context, dao -> { dao.updateFileNames(fileNames); return null; }, callback);
    }

    public static void addFileCrossRefFileNames(Context context, Function<Boolean, Void> callback, DsFileCrossRefDsFileName... crossRefs) {
        write(context, dao -> { dao.addFileCrossRefFileNames(crossRefs); return null; }, callback);
    }

    /**
     * Logs every file to file name link.
     */
    public static void getCrossRefs(Context context) {
        // The method reference fits Query because it takes the DsDao and returns the array; a
        // failed query gives null, which is skipped.
        run(context, DsDao::getCrossRefs, (DsFileCrossRefDsFileName[] crossRefs) -> {
            if (crossRefs != null) {
                for (DsFileCrossRefDsFileName crossRef : crossRefs) {
                    Log.d(TAG, String.format("File %s is linked to file name %d.", crossRef.cid, crossRef.rowid));
                }
            }
            return null;
        });
    }

    public static void getRegisteredApps(Context context, Function<DsApp[], Void> callback) {
        run(context, DsDao::getRegisteredApps, callback);
    }

    public static void getSingleApp(Context context, String packageName, Function<DsApp, Void> callback) {
        run(context, dao -> dao.getSingleApp(packageName), callback);
    }

    /**
     * The callback gets false if the package is already registered, because the DAO insert aborts
     * on conflict.
     */
    public static void registerApp(Context context, Function<Boolean, Void> callback, DsApp... apps) {
        write(context, dao -> { dao.registerApp(apps); return null; }, callback);
    }

    /**
     * Compares the file name with =, not as a pattern, and returns up to limit name rows, most
     * recently touched first, each with its files.
     */
    public static void searchFilesbyName(Context context, String packageName, String fileName, int limit, Function<DsFileNamesWithFiles[], Void> callback) {
        run(context, dao -> dao.searchFilesbyName(packageName, fileName, limit), callback);
    }
}
