/*
 * Declares the sink for the key client's remote, generic and IO errors and for the push
 * notifications that reach the app.
 */
package com.dranoren.dlt;

import android.os.RemoteException;

import java.io.IOException;

/**
 * Receives the errors and push notifications that reach an app through its key client.
 */
public interface IRemoteErrorHandler {

    void onRemoteError(RemoteException e);

    void onGenericError(Exception e);

    void onIOError(IOException e);

    void onNotificationReceived(DecryptedMqttMessage message);
}
