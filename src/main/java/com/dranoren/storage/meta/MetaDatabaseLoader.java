/*
 * Owns the Room metadata database, the "backup" DecentralizedStorage client and the record of the
 * latest backup CID. Construction builds the database, hands it to the caller's callback, then
 * starts periodic DbBackup runs. After each successful upload, DbBackup calls setLatestCid, which
 * saves the CID and a timestamp in SharedPrefs and also uploads them as a JSON record to a
 * per-package object path. getLatestCid reads that record back, from prefs when present, otherwise
 * from storage.
 */
package com.dranoren.storage.meta;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dranoren.dlt.ClearPackages;
import com.dranoren.dlt.CryptoKeysService;
import com.dranoren.dlt.IRemoteErrorHandler;
import com.dranoren.dlt.SharedPrefs;
import com.dranoren.dstorage.BlockHashFile;
import com.dranoren.dstorage.IProgressHandler;
import com.dranoren.dstorage.R;
import com.dranoren.storage.Gateway;
import com.dranoren.storage.SwtGateway;
import com.dranoren.storage.db.MetaDatabase;
import com.dranoren.storage.provider.DecentralizedStorage;
import com.dranoren.updates.Utils;
import com.google.gson.Gson;

import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.function.Function;

import tech.jalsafen.grpc_storage.PutResponse;

public class MetaDatabaseLoader {

    private final String TAG = "MetaDbLoader";

    /**
     * Preference keys for the latest backup CID and the time it was saved, in epoch milliseconds.
     */
    private final String CID_PREFS_KEY = "metaDatabaseCid";

    private final String CID_TIMESTAMP_PREFS_KEY = "metaDatabaseTimestamp";

    private Context appContext;

    private DecentralizedStorage storage;

    private MetaDatabase db;

    private IRemoteErrorHandler handler;

    // path reported by Room when it creates the database
    private String createdDbPath = null;

    public MetaDatabaseLoader(Context appContext, SwtGateway gateway, IRemoteErrorHandler handler,
                   Function<MetaDatabase, Void> doneCallback, IProgressHandler progressCallback) {
        this.appContext = appContext;
        this.handler = handler;

        this.storage = new DecentralizedStorage(appContext, gateway, "backup",
                appContext.getPackageName(), handler, false);

        // The database is built and doneCallback is applied synchronously here, before the backup
        // scheduler starts.
        restoreDatabase(doneCallback, progressCallback);

        // setup periodic backups for the database
        DbBackup backupTask = new DbBackup(this, handler);
        // The first scheduled backup runs 60 minutes after construction, then every
        // backupFrequency minutes.
        backupTask.startScheduler(60);
    }

    public MetaDatabase getDb() {
        return this.db;
    }

    DecentralizedStorage getStorage() {
        return this.storage;
    }

    private void backupDatabase(Function<BlockHashFile,Void> doneCallback, IProgressHandler progressCallback) {
        DbBackup task = new DbBackup(this, handler, progressCallback, doneCallback);
        task.execute();
    }

    private void restoreDatabase(Function<MetaDatabase,Void> doneCallback, IProgressHandler progressHandler) {

        // make sure the databases directory exists
        try {
            // Called only to create the databases directory; the returned path is not used.
            File localDb = getMetaDatabasePath();
        } catch (IOException ie) {
            handler.onIOError(ie);
        }

        // we always want to build the database object
        db = Room.databaseBuilder(appContext, MetaDatabase.class, MetaDatabase.getDbName()).addCallback(new RoomDatabase.Callback() {
            @Override
            public void onCreate(SupportSQLiteDatabase db1) {
                super.onCreate(db1);
                // Room calls onCreate only when it creates a new database file on first open, so
                // createdDbPath stays null for an existing file.
                createdDbPath = db1.getPath();
            }
        }).enableMultiInstanceInvalidation().build();

        // Applied even when creating the directory failed, since that error only goes to handler.
        doneCallback.apply(db);
    }

