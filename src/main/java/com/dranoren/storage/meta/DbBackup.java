/*
 * Backs up the Room metadata database by forcing a full WAL checkpoint and uploading the database
 * file to decentralized storage, either once as an AsyncTask or repeatedly from a single-thread
 * scheduler. Both paths run doInBackground, which gets the file and storage from the
 * MetaDatabaseLoader and, on success, passes the new CID back through setLatestCid. Progress from
 * the optional IProgressHandler goes through publishProgress and onProgressUpdate back to that
 * handler.
 */
package com.dranoren.storage.meta;

import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.dranoren.dlt.IRemoteErrorHandler;
import com.dranoren.dstorage.BlockHashFile;
import com.dranoren.dstorage.IProgressHandler;
import com.dranoren.dstorage.ProgressResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class DbBackup extends AsyncTask<Void, Float, Void> {

    private static final String TAG = "DbBackup";

    private CancellationSignal signal;

    private IRemoteErrorHandler handler;

    private IProgressHandler progressHandler;

    /**
     * Receives the uploaded BlockHashFile, or null when the upload returned none.
     */
    private Function<BlockHashFile,Void> doneCallback;

    /**
     * Recreated at the start of every scheduled run, so it only tracks the run in progress.
     */
    private CountDownLatch backupLatch;

    private ScheduledExecutorService scheduler;

    /**
     * Period in minutes, read only when startScheduler runs.
     */
    private int backupFrequency = 60; // every 60 minutes by default

    private MetaDatabaseLoader loader;

    /**
     * Scheduled body: each run creates a fresh latch and CancellationSignal, then calls
     * doInBackground directly and logs any exception it throws.
     */
    private Runnable backupRunnable = new Runnable() {
        @Override
        public void run() {
            backupLatch = new CountDownLatch(1);
            Exception asyncEx = null;
            try {
                signal = new CancellationSignal();
                // An AsyncTask instance can be executed only once, so each scheduled run does the
                // task's work here, on the scheduler's thread.
                doInBackground();
            } catch (Exception e) {
                asyncEx = e;
            }
            if (asyncEx != null) {
                Log.e(TAG, "Error during scheduled processing of queue.", asyncEx);
            }
            // Counted down whether or not the run threw, so anything waiting on this latch is
            // not left blocked.
            backupLatch.countDown();
        }
    };

    DbBackup(MetaDatabaseLoader loader, IRemoteErrorHandler handler) {
        this(loader, handler, null, null);
    }

    DbBackup(MetaDatabaseLoader loader, IRemoteErrorHandler handler, IProgressHandler progressHandler,
             Function<BlockHashFile,Void> doneCallback) {
        this.progressHandler = progressHandler;
        this.doneCallback = doneCallback;
        this.handler = handler;
        this.loader = loader;

        signal = new CancellationSignal();
        // Progress is forwarded only when a handler was given; the percentage goes through
        // publishProgress so onProgressUpdate delivers it on the main thread.
        if (null != progressHandler) {
            progressHandler.addProgressCallback((ProgressResult pr) -> {
                publishProgress(pr.getTotalPercentDone());
                return null;
            });
        }
    }

    /**
     * Changing this after startScheduler has no effect on the running schedule.
     */
    public void setBackupFrequency(int backupFrequency) {
        Log.d(TAG, "Backup frequency has been reset to " + backupFrequency);
        this.backupFrequency = backupFrequency;
    }

    /**
     * Both the initial delay and the period are in minutes; startScheduler(60) with the default
     * frequency runs first after 60 minutes, then every 60 minutes.
     */
    public void startScheduler(int initialDelay) {
        Log.d(TAG, "Starting backup scheduler for MetaDb.");
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(backupRunnable, initialDelay, backupFrequency, TimeUnit.MINUTES);
    }

    /**
     * Requires a prior startScheduler call. shutdown stops further runs, and awaitTermination
     * waits up to 30 seconds for a backup already in progress.
     */
    public void cancelScheduler() {
        Log.d(TAG, "Shutting down backup scheduler.");
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Backup scheduler didn't terminate within requested time.", e);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "Creating database checkpoint for metadata DB in Sqlite.");
        // A full checkpoint moves committed WAL pages into the main database file, so the uploaded
        // file holds the current data.
        SupportSQLiteQuery query = new SimpleSQLiteQuery("pragma wal_checkpoint(full)");
        loader.getDb().dao().genericQuery(query); // causes database emptying from the wal log
        // now we can upload the file
        try {
            File dbPath = loader.getMetaDatabasePath();
            Log.d(TAG, "Got metaDb file path as " + dbPath.getPath());
            FileInputStream dbInputStream = new FileInputStream(dbPath);
            // The upload takes the file length taken before reading; the lambda runs when storage
            // reports the result.
            loader.getStorage().upload(dbPath.length(), dbInputStream,
                    "ClearCLOUD metadata database backed–up successfully.", (BlockHashFile bf) -> {
                        // Only a non-null result updates the stored CID, but doneCallback fires in
                        // both cases.
                        if (null != bf) {
                            Log.d(TAG, "DbBackup upload successful. Latest CID is now " + bf.getCid());
                            loader.setLatestCid(bf.cid.toBase58());
                        } else {
                            Log.d(TAG, "Error while backing up the metaDb; no BlockHashFile returned.");
                        }
                        if (null != doneCallback) {
                            Log.d(TAG, "Firing callback for metaDb upload.");
                            doneCallback.apply(bf);
                        }
                        return null;
            }, progressHandler, signal, null);
        } catch (IOException ie) {
            // Errors opening the file or resolving its path go to the remote error handler; the
            // task itself returns normally.
            handler.onIOError(ie);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        if (null != progressHandler) {
            progressHandler.onTotalProgress(values[0]);
        }
    }

}
