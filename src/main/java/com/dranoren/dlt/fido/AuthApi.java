package com.dranoren.dlt.fido;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.dranoren.dlt.CryptoKey;
import com.dranoren.dlt.DataCustodian;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.SharedPrefs;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import duo.labs.webauthn.models.AttestationObject;
import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;
import duo.labs.webauthn.models.AuthenticatorGetAssertionResult;
import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;
import duo.labs.webauthn.models.NotificationExtras;
import duo.labs.webauthn.models.PublicKeyCredentialDescriptor;
import duo.labs.webauthn.models.RpEntity;
import duo.labs.webauthn.models.UserEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * API class used to interact with our custom FIDO server
 */
class AuthApi {
    /**
     * Requests and responses on the FIDO endpoints are CBOR, so every parse goes through this CBOR
     * mapper rather than Gson.
     */
    private final ObjectMapper MAPPER = CBORMapper.builder().build();
    private static final Gson gson = new Gson();

    /**
     * Home server of entity that uses FIDO for authentication
     */
    private String homeServer;
    /**
     * Master DID of user to authenticate
     */
    private String masterDid;
    /**
     * Generic OkHttpClient
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new AddHeaderInterceptor())
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .connectTimeout(40, TimeUnit.SECONDS)
            .build();
    private Context appContext;

    public AuthApi(Context appContext, String homeServer, String masterDid) {
        this.appContext = appContext;
        this.homeServer = homeServer;
        this.masterDid = masterDid;
    }


    /**
     * Helper to finalize and make a request
     *
     * @param request Request to be performed
     * @param cb      Callback to handle response
     * @return the enqueued Call
     */
    private Call doRequest(Request request, Callback cb) {
        Call call = client.newCall(request);
        call.enqueue(cb);
        return call;
    }

    /**
     * Helper to generate full server URL
     *
     * @param endpoint Endpoint to reach
     * @param params   Parameters of the request
     * @return URI pointing to a specific endpoint and the required parameters
     * @throws UnsupportedEncodingException
     * @throws URISyntaxException
     */
    private URI getURI(String endpoint, Map<String, String> params)
            throws UnsupportedEncodingException, URISyntaxException {
        // Port 443 is fixed and homeServer must be a bare host name; a host that already carries a
        // port would produce an invalid authority. An address set through SharedPrefs.server keeps
        // its own scheme and port.
        String server = SharedPrefs.server(appContext, homeServer);
        URI base = URI.create(server.contains("://") ? server : String.format(Locale.ROOT, "https://%s:%d", server, 443));
        return new URI(base.getScheme(), base.getAuthority(),
                endpoint, DataCustodian.getParamsString(params), null);
    }