    void setLatestCid(String cid) {
        SharedPrefs prefs = SharedPrefs.getInstance(appContext);
        prefs.saveValue(CID_PREFS_KEY, cid);
        // The same timestamp is stored locally and in the uploaded record, so both copies match.
        long timestamp = Instant.now().toEpochMilli();
        prefs.saveLong(CID_TIMESTAMP_PREFS_KEY, timestamp);

        // now we upload the latest CID record to the file storage
        MetaDbCid cidRecord = new MetaDbCid(cid, timestamp);
        Gson gson = new Gson();
        // Gson serializes the MetaDbCid record as JSON, encoded as US-ASCII bytes.
        byte[] metaDbData = gson.toJson(cidRecord).getBytes(StandardCharsets.US_ASCII);
        Gateway gatewayInstance = storage.getGateway().getInstance();
        // The target package follows the device type: the default life package, the Hawaiian
        // variant, or the one CryptoKeysService reports on other devices; getLatestCid repeats the
        // same choice so both use one path.
        String lifePkg = ClearPackages.life.getVal();
        if (Utils.isHawaiianPhone()) {
            lifePkg = ClearPackages.hawaiianlifeFull.getVal();
        } else if (!Utils.isClearDevice()) {
            lifePkg = CryptoKeysService.getLifePackageName();
        }
        // For a storage DID "D" and package "P" the object path is "D/P/metadb.cid".
        String objPath = String.format("%s/%s/metadb.cid", gatewayInstance.getStorageDid(), lifePkg);
        gatewayInstance.upload(appContext.getString(R.string.SwtBucket), objPath,
                metaDbData, new StreamObserver<PutResponse>() {
                    @Override
                    public void onNext(PutResponse value) {
                        Log.d(TAG, "onNext called from stream observer for CID upload.");
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Upload failures are only logged; the CID already saved in prefs stays.
                        Log.e(TAG, "Error saving the CID for latest metaDB backup to storage.", t);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "Finished upload of CID for metaDb backup to decentralized storage.");
                    }
                });
    }

    void getLatestCid(Function<MetaDbCid, Void> callback) {
        SharedPrefs prefs = SharedPrefs.getInstance(appContext);
        String latestCid = prefs.getValue(CID_PREFS_KEY);
        long timestamp = prefs.getLong(CID_TIMESTAMP_PREFS_KEY);
        // Storage is queried only when both the CID and the timestamp are missing; if only one is
        // missing, the local record is returned with a null CID or a zero timestamp.
        if (null == latestCid && timestamp == 0) {
            // we need to try to get the most recent CID of the metadb from storage.
            Gateway gatewayInstance = storage.getGateway().getInstance();
            String lifePkg = ClearPackages.life.getVal();
            if (Utils.isHawaiianPhone()) {
                lifePkg = ClearPackages.hawaiianlifeFull.getVal();
            } else if (!Utils.isClearDevice()) {
                lifePkg = CryptoKeysService.getLifePackageName();
            }
            String metaObjPath = String.format("%s/%s/metadb.cid", gatewayInstance.getStorageDid(), lifePkg);
            // The result arrives asynchronously on the observer, so the callback is not run before
            // this method returns.
            gatewayInstance.download(appContext.getString(R.string.SwtBucket), metaObjPath,
                    new StreamObserver<tech.jalsafen.grpc_storage.Object>() {
                        @Override
                        public void onNext(tech.jalsafen.grpc_storage.Object value) {
                            Log.d(TAG, "onNext received object from MetaDb CID download.");
                            byte[] metaDbData = value.getBody().toByteArray();
                            String metaJson = new String(metaDbData, StandardCharsets.US_ASCII);
                            Gson gson = new Gson();
                            // Each received object is parsed and passed to the callback
                            // separately.
                            MetaDbCid cidRecord = gson.fromJson(metaJson, MetaDbCid.class);
                            callback.apply(cidRecord);
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "Error downloading CID from decentralized storage.");
                            // A failed download reports null to the callback.
                            callback.apply(null);
                        }

                        @Override
                        public void onCompleted() {
                            Log.d(TAG, "completed download of latest metaDb CID.");
                        }
                    });
            return;
        }
        callback.apply(new MetaDbCid(latestCid, timestamp));
    }

    File getMetaDatabasePath() throws IOException {
        // Prefers the path Room reported on creation; otherwise uses the context's database path
        // for the database name.
        if (null != createdDbPath) {
            return new File(createdDbPath);
        }
        File dbFile = appContext.getDatabasePath(MetaDatabase.getDbName());

        if (!dbFile.getParentFile().exists()) {
            // mkdir creates only the immediate parent directory; failure becomes an IOException.
            if (!dbFile.getParentFile().mkdir()) {
                throw new IOException("Couldn't create ClearCLOUD databases directory");
            }
        }
        return dbFile;
    }
}
