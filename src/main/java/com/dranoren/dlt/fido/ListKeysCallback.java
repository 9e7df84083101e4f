/*
 * Both handlers extend it; FidoAuth passes a null call to onFailure when no request failed.
 */
package com.dranoren.dlt.fido;

import java.util.List;

import okhttp3.Call;

/**
 * Receives the credentials the FIDO server lists for the user, or the failure.
 */
interface ListKeysCallback {

    void onListCredentials(String source, List<Credential> result);

    void onFailure(Call call, Exception e);
}