    /**
     * Get from server the list of registered FIDO keys for user
     *
     * @param signing_keys Keys used to sign the request
     * @param cb           Callback, with the server's response
     * @return a Call object
     * @throws Exception
     */
    public Call getKeys(DidKeys signing_keys, ListKeysCallback cb) throws Exception {
        Map<String, String> data = new HashMap<>();
        String json = gson.toJson(data);
        // The body is an empty JSON object; the server identifies the user from the signature made
        // with masterDid.
        URI uri = getURI("/fido/register/list-credentials", new HashMap<>());
        Headers headers = Headers.of(new HashMap<>());
        RequestBody body = RequestBody.create(json, DataCustodian.JSON);
        Request request = CryptoKey.signRequest(
                new Request.Builder().url(uri.toURL()).headers(headers).post(body).build(),
                signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                cb.onFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Only 2xx answers are parsed as a credential list; any other status reaches the
                // callback as an IOException carrying the status message.
                if (response.code() >= 200 && response.code() < 300) {
                    final ResponseBody res = response.body();
                    // A body that fails to decode reaches the callback as a failure.
                    try {
                        cb.onListCredentials("getKeys", parseUserCredentials(res));
                    } catch (Exception e) {
                        cb.onFailure(call, e);
                    }
                } else {
                    cb.onFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * Start registration process
     *
     * @param signing_keys                  Keys used to sign the request
     * @param callbackCredentialOptionsCurr Callback, with the server's response
     * @return a Call object
     * @throws Exception
     */
    public Call apiRegisterBegin(DidKeys signing_keys, RegisterBeginCallback callbackCredentialOptionsCurr) throws Exception {
        // Asks the server for a platform authenticator with required user verification and no
        // attestation.
        Map<String, Object> data = new HashMap<>();
        data.put("did", masterDid);
        data.put("attestation", "none");
        Map<String, String> authSelectionCriteria = new HashMap<>();
        authSelectionCriteria.put("authenticatorAttachment", "platform");
        authSelectionCriteria.put("userVerification", "required");
        data.put("authenticatorSelection", authSelectionCriteria);
        String json = new Gson().toJson(data);
        URI uri = getURI("/fido/register/begin", new HashMap<>());
        Headers headers = Headers.of(new HashMap<>());
        RequestBody body = RequestBody.create(json, DataCustodian.JSON);
        Request request = new Request.Builder().url(uri.toURL()).headers(headers)
                .post(body).build();
        // Logged before signing, so the log shows the request without the signature added by
        // signRequest.
        Log.d("request", "apiRegisterBegin: " + request.toString());
        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                callbackCredentialOptionsCurr.onFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    try {
                        // Logs the ResponseBody object, not its content, so the body stays unread
                        // for the parse below.
                        Log.d("SUCCESS: AuthApi", "register begin response: " + response.body());
                        // The response cannot be null here because its code was already read, so
                        // the toast branch is not reached in practice.
                        if (response != null) {
                            Pair<AuthenticatorMakeCredentialOptions, String> pair =
                                    parsePublicKeyCredentialCreationOptions(
                                            response.body());
                            callbackCredentialOptionsCurr.onSuccess(pair.first, pair.second);
                        } else {
                            // This runs on an OkHttp worker thread; threadSafeToast exists because
                            // toasts must be shown from the main looper.
                            Toast.makeText(appContext, "Server error", 0).show();
                        }
                    } catch (Exception e) {
                        callbackCredentialOptionsCurr.onFailure(call, e);
                    }
                } else {
                    Log.d("ERROR: AuthApi", "register begin response: " + response.message());
                    // Error toasts go through the main-looper handler because this callback runs
                    // on a background thread.
                    threadSafeToast(appContext, "Server error \nERROR: AuthApi register begin response: " + response.message());
                    callbackCredentialOptionsCurr.onFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * Finalize registration: send the key data to server
     *
     * @param signing_keys Keys used to sign the request
     * @param challenge    registration challenge
     * @param response     Content to send to the server to finalize the registration
     * @param cb           Callback, with the server's response
     * @return a Call object
     * @throws Exception
     */
    public Call apiRegisterComplete(DidKeys signing_keys,
                                    String challenge,
                                    AttestationObject response,
                                    ListKeysCallback cb) throws Exception {
        // The attestation object is sent as CBOR bytes nested in a CBOR body, not as base64 text.
        Map<String, Object> data = new HashMap<>();
        data.put("attestationObject", response.asCBOR());
        // clientDataJSON is built locally from the same challenge, origin and create type that
        // were hashed when the credential was made, so the server can match the hash.
        data.put("clientDataJSON",
                (new ClientData(challenge, homeServer, ClientData.KeyType.create))
                        .toJson().getBytes(StandardCharsets.UTF_8));
        URI uri = getURI("/fido/register/complete", new HashMap<>());
        Map<String, String> headers = new HashMap<>();
        // The challenge is also copied into a header so that signRequest covers it.
        headers.put("challenge", challenge); // so it can be signed
        RequestBody body;
        Request request;
        Call call;
            Headers h = Headers.of(headers);
        ObjectMapper cbor_mapper = new ObjectMapper(new CBORFactory());
        byte[] jBody = null;
        try {
            // If encoding fails, jBody stays null and the request is still built, so the failure
            // only shows up when the body is created.
            jBody = cbor_mapper.writeValueAsBytes(data);
        } catch (JsonProcessingException e) {
            Log.e("CBOR", "Error encoding body as CBOR", e);
        }
        Log.d("body", "body: " + data);
        // No media type is given, so the body is sent without a Content-Type.
        body = RequestBody.create(jBody);
        Log.d("jBody", "jBody: " + body.toString());
        request = new Request.Builder().url(uri.toURL()).headers(h).post(body).build();
        Log.d("request: ", "apiRegisterComplete: " + request.toString());
        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        call = doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                cb.onFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    final ResponseBody res = response.body();
                    Log.d("SUCCESS: AuthAPi", "register complete response: " + res);
                    try {
                        cb.onListCredentials("registerComplete", parseUserCredentials(res));
                    } catch (Exception e) {
                        cb.onFailure(call, e);
                    }
                } else {
                    // Reading the error body consumes it; it cannot be read again after this
                    // point.
                    Log.d("ERROR: AuthAPi", "register complete response: " + response.body().string());
                    cb.onFailure(call,
                            new IOException(response.message()));
                }
            }
        });
        return call;
    }

