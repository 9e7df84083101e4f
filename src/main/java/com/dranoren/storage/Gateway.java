/*
 * Sends bucket-and-key object requests (put, get, exist, list, delete) to a storage service over
 * gRPC, and obtains storage authorization over an HTTP API. The gRPC channel, stub and port are
 * static, so every instance shares one connection. getStub binds that connection on first use, and
 * start or bindStub replace it. Most requests carry a DidAuth block that signs a timestamped text
 * with the instance's app keys, so those calls need an instance built from a DerivedKeyClient.
 * getConfig and autoAuthorize are static and chain through callbacks: a failed authorize triggers
 * auto-authorization, then a retry.
 */
package com.dranoren.storage;

import android.content.Context;
import android.util.Log;

import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.DidAuthApiCallback;
import com.dranoren.dlt.DidAuthClientApi;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.KeyClientApplication;
import com.dranoren.dlt.SharedPrefs;
import com.dranoren.dlt.SuccessResponse;
import com.dranoren.dlt.SystemProperties;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Call;

import tech.jalsafen.grpc_storage.DeleteRequest;
import tech.jalsafen.grpc_storage.DidAuth;
import tech.jalsafen.grpc_storage.ExistRequest;
import tech.jalsafen.grpc_storage.GetRequest;
import tech.jalsafen.grpc_storage.ListRequest;
import tech.jalsafen.grpc_storage.ListResponse;
import tech.jalsafen.grpc_storage.ObjectIdentifier;
import tech.jalsafen.grpc_storage.ObjectInfo;
import tech.jalsafen.grpc_storage.PutRequest;
import tech.jalsafen.grpc_storage.PutResponse;
import tech.jalsafen.grpc_storage.StorageGrpc;

public class Gateway {
    /**
     * SharedPrefs key for a cached flag that becomes true once an authorize response reports a
     * positive size limit; getConfig reads it to decide whether to send the OYP proof.
     */
    private static final String CACHED_AUTH_PREFS_KEY = "dstorage/clearshare/auth";

    private static final String TAG = "Gateway";
    private static final String METADATA_SERVER = "staging.metadata.example:443";
    private String contractSet = null;

    /**
     * Static and shared by all instances; only bindStub writes it, and bindStub also replaces the
     * channel it wraps.
     */
    private static StorageGrpc.StorageStub asyncStub;
    /**
     * One libsodium binding reused for every signature, on both the instance and the static path.
     */
    private static final LazySodiumAndroid lazySodium = new LazySodiumAndroid(new SodiumAndroid());
    private static ManagedChannel channel;
    /**
     * Kept per instance, so a second Gateway calling start rebinds the shared channel again.
     */
    private boolean started = false;

    /**
     * Stays 0 until the first bindStub sets the default; nothing else in this class assigns it, so
     * later binds reuse that value.
     */
    private static long port;

    private DidAuthClientApi billingApi;
    private DidKeys signingKeys;
    private String homeServer;

    Gateway() {
    }

    /**
     * The key client supplies the home server and app keys that every signed request depends on.
     */
    Gateway(DerivedKeyClient keyClient, String contractSetId) {
        billingApi = new DidAuthClientApi(keyClient);
        this.homeServer = keyClient.getHomeServer();
        this.signingKeys = keyClient.getAppKeys();
        this.contractSet = contractSetId;
    }

    /**
     * Leaves signingKeys and homeServer null, so on such an instance only downloadPublic can build
     * its request; getStorageDid and the signed builders dereference signingKeys.
     */
    Gateway(String contractSetId) {
        this.contractSet = contractSetId;
    }

    Gateway(DerivedKeyClient keyClient) {
        this(keyClient, null);
    }

    public String getStorageDid() {
        return signingKeys.getDid();
    }

    /**
     * The first call per instance rebinds the shared channel even if getStub already created one;
     * later calls return at once.
     */
    public void start(String metadataStorageDir) throws Exception {
        if (started) {
            return;
        }
        started = true;
        bindStub();
    }

    /**
     * Synchronized on the class so that concurrent first callers bind one channel rather than
     * several.
     */
    private static synchronized StorageGrpc.StorageStub getStub() {
        if (asyncStub == null) {
            bindStub();
        }
        return asyncStub;
    }

