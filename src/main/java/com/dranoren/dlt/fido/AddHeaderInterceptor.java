/*
 * OkHttp interceptor that rebuilds each request with CBOR headers before passing it on down the
 * chain.
 */
package com.dranoren.dlt.fido;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the FIDO server for CBOR answers, and types bodies sent without a media type as CBOR.
 */
class AddHeaderInterceptor implements Interceptor {
    private static final String CBOR = "application/cbor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // header() replaces any Accept value the request already had.
        Request.Builder builder = request.newBuilder().header("Accept", CBOR);
        // Bodies that already declare a media type keep it; requests without a body get no
        // Content-Type.
        if (request.body() != null && request.body().contentType() == null) {
            builder.header("Content-Type", CBOR);
        }
        return chain.proceed(builder.build());
    }
}
