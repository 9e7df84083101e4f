/*
 * Sends GET, POST and PUT requests to one configurable server, all through send. send signs the
 * built request when keys are given and enqueues it with a DidAuthApiCallback. The server is
 * resolved once in the constructor and can be replaced with setServer. gson and errorHandler are
 * package-visible so the callbacks can read them.
 */
package com.dranoren.dlt;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttp + Gson client of the API server. Requests given signing keys carry the DID-auth headers of
 * CryptoKey.signRequest; each JSON answer is parsed by the request's DidAuthApiCallback.
 */
public class DidAuthClientApi {
    private static final String TAG = "DidAuthClientApi";

    private final DerivedKeyClient keyClient;
    private final OkHttpClient client = new OkHttpClient();
    private String server;
    Gson gson = DidAuthApi.getGson();
    IRemoteErrorHandler errorHandler;

    /**
     * The server is the key client's home server, or the default home server.
     */
    public DidAuthClientApi(DerivedKeyClient keyClient) {
        this.keyClient = keyClient;
        Context context = keyClient.getAppContext();
        // The server is resolved in this order: the key service's home server, else the
        // defaultHomeServer resource. The result always passes through SharedPrefs.server, as
        // setServer does.
        this.server = keyClient.getHomeServer();
        if (server == null) {
            server = context.getString(R.string.defaultHomeServer);
        }
        server = SharedPrefs.server(context, server);
        // The key client holds the application context, so this holds only when the Application
        // class implements IRemoteErrorHandler.
        if (context instanceof IRemoteErrorHandler) {
            errorHandler = (IRemoteErrorHandler) context;
        }
    }

    public DerivedKeyClient getKeyClient() {
        return keyClient;
    }

    public void setGson(GsonBuilder builder) {
        this.gson = builder.create();
    }

    public void setServer(String server) {
        this.server = SharedPrefs.server(keyClient.getAppContext(), server);
    }

    /**
     * A bare host name is reached over https; a server given with a scheme is used as it is.
     */
    static String toBaseUrl(String server) {
        return server.contains("://") ? server : "https://" + server;
    }

    public <T> Call get(String endpoint, Map<String, String> query, DidKeys signingKeys, DidAuthApiCallback<T> callback) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL. addQueryParameter
        // percent-encodes each key and value, and query must not be null.
        HttpUrl.Builder url = HttpUrl.get(toBaseUrl(server) + endpoint).newBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return send(new Request.Builder().url(url.build()).get(), signingKeys, callback);
    }

    public <T> Call post(String endpoint, DidKeys signingKeys, Object body, DidAuthApiCallback<T> callback) {
        RequestBody requestBody = RequestBody.create(gson.toJson(body), DataCustodian.JSON);
        return send(new Request.Builder().url(toBaseUrl(server) + endpoint).post(requestBody), signingKeys, callback);
    }

    public <T> Call put(String endpoint, DidKeys signingKeys, Map<String, String> body, DidAuthApiCallback<T> callback) {
        RequestBody requestBody = RequestBody.create(gson.toJson(body), DataCustodian.JSON);
        return send(new Request.Builder().url(toBaseUrl(server) + endpoint).put(requestBody), signingKeys, callback);
    }

    private Call send(Request.Builder builder, DidKeys signingKeys, DidAuthApiCallback<?> callback) {
        Request request = builder.build();
        // Signing happens on the fully built request; without keys the request goes out unsigned.
        if (signingKeys != null) {
            request = CryptoKey.signRequest(request, signingKeys, signingKeys.getDid());
        }
        Log.d(TAG, String.format("%s %s", request.method(), request.url()));
        Call call = client.newCall(request);
        call.enqueue(callback);
        // The Call is returned so the caller can cancel it; the answer arrives on an OkHttp
        // thread.
        return call;
    }
}