    /**
     * Delete fido key on server
     *
     * @param signing_keys Keys used to sign the request
     * @param keyId        Credential id of the key to delete
     * @param cb           Callback, with the server's response
     * @throws Exception
     */
    public void removeKey(DidKeys signing_keys, String keyId, Callback cb) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The credential id travels as a query parameter, encoded by getURI, while the body is
        // only an empty JSON object.
        params.put("credentialId", keyId);
        URI uri = getURI("/fido/register/delete", params);
        Headers headers = Headers.of(new HashMap<>());
        RequestBody body = RequestBody.create("{}", DataCustodian.JSON);
        Request request = CryptoKey.signRequest(
                new Request.Builder().url(uri.toURL()).headers(headers).delete(body).build(),
                signing_keys, masterDid);
        // The caller's raw OkHttp callback gets every response, so it must check the status code
        // itself.
        doRequest(request, cb);
    }

    /**
     * Start authentication process
     *
     * @param signing_keys                   Keys used to sign the request
     * @param callbackCredentialOptionsCurr2 Callback with server's response
     * @throws Exception
     */
    public void apiAuthenticateBegin(DidKeys signing_keys, NotificationExtras extras, AuthenticateBeginCallback callbackCredentialOptionsCurr2) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("did", masterDid);
        // Notification details are optional; without extras the server gets only the DID.
        if (extras != null){
            data.put("method",extras.getMethod());
            data.put("message_id", extras.getMessageId());
            data.put("reference",extras.getTitle());
        }
        String json = new Gson().toJson(data);
        URI uri = getURI("/fido/authenticate/begin", new HashMap<>());
        Headers headers = Headers.of(new HashMap<>());
        RequestBody body = RequestBody.create(json, DataCustodian.JSON);
        Request request = CryptoKey.signRequest(
                new Request.Builder().url(uri.toURL()).headers(headers).post(body).build(),
                signing_keys, masterDid);
        doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                callbackCredentialOptionsCurr2.onFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    final ResponseBody res = response.body();
                    try {
                        Pair<AuthenticatorGetAssertionOptions, String> pair =
                                parsePublicKeyCredentialRequestOptions(res);
                        callbackCredentialOptionsCurr2.onSuccess(pair.first, pair.second);
                    } catch (Exception e) {
                        callbackCredentialOptionsCurr2.onFailure(call, e);
                    }
                } else {
                    Log.e("ContentValues", "While requesting FIDO authentication: " +
                            response.body().string());
                    callbackCredentialOptionsCurr2.onFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * Complete authentication process by sending challenge/response content
     *
     * @param signing_keys Keys used to sign the request
     * @param challenge    Registration challenge
     * @param res_complete Content to send to the server to finalize the authentication
     * @param cb           Callback, with the server's response
     * @return a Call object
     * @throws Exception
     */
    public Call apiAuthenticateComplete(DidKeys signing_keys, String challenge,
                                        AuthenticatorGetAssertionResult res_complete,
                                        ListKeysCallback cb) throws Exception {
        Map<String, Object> data = new HashMap<>();
        // The get type must match the type used in parsePublicKeyCredentialRequestOptions,
        // otherwise the signed clientDataHash and this JSON differ.
        data.put("clientDataJSON",
                (new ClientData(challenge, homeServer, ClientData.KeyType.get)).toJson()
                        .getBytes(StandardCharsets.UTF_8));
        data.put("authenticatorData", res_complete.authenticatorData);
        data.put("signature", res_complete.signature);
        // Byte fields stay byte arrays so the CBOR encoder writes them as byte strings.
        data.put("userHandle", res_complete.selectedCredentialUserHandle);
        data.put("credentialId", res_complete.selectedCredentialId);
        URI uri = getURI("/fido/authenticate/complete", new HashMap<>());
        Map<String, String> headers = new HashMap<>();
        // Copied into a header so the challenge is covered by the request signature.
        headers.put("challenge", challenge); // so it can be signed
        ObjectMapper cbor_mapper = new ObjectMapper(new CBORFactory());
        byte[] jBody = null;
        try {
            jBody = cbor_mapper.writeValueAsBytes(data);
        } catch (JsonProcessingException e) {
            Log.e("CBOR", "Error encoding body as CBOR", e);
        }
        RequestBody body = RequestBody.create(jBody);
        Headers h = Headers.of(headers);
        Request request = new Request.Builder().url(uri.toURL()).headers(h).post(body).build();

        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                cb.onFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    final ResponseBody res = response.body();
                    try {
                        cb.onListCredentials("authenticateComplete", parseUserCredentials(res));
                    } catch (Exception e) {
                        cb.onFailure(call, e);
                    }
                } else {
                    cb.onFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * Get the stored password entries (vault keys) of the user
     *
     * @param signing_keys Keys used to sign the request
     * @param responseCallback Callback, with the server's response
     * @return a Call object
     * @throws Exception
     */
    public Call apiGetStoredPassword(DidKeys signing_keys, ResponseCallback responseCallback) throws Exception {
        URI new_url = null;
        String tempURI = getURI("/fido/mobile/vault-keys", new HashMap<>()).toString();
        // appendUri escapes the DID, so characters such as & or # in it keep the query's meaning.
        new_url = appendUri(tempURI, "did=" + masterDid);
        Headers headers = Headers.of(new HashMap<>());
        Request request = new Request.Builder()
                .url(new_url.toURL()).headers(headers).get().build();

        Log.d("TAG", "apiGetStoredPassword: " + request);

        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                responseCallback.onResponseFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    // Success passes the unread Response on with flag 0; the callback owns reading
                    // and closing its body.
                    try {;
                        Log.d("SUCCESS: AuthApi ", "Get stored password: " + response.body());
                        responseCallback.onResponseSuccess(call, response,0);
                    } catch (Exception e) {
                        responseCallback.onResponseFailure(call, e);
                    }
                } else {
                    Log.d("ERROR: AuthApi ", response.message());
                    responseCallback.onResponseFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * API for GET password details
     *
     * @param signing_keys     Keys used to sign the request
     * @param url          url to stored password
     * @param key          key of the stored password entry
     * @param responseCallback Callback, with the server's response
     * @return a Call object
     * @throws Exception
     */
    public Call apiGetPasswordDetails(DidKeys signing_keys, String url, String key, ResponseCallback responseCallback) throws Exception {
        URI new_url = null;
        String tempURI = getURI("/fido/mobile/password", new HashMap<>()).toString();
        tempURI = appendUri(tempURI, "did=" + masterDid).toString();
        // url and key are escaped by appendUri, so a url that contains its own query or & stays
        // one parameter.
        tempURI = appendUri(tempURI, "url=" + url).toString();
        new_url = appendUri(tempURI, "key=" + key);
        Headers headers = Headers.of(new HashMap<>());
        Request request = new Request.Builder()
                .url(new_url.toURL()).headers(headers).get().build();

        Log.d("TAG", "apiPasswordDetail request: " + request);

        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                responseCallback.onResponseFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    try {
                        Log.d("SUCCESS: AuthApi ", "password deatil: " + response.body());
                        responseCallback.onResponseSuccess(call, response, 0);
                    } catch (Exception e) {
                        responseCallback.onResponseFailure(call, e);
                    }
                } else {
                    Log.d("ERROR: AuthApi ", response.message());
                    responseCallback.onResponseFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * API to get details of form fields
     *
     * @param signing_keys Keys used to sign the request
     * @param jsonObject jsonObject containing data to be posted
     * @param responseCallback Callback, with the server's response
     * @param flag flag -integer
     * @return a Call object
     * @throws Exception
     */
    public Call apiGetDetails(DidKeys signing_keys, JsonObject jsonObject, ResponseCallback responseCallback, int flag) throws Exception {
        String json = gson.toJson(jsonObject);
        URI uri = getURI("/fido/mobile/form", new HashMap<>());
        Headers headers = Headers.of(new HashMap<>());
        RequestBody body = RequestBody.create(json, DataCustodian.JSON);
        Request request = new Request.Builder().url(uri.toURL()).headers(headers).post(body).build();

        Log.d("request", "apimobileFormBegin request: " + request.toString());

        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                responseCallback.onResponseFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    try {
                        Log.d("SUCCESS: AuthApi ", "deatil: " + response.body());
                            // flag is passed back unchanged so the caller can tell apart the
                            // requests that share one callback.
                            responseCallback.onResponseSuccess(call, response, flag);
                    } catch (Exception e) {
                        responseCallback.onResponseFailure(call, e);
                    }
                } else {
                    Log.d("ERROR: AuthApi ", response.message());
                    responseCallback.onResponseFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * API for storing a new password entry
     *
     * @param signing_keys Keys used to sign the request
     * @param jsonObject jsonObject containing data to be posted
     * @param responseCallback Callback, with the server's response
     * @param flag flag -integer
     * @return a Call object
     * @throws Exception
     */
    public Call apiAddStore(DidKeys signing_keys, JsonObject jsonObject, ResponseCallback responseCallback, int flag) throws Exception {
        String json = gson.toJson(jsonObject);
        URI uri = getURI("/fido/mobile/store", new HashMap<>());
        Headers headers = Headers.of(new HashMap<>());
        RequestBody body = RequestBody.create(json, DataCustodian.JSON);
        Request request = new Request.Builder().url(uri.toURL()).headers(headers).post(body).build();

        Log.d("request", "apimobileFormBegin request: " + request.toString());

        // Signed after logging, so the log shows the request without the signature.
        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                responseCallback.onResponseFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    try {
                        Log.d("SUCCESS: AuthApi ", "deatil: " + response.body());
                            responseCallback.onResponseSuccess(call, response, flag);
                    } catch (Exception e) {
                        responseCallback.onResponseFailure(call, e);
                    }
                } else {
                    Log.d("ERROR: AuthApi ", response.message());
                    responseCallback.onResponseFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * API for removing a password entry
     *
     * @param signing_keys Keys used to sign the request
     * @param key Unique identifier for a password entry
     * @param category password category example :password
     * @param provider url of the password entry
     * @param responseCallback Callback, with the server's response
     * @param flag flag -integer
     * @return a Call object
     * @throws Exception
     */
    public Call apiRemoveStore(DidKeys signing_keys, String key, String category, String provider, ResponseCallback responseCallback, int flag) throws Exception {
        URI new_url = null;
        String tempURI = getURI("/fido/mobile/remove", new HashMap<>()).toString();
        // Parameters are added in the order key, category, did, url, each escaped by appendUri.
        tempURI = appendUri(tempURI, "key=" + key).toString();

        tempURI = appendUri(tempURI, "category=" + category).toString();

        tempURI = appendUri(tempURI, "did=" + masterDid).toString();

        new_url = appendUri(tempURI, "url=" + provider);


        Headers headers = Headers.of(new HashMap<>());
        // Sent as a DELETE with no body, signed like the other endpoints.
        Request request = new Request.Builder().url(new_url.toURL()).headers(headers).delete().build();

        Log.d("request", "apimobileFormBegin request: " + request.toString());

        request = CryptoKey.signRequest(request, signing_keys, masterDid);
        return doRequest(request, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                responseCallback.onResponseFailure(call, e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    try {
                        Log.d("SUCCESS: AuthApi ", "deatil: " + response.body());

                            responseCallback.onResponseSuccess(call, response, flag);

                    } catch (Exception e) {
                        responseCallback.onResponseFailure(call, e);
                    }
                } else {
                    Log.d("ERROR: AuthApi ", response.message());
                    responseCallback.onResponseFailure(call,
                            new IOException(response.message()));
                }
            }
        });
    }

    /**
     * It appends a query to a URL string, and returns the appended URL
     *
     * @param uri the URL you want to append the query to
     * @param appendQuery The name=value pair to append to the URI; the value is escaped
     * @return A new URI with the appended query string.
     */
    public static URI appendUri(String uri, String appendQuery) throws URISyntaxException {

        // Throws URISyntaxException if the text is not a valid URI.
        URI oldUri = new URI(uri);

        // The text after the first '=' is the value. HttpUrl escapes it, so an & or = inside it
        // stays part of the value. For example, ?a=1 plus b=x&y gives ?a=1&b=x%26y.
        int split = appendQuery.indexOf('=');
        URI newUri = HttpUrl.get(oldUri).newBuilder()
                .addQueryParameter(appendQuery.substring(0, split), appendQuery.substring(split + 1)).build().uri();
        return newUri;
    }

    /**
     * Parse server's response when requesting server challenge
     *
     * @param data Server's response
     * @return a pair consisting of AuthenticatorGetAssertionOptions as first and server's
     * challenge as second
     * @throws Exception
     */
    private Pair<AuthenticatorGetAssertionOptions, String> parsePublicKeyCredentialRequestOptions(
            ResponseBody data) throws Exception {
        byte[] body = data.bytes();
        // Jackson decodes CBOR byte strings as byte[] and small integers as Integer, which the
        // casts below rely on.
        Map contents = MAPPER.readValue(body, Map.class);
        LinkedHashMap publicKey = (LinkedHashMap)contents.get("publicKey");
        AuthenticatorGetAssertionOptions opts = new AuthenticatorGetAssertionOptions();
        // A missing allowCredentials leaves the list null, which the options object receives as
        // is.
        opts.allowCredentialDescriptorList =
                parseCredentialDescriptors(publicKey.get("allowCredentials"));
        // A missing rpId throws a NullPointerException, which the begin callback reports as a
        // failure.
        opts.rpId = publicKey.get("rpId").toString();
        // Anything other than "required", including an absent value, turns user verification off.
        opts.requireUserVerification =
                publicKey.getOrDefault("userVerification", "").toString().equals("required");
        /* parse the challenge using Jackson to get the base64 encoding */
        String challenge = WebSafeEncoder.webSafeBase64Encode((byte[])publicKey.get("challenge"));
        // The hash is computed here so it matches the clientDataJSON that apiAuthenticateComplete
        // rebuilds from the same challenge, origin and type.
        opts.clientDataHash = new ClientData(challenge, homeServer,
                ClientData.KeyType.get).getHash();
        return new Pair<>(opts, challenge);
    }

    /**
     * Parse server's response when requesting registration-challenge
     *
     * @param data Server challenge/rp data
     * @return a pair of AuthenticatorMakeCredentialOptions and challenge
     * @throws Exception
     */
    private Pair<AuthenticatorMakeCredentialOptions, String> parsePublicKeyCredentialCreationOptions(
            ResponseBody data) throws Exception {
        byte[] body = data.bytes();
        Map contents = MAPPER.readValue(body, Map.class);
        AuthenticatorMakeCredentialOptions opts = new AuthenticatorMakeCredentialOptions();
        // The cast assumes the mapper yields a HashMap for this entry; another Map type would
        // throw ClassCastException.
        Map publicKey = (HashMap)contents.get("publicKey");

        opts.userEntity = parseUser(publicKey.getOrDefault("user", null));
        opts.rpEntity = parseRp(publicKey.getOrDefault("rp", null));
        opts.credTypesAndPubKeyAlgs = parseParameters(
                publicKey.getOrDefault("pubKeyCredParams", null));
        opts.excludeCredentialDescriptorList = parseCredentialDescriptors(
                publicKey.getOrDefault("excludeCredentials", null));
        // Always requires verification, matching the required setting sent in apiRegisterBegin.
        opts.requireUserVerification = true;
        /* parse the challenge using Jackson to get the base64 encoding */
        String challenge_web64url = WebSafeEncoder.webSafeBase64Encode(
                (byte[])publicKey.get("challenge"));
        // The create type here must match apiRegisterComplete, which rebuilds clientDataJSON from
        // the same values.
        opts.clientDataHash = new ClientData(challenge_web64url, homeServer,
                ClientData.KeyType.create).getHash();
        return new Pair<>(opts, challenge_web64url);

    }

    /* ************ helper methods ************ */

    private RpEntity parseRp(Object rp) {
        if (rp != null) {
            Map rpMap = (Map) rp;
            RpEntity rpEntity = new RpEntity();
            // id and name must both be present, or toString throws.
            rpEntity.id = rpMap.get("id").toString();
            rpEntity.name = rpMap.get("name").toString();
            return rpEntity;
        }
        return null;
    }

    private List<PublicKeyCredentialDescriptor> parseCredentialDescriptors(
            Object credList) {
        if (credList != null) {
            List l = (List) credList;
            List<PublicKeyCredentialDescriptor> credentialDescriptorList =
                    new ArrayList<>();
            for (int i = 0; i < l.size(); i++) {
                Map seg = (Map)l.get(i);
                byte[] key_id = (byte[]) seg.get("id");
                // Every descriptor is typed public-key with no transports, whatever the server
                // sent.
                credentialDescriptorList.add(new PublicKeyCredentialDescriptor(
                        "public-key", key_id, null)); // no transports
            }
            return credentialDescriptorList;
        }
        return null;
    }

    private UserEntity parseUser(Object user) {
        if (user != null) {
            Map userMap = (Map) user;
            UserEntity userEntity = new UserEntity();
            // The user id stays raw bytes because the server sends it as a CBOR byte string.
            userEntity.id = (byte[])userMap.get("id");
            // name and displayName must both be present, or toString throws.
            userEntity.name = userMap.get("name").toString();
            userEntity.displayName = userMap.get("displayName").toString();
            return userEntity;
        }
        return null;
    }

    /**
     * Parse algorithm parameters
     *
     * @param params list of maps with "type" and "alg" entries
     * @return List of pairs of type and algorithm id
     */
    private List<Pair<String, Long>> parseParameters(Object params) {
        if (params != null) {
            List l = (List) params;
            List<Pair<String, Long>> parameters_list = new ArrayList<>();
            for(int i = 0; i < l.size(); i++) {
                Map seg = (Map)l.get(i);
                // The cast assumes the mapper gave an Integer; an alg value outside int range
                // would be a Long and throw before the try.
                int alg_long = (int) seg.get("alg");
                String type_string = seg.get("type").toString();
                try {
                    // The int widens to long, so negative COSE ids such as -7 stay -7.
                    parameters_list.add(new Pair<>(type_string, (long) alg_long));
                } catch(Exception e) {
                    Log.w("ALG", e.getMessage(), e);
                }
            }
            return parameters_list;
        }
        return null;
    }

    /**
     * Parse Fido public key
     *
     * @param cosePubKeyMap COSE public key map
     * @return map of key entries, integers as strings and byte values base64-encoded
     */
    private Map<String, String> getPublicKey(Object cosePubKeyMap) {
        LinkedHashMap keyData = (LinkedHashMap) cosePubKeyMap;
        Map<String, String> cosePublicKey = new HashMap<>();
        java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
        Set<String> keys = keyData.keySet();
        // The loop treats keys as strings; COSE maps with integer labels would throw
        // ClassCastException here.
        for (String key : keys) {
            Object value = keyData.get(key);
            try {
                // Values are tried as Integer first; a failed cast falls back to base64 of a byte
                // array, so any other type throws out of the catch.
                Integer intValue = (Integer) value;
                cosePublicKey.put(key, intValue.toString());
            } catch (Exception e) {
                cosePublicKey.put(key, encoder.encodeToString((byte[])value));
            }
        }

        return cosePublicKey;
    }

    /**
     * Parse FIDO response and return a list of fido credentials
     *
     * @param data FIDO server response
     * @return list of registered credentials
     * @throws IOException
     */
    private List<Credential> parseUserCredentials(ResponseBody data) throws IOException {
        byte[] body = data.bytes();
        Map contents = MAPPER.readValue(body, Map.class);
        List<Credential> updatedCredentials = new ArrayList<>();
        // A response without a credentials key gives an empty list, not an error.
        if (contents.containsKey("credentials")) {
            List<Map> credList = (List<Map>)contents.get("credentials");
            for (int i = 0; i < credList.size(); i++) {
                // Each credential keeps only the map's toString text, so its format follows
                // HashMap.toString.
                Map<String, String> publicKey = getPublicKey(credList.get(i).get("publicKey"));
                // Credential ids use standard base64 with padding, not the web-safe form used for
                // challenges.
                byte[] credId = ((byte[])credList.get(i).get("credId"));
                java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
                Credential c = new Credential(encoder.encodeToString(credId), publicKey.toString());
                updatedCredentials.add(c);
            }
        }
        return updatedCredentials;
    }

    public void threadSafeToast(final Context c, final String toast) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
