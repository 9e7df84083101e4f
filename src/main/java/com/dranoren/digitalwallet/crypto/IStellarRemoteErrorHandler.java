/*
 * Adds to IRemoteErrorHandler one callback that receives an Android string resource id.
 */
package com.dranoren.digitalwallet.crypto;

import com.dranoren.dlt.IRemoteErrorHandler;

public interface IStellarRemoteErrorHandler extends IRemoteErrorHandler {
    void onToastStringResource(int stringResId);
}