    /**
     * Replaces the static channel, shutting down the previous one.
     */
    private static void bindStub() {
        // Fall back to the default local storage daemon port.
        if (channel == null && port == 0) {
            port = 9200;
        }

        Log.d(TAG, String.format("Connecting channel to localhost at %d", port));
        // The old channel is kept until the new stub is installed, so callers switch to the new
        // stub before the previous channel shuts down; gRPC shutdown lets calls already started on
        // it finish but refuses new ones.
        ManagedChannel previous = channel;
        // The target is whatever SharedPrefs.server returns for the app given the fallback string,
        // e.g. localhost:9200 on the first bind; usePlaintext means this channel has no TLS.
        channel =
                ManagedChannelBuilder.forTarget(SharedPrefs.server(KeyClientApplication.getInstance(),
                                String.format("localhost:%d", port)))
                        .usePlaintext()
                        .maxInboundMessageSize(Integer.MAX_VALUE) // blocks are 4 MiB and more
                        .build();
        asyncStub = StorageGrpc.newStub(channel);
        if (previous != null) {
            previous.shutdown();
        }
    }

    private static ObjectIdentifier getObjectId(String bucket, String key) {
        return ObjectIdentifier.newBuilder().setBucket(bucket).setKey(key).build();
    }

    /**
     * ByteString.copyFrom copies upBytes, so changing the array after upload returns does not
     * alter the request.
     */
    private static tech.jalsafen.grpc_storage.Object getObject(byte[] upBytes) {
        return tech.jalsafen.grpc_storage.Object.newBuilder().setBody(ByteString.copyFrom(upBytes)).build();
    }

    private PutRequest buildPutRequest(ObjectIdentifier objId, tech.jalsafen.grpc_storage.Object object) {
        return PutRequest.newBuilder().setId(objId).setObject(object).setAuth(this.buildDidAuth()).build();
    }

    /**
     * Signs the text date=<instant>00;svc=swt, where the instant is Instant.toString with T turned
     * into a space and Z into 0. An instant ending T10:15:30.123Z gives a text ending
     * 10:15:30.123000;svc=swt. Instant.toString drops a zero fraction, so one ending T10:15:30Z
     * gives 10:15:30000, and the text length varies.
     */
    private DidAuth buildDidAuth() {
        Instant baseTs = Instant.now();
        long now = baseTs.toEpochMilli();

        // Keeps whole seconds only, with nanos left at 0: 12345678 ms becomes 12345 s, while the
        // signed text keeps the sub-second part.
        Timestamp ts = Timestamp.newBuilder().setSeconds(now / 1000).build();

        String sTs = baseTs.toString().replace('T', ' ').replace('Z','0');
        String plainInput = String.format("date=%s00;svc=swt", sTs);
        byte[] toSign = plainInput.getBytes(StandardCharsets.UTF_8);

        // libsodium crypto_sign writes the 64-byte signature followed by the message, so the
        // buffer needs the message length plus 64, and the signature field carries both.
        byte[] signedMessage = new byte[toSign.length + 64];

        boolean success = lazySodium.cryptoSign(signedMessage,toSign,toSign.length,signingKeys.getKeys().getSecretKey().getAsBytes());
        if (!success){
            Log.e("GATEWAY-SIGN","Could not sign your message.");
        }

        return DidAuth.newBuilder()
                .setHomeServer(String.format("https://%s",homeServer))
                .setDate(ts)
                .setDid(signingKeys.getDid())
                .setMsgBytes(ByteString.copyFrom(toSign))
                .setSignature(ByteString.copyFrom(signedMessage))
                .build();
    }

    /**
     * Static copy of the instance builder for callers without a Gateway, taking the keys and home
     * server as arguments; the signed text has the same format.
     */
    private static DidAuth buildDidAuth(DidKeys signingKeys, String homeServer) {
        Instant baseTs = Instant.now();
        long now = baseTs.toEpochMilli();

        Timestamp ts = Timestamp.newBuilder().setSeconds(now / 1000).build();

        String sTs = baseTs.toString().replace('T', ' ').replace('Z','0');
        String plainInput = String.format("date=%s00;svc=swt", sTs);
        byte[] toSign = plainInput.getBytes(StandardCharsets.UTF_8);

        byte[] signedMessage = new byte[toSign.length + 64];

        boolean success = lazySodium.cryptoSign(signedMessage,toSign,toSign.length,signingKeys.getKeys().getSecretKey().getAsBytes());
        if (!success){
            Log.e("GATEWAY-SIGN","Could not sign your message.");
        }

        return DidAuth.newBuilder()
                .setHomeServer(String.format("https://%s", homeServer))
                .setDate(ts)
                .setDid(signingKeys.getDid())
                .setMsgBytes(ByteString.copyFrom(toSign))
                .setSignature(ByteString.copyFrom(signedMessage))
                .build();
    }

