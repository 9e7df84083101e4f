/*
 * Success passes the raw OkHttp response and a caller-chosen flag, and may throw IOException while
 * reading it; failure gets the call and the error.
 */
package com.dranoren.dlt.fido;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives the raw answer of a password vault request; flag tells requests sharing one callback
 * apart.
 */
interface ResponseCallback {

    void onResponseSuccess(Call call, Response response, int flag) throws IOException;

    void onResponseFailure(Call call, Exception e);
}
