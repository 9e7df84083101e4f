/*
 * Posts an app's DID and verkey to the home server, either to publish or to rotate the key under a
 * context and key id. Both calls share one private post that builds the JSON body, adds the API
 * key header, signs the request with the master keys under the master DID and enqueues it. The
 * result therefore arrives only through the OkHttp callback.
 */
package com.dranoren.dlt;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Client of the home server's app key endpoints; requests are signed with the master keys.
 */
public class DataCustodian {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final String PUBLISH_APP_KEY_ENDPOINT = "/id/did/app_key";
    private static final String ROTATE_APP_KEY_ENDPOINT = "/id/did/app_key/rotate";

    private static final Gson gson = DidAuthApi.getGson();
    private final OkHttpClient client = new OkHttpClient();
    private final String homeServer;
    private final String apiKey;

    public DataCustodian(String homeServer, String apiKey) {
        this.homeServer = homeServer;
        this.apiKey = apiKey;
    }

    /**
     * Joins the parameters as "k=v&k2=v2" for a java.net.URI constructor, which quotes them; null
     * when there are none.
     */
    public static String getParamsString(Map<String, String> params) {
        // Each entry becomes key=value with no escaping here, in the map's iteration order; for
        // example {a=1, b=2} gives a=1&b=2. The map must not be null.
        if (params.isEmpty()) {
            return null;
        }
        StringJoiner joiner = new StringJoiner("&");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            joiner.add(entry.getKey() + "=" + entry.getValue());
        }
        return joiner.toString();
    }

    public void publishAppKey(DidKeys masterKeys, String contextName, DidKeys appKeys, long keyId, Callback callback) {
        post(PUBLISH_APP_KEY_ENDPOINT, masterKeys, contextName, appKeys, keyId, callback);
    }

    public void rotateAppKey(DidKeys masterKeys, String contextName, DidKeys appKeys, long keyId, Callback callback) {
        post(ROTATE_APP_KEY_ENDPOINT, masterKeys, contextName, appKeys, keyId, callback);
    }

    private void post(String endpoint, DidKeys masterKeys, String contextName, DidKeys appKeys, long keyId, Callback callback) {
        // The body fields are context, did, verkey and keyId. The app keys supply did and verkey,
        // while the master keys only sign.
        Map<String, Object> body = new HashMap<>();
        body.put("context", contextName);
        body.put("did", appKeys.getDid());
        body.put("verkey", appKeys.getVerKey());
        body.put("keyId", keyId);
        Request request = new Request.Builder()
                .url(DidAuthClientApi.toBaseUrl(homeServer) + endpoint)
                .header("X-Api-Key", apiKey)
                .post(RequestBody.create(gson.toJson(body), JSON))
                .build();
        // enqueue returns at once, and the callback runs on an OkHttp worker thread, not on the
        // caller's thread.
        client.newCall(CryptoKey.signRequest(request, masterKeys, masterKeys.getDid())).enqueue(callback);
    }
}