    private GetRequest buildGetRequest(String bucket, String key) {
        return GetRequest.newBuilder().setId(getObjectId(bucket, key)).setAuth(buildDidAuth()).build();
    }

    private ExistRequest buildExistRequest(String bucket, String key) {
        return ExistRequest.newBuilder()
                .setId(getObjectId(bucket, key))
                .setAuth(buildDidAuth())
                .build();
    }

    private DeleteRequest buildDeleteRequest(String bucket, String key) {
        return DeleteRequest.newBuilder()
                .setId(getObjectId(bucket, key))
                .setAuth(buildDidAuth())
                .build();
    }

    /**
     * No auth is set, so no signature is made, and this works on an instance without keys.
     */
    private GetRequest buildUnauthenticatedGetRequest(String bucket, String key) {
        return GetRequest.newBuilder().setId(getObjectId(bucket, key)).build();
    }

    /**
     * Defaults to false when the key was never saved, so the first getConfig sends the OYP proof.
     */
    private static boolean haveClearShareAuth(Context context) {
        return SharedPrefs.getInstance(context)
                .getBoolean(CACHED_AUTH_PREFS_KEY, false);
    }

    private static void saveClearShareAuth(Context context, boolean authResult) {
        SharedPrefs.getInstance(context)
                .saveBoolean(CACHED_AUTH_PREFS_KEY, authResult);
    }

    /**
     * Posts an auto-authorization request to the billing endpoint. The message binds the OYP DID,
     * the same timestamp format as DidAuth and the device serial, and is signed with the OYP key,
     * while signingKeys authenticate the HTTP post itself. The result reaches callback through
     * DidAuthApiCallback.
     */
    public static void autoAuthorize(DerivedKeyClient keyClient,
                                     DidAuthClientApi api,
                                     DidKeys signingKeys,
                                     Function<SuccessResponse, Void> callback,
                                     StorageConfig config)
    {
        Instant baseTs = Instant.now();
        String sTs = baseTs.toString().replace('T', ' ').replace('Z','0');
        String plainInput = String.format("oypDid=%s;date=%s00;serial=%s",
                keyClient.getOypDid(),
                sTs,
                SystemProperties.getSerialNumber());

        Log.d(TAG, "Auto-authorizing ClearSHARE with " + plainInput);

        Map<String, Object> params = new HashMap<>();
        params.put("message", plainInput);
        params.put("oypSignature", keyClient.oypSignMessage(plainInput));
        params.put("enabled", true);
        // Storage class, space, region and size come from the caller's config; getConfig passes
        // StorageConfig.getBasicConfig().
        params.put("storageClass", config.getStorageClass());
        params.put("spaceClass", config.getStorageSpace());
        params.put("geo", config.getGeolocation());
        params.put("size", config.getSize());

        api.post("/id/billing/autoclearshare", signingKeys, params,
                new DidAuthApiCallback(callback, "autoAuthorizeClearShare", SuccessResponse.class, api));
    }

