/*
 * Unlike IAppUpdateCallback, its methods name no package and throw nothing; a RemoteException is
 * handed to onRemoteError instead.
 */
package com.dranoren.updates;

import android.os.RemoteException;

/**
 * What an app hears from the update service about its own update.
 */
public interface IUpdateHandler {
    void onUpdateCheck(UpdateInfo status);

    void onDownloadProgress(float progress);

    void onInstallStarted();

    void onInstallCompleted(String versionName);

    void onInstallFailed(String message);

    void onRemoteError(RemoteException e);
}
