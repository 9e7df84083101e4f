/*
 * Reports storage outcomes to logcat only: failures and per-block errors at error level, success
 * and cancellation at info level, each with the count of handled blocks.
 */
package com.dranoren.dstorage;

import android.util.Log;

import java.util.Map;
import java.util.Set;

public class LoggingStorageReporter implements StorageReporter {
    private static final String TAG = "StorageReporter";

    @Override
    public void onFailure(Throwable error, Set<String> completed) {
        // A null completed set counts as zero blocks here.
        Log.e(TAG, String.format("Storage operation failed after %d blocks.", completed != null ? completed.size() : 0), error);
    }

    @Override
    public void onSuccess(BlockHashFile file, Set<String> completed) {
        // A null file logs "null" in place of the CID.
        Log.i(TAG, String.format("Storage operation succeeded for %s with %d blocks.", file != null ? file.getCid() : null, completed.size()));
    }

    @Override
    public void onCancelled(Set<String> completed) {
        Log.i(TAG, String.format("Storage operation cancelled after %d blocks.", completed.size()));
    }

    @Override
    public void onLoadErrors(Map<String, Throwable> errors) {
        // One log entry per failed block, keyed by its block key, with the throwable's stack trace
        // attached.
        for (Map.Entry<String, Throwable> e : errors.entrySet()) {
            Log.e(TAG, "Error loading block " + e.getKey(), e.getValue());
        }
    }

    @Override
    public void onContentErrors(Map<String, Exception> errors) {
        for (Map.Entry<String, Exception> e : errors.entrySet()) {
            Log.e(TAG, "Content error in block " + e.getKey(), e.getValue());
        }
    }
}