    /**
     * Requests the storage authorization for purpose clearshare and returns the OkHttp Call of
     * this first post only; results arrive through callback. A null response triggers
     * autoAuthorize with the basic config. If that succeeds, a fresh getConfig runs whose Call is
     * not returned to this caller; if it fails, the callback gets null.
     */
    public static Call getConfig(DerivedKeyClient keyClient, Function<StorageAuth, Void> callback) {
        DidKeys signingKeys = keyClient.getAppKeys();
        DidAuthClientApi api = new DidAuthClientApi(keyClient);
        String homeServer = keyClient.getHomeServer();

        Map<String, Object> params = new HashMap<>();
        DidAuth didAuth = buildDidAuth(signingKeys, homeServer);

        params.put("did", didAuth.getDid());
        params.put("message", didAuth.getMsg());
        // The signature bytes are libsodium's combined output, so this Base64 string encodes the
        // 64-byte signature followed by the signed text.
        params.put("signature", Base64.getEncoder().encodeToString(didAuth.getSignature().toByteArray()));
        params.put("purpose", "clearshare");
        params.put("reference", "");

        // The OYP proof is attached only until an earlier call has cached a positive size.
        if (!haveClearShareAuth(keyClient.getAppContext())) {
            Log.d(TAG, "Creating OYP message for auto-authorize of ClearSHARE");
            Instant baseTs = Instant.now();
            String sTs = baseTs.toString().replace('T', ' ').replace('Z','0');
            String plainInput = String.format("oypDid=%s;date=%s00;serial=%s",
                    keyClient.getOypDid(),
                    sTs,
                    SystemProperties.getSerialNumber());

            params.put("oypMessage", plainInput);
            params.put("oypSignature", keyClient.oypSignMessage(plainInput));
        }

        return api.post("/id/did/authorize", signingKeys, params,
                new DidAuthApiCallback<>(authResponse -> {
                   if (authResponse != null) {
                       Log.d(TAG, String.format("Caching result of storage config API auth: %.2f", authResponse.getLimitations().getSize()));
                       // Caches size > 0: a size of 0.00 stores false, so the next getConfig
                       // attaches the OYP proof again.
                       saveClearShareAuth(keyClient.getAppContext(), authResponse.getLimitations().getSize() > 0);
                       callback.apply(authResponse);
                   } else {
                       Log.d(TAG, "The initial config request failed; probably the user hasn't been approved.");
                       // Re-enters getConfig from inside the callback, so the retry, not this
                       // call, invokes the original callback.
                       autoAuthorize(keyClient, api,
                               signingKeys,
                               success -> {
                                   if (success == null || ! success.isSuccess()) {
                                       Log.i(TAG, "Error trying to auto-register the ClearSHARE billing via OYP.");
                                       callback.apply(null);
                                   } else {
                                       getConfig(keyClient, callback);
                                   }
                                   return null;
                               },
                               StorageConfig.getBasicConfig()
                       );
                   }

                   return null;
                }, "clearShareAuthConfigCheck", StorageAuth.class, api));
    }

    /**
     * Runs asynchronously: the put is signed with this instance's keys, and respObs receives the
     * PutResponse or the error.
     */
    public void upload(
            String bucket, String key, byte[] upBytes, StreamObserver<PutResponse> respObs) {
        ObjectIdentifier objId = getObjectId(bucket, key);
        tech.jalsafen.grpc_storage.Object object = getObject(upBytes);
        PutRequest putRequest = buildPutRequest(objId, object);
        getStub().put(putRequest, respObs);
    }

    /**
     * Unsigned get, the only object call here that needs no keys.
     */
    public void downloadPublic(
            String bucket, String key, StreamObserver<tech.jalsafen.grpc_storage.Object> respObs)
    {
        GetRequest getRequest = buildUnauthenticatedGetRequest(bucket, key);
        getStub().get(getRequest, respObs);
    }

    public void download(String bucket, String key, StreamObserver<tech.jalsafen.grpc_storage.Object> respObs) {
        GetRequest getRequest = buildGetRequest(bucket, key);
        getStub().get(getRequest, respObs);
    }

    public void exists(String bucket, String key, StreamObserver<ObjectInfo> resp) {
        Log.d(TAG, String.format("Exists request is being dispatched for %s: %s.", bucket, key));
        ExistRequest existRequest = buildExistRequest(bucket, key);
        getStub().exist(existRequest, resp);
    }

    /**
     * Pages are capped at 1000 entries; a null continuationToken asks for the first page, and a
     * non-null one is sent as the marker.
     */
    private ListRequest buildListRequest(String bucket, String prefix, String continuationToken) {
        ListRequest.Builder listReqBldr =
                ListRequest.newBuilder()
                        .setBucket(bucket)
                        .setPrefix(prefix)
                        .setMaxSize(1000);
        if (continuationToken != null) {
            listReqBldr.setMarker(continuationToken);
        }
        return listReqBldr.setAuth(buildDidAuth()).build();
    }

    public void listObjects(
            String bucket,
            String prefix,
            String continuationToken,
            StreamObserver<ListResponse> respObs) {
        ListRequest listRequest = buildListRequest(bucket, prefix, continuationToken);
        getStub().list(listRequest, respObs);
    }

    public void delete(String bucket, String key, StreamObserver<Empty> respObs) {
        DeleteRequest deleteRequest = buildDeleteRequest(bucket, key);
        getStub().delete(deleteRequest, respObs);
    }

    /**
     * Does nothing; the static channel stays open for other instances and later calls.
     */
    public void stop() {
    }
}
