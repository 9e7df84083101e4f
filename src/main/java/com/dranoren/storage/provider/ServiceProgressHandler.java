/*
 * Bridges the progress events of one file's transfer to the DecentralizedStoreService, tagging
 * each with the calling app's package name. Block starts, block progress and completion go to the
 * service. Block progress also goes to every callback added through addProgressCallback, while
 * total progress is only logged.
 */
package com.dranoren.storage.provider;

import android.util.Log;

import com.dranoren.dstorage.BlockHashFile;
import com.dranoren.dstorage.IProgressHandler;
import com.dranoren.dstorage.ProgressResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Forwards the progress of one file to the callback the calling app registered with the service.
 */
public class ServiceProgressHandler implements IProgressHandler {
    private static final String TAG = "ServiceProgress";
    private final DecentralizedStoreService service;
    private final String packageName;
    private final String fileKey;
    /**
     * Copy-on-write, so callbacks can be added from another thread while onBlockProgress iterates;
     * each loop sees the list as it was when the loop began.
     */
    private final List<Function<ProgressResult, Void>> callbacks = new CopyOnWriteArrayList<>();

    public ServiceProgressHandler(DecentralizedStoreService service, String packageName, String fileKey) {
        this.service = service;
        this.packageName = packageName;
        this.fileKey = fileKey;
    }

    @Override
    public void onBlockStarted(ProgressResult result) {
        service.triggerBlockStarted(packageName, result);
    }

    @Override
    public void onBlockProgress(ProgressResult result) {
        service.triggerBlockProgress(packageName, result);
        // Callbacks run in the order they were added, after the service has been told.
        for (Function<ProgressResult, Void> callback : callbacks) {
            callback.apply(result);
        }
    }

    @Override
    public void onTotalProgress(float percentDone) {
        // E.g. 42.5 logs "key of pkg is 42.50% done."; %% prints a literal percent sign.
        Log.d(TAG, String.format("%s of %s is %.2f%% done.", fileKey, packageName, percentDone));
    }

    @Override
    public void onProcessCompleted(BlockHashFile file) {
        service.triggerProcessCompleted(packageName, file);
    }

    @Override
    public void addProgressCallback(Function<ProgressResult, Void> callback) {
        callbacks.add(callback);
    }
}
