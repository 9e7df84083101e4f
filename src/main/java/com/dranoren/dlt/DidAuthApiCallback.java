/*
 * Adapts an OkHttp Callback to a Function that receives a parsed object or null, using the owning
 * DidAuthClientApi's current gson and error handler. Every path ends with exactly one apply, so
 * callers always hear back.
 */
package com.dranoren.dlt;

import android.util.Log;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parses a 2xx JSON answer into the given type and hands it to the callback; on any failure the
 * callback gets null and the api's error handler is told.
 */
public class DidAuthApiCallback<T> implements Callback {
    private static final String TAG = "DidAuthApiCallback";

    private final Function<T, Void> callback;
    private final String tag;
    private final Class<T> type;
    private final DidAuthClientApi api;

    public DidAuthApiCallback(Function<T, Void> callback, String tag, Class<T> type, DidAuthClientApi api) {
        this.callback = callback;
        this.tag = tag;
        this.type = type;
        this.api = api;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, String.format("Request %s failed.", tag), e);
        // The error handler is optional; it is set only when the application context implements
        // IRemoteErrorHandler.
        if (api.errorHandler != null) {
            api.errorHandler.onIOError(e);
        }
        callback.apply(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        T result = null;
        // try-with-resources closes the body on every path, including the thrown error below.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                // Non-2xx answers are turned into an IOException so they share the I/O handler.
                // For example, a 404 is logged as "Request tag answered 404 Not Found" and the
                // callback gets null.
                throw new IOException(String.format("Request %s answered %d %s", tag, response.code(), response.message()));
            }
            // Parsing reads api.gson when the answer arrives, so a setGson call made after sending
            // still applies.
            result = api.gson.fromJson(body.string(), type);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            if (api.errorHandler != null) {
                api.errorHandler.onIOError(e);
            }
        } catch (JsonParseException e) {
            Log.e(TAG, String.format("Unable to parse the answer of %s.", tag), e);
            if (api.errorHandler != null) {
                api.errorHandler.onGenericError(e);
            }
        }
        callback.apply(result);
    }
}
