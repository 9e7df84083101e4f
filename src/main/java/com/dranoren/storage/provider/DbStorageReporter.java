/*
 * Extends the logging reporter so that each final outcome of a queued operation is first logged by
 * the superclass. The outcome is then stamped with a finish time and written back to its DbQueue
 * row through AsyncDao. The row object is changed in place, so the caller's reference sees the
 * same values.
 */
package com.dranoren.storage.provider;

import android.content.Context;

import com.dranoren.dstorage.BlockHashFile;
import com.dranoren.dstorage.LoggingStorageReporter;
import com.dranoren.storage.db.DbQueue;
import com.dranoren.storage.meta.AsyncDao;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Logs the outcome of a queued operation and records it in its queue row.
 */
public class DbStorageReporter extends LoggingStorageReporter {
    private final Context context;
    private final DbQueue entry;

    public DbStorageReporter(Context context, DbQueue entry) {
        this.context = context;
        this.entry = entry;
    }

    /**
     * errorMsg is only overwritten when a message is given, so an earlier message stays. The
     * update runs with no callback, so a failed write is only logged by AsyncDao.
     */
    private void save(String errorMsg) {
        entry.finished = new Date();
        if (errorMsg != null) {
            entry.errorMsg = errorMsg;
        }
        AsyncDao.updateQueueFiles(context, null, entry);
    }

    @Override
    public void onFailure(Throwable error, Set<String> completed) {
        super.onFailure(error, completed);
        // String.valueOf turns a null message into the text "null".
        save(String.valueOf(error.getMessage()));
    }

    @Override
    public void onSuccess(BlockHashFile file, Set<String> completed) {
        super.onSuccess(file, completed);
        entry.progress = 100;
        save(null);
    }

    @Override
    public void onCancelled(Set<String> completed) {
        super.onCancelled(completed);
        entry.cancelled = new Date();
        // A cancelled row gets both cancelled and finished set.
        save(null);
    }

    @Override
    public void onLoadErrors(Map<String, Throwable> errors) {
        super.onLoadErrors(errors);
        // E.g. three failed blocks store "3 blocks could not be loaded.".
        save(String.format("%d blocks could not be loaded.", errors.size()));
    }

    @Override
    public void onContentErrors(Map<String, Exception> errors) {
        super.onContentErrors(errors);
        save(String.format("%d blocks had content errors.", errors.size()));
    }
}
