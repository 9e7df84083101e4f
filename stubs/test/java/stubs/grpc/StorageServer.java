// Stands in for the storage daemon that storage/Gateway talks to over plaintext gRPC (localhost:9200):
// an in-memory implementation of the generated StorageGrpc service (put, get, exist, list with a
// marker, delete), served on a free loopback port. Calls other than a public get must carry a
// DidAuth; its signature is not checked.
package stubs.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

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

public class StorageServer extends StorageGrpc.StorageImplBase {
    /** Objects by "bucket/key", kept sorted so listing pages in key order. */
    private final TreeMap<String, Stored> objects = new TreeMap<>();
    private Server server;

    private static class Stored {
        final ObjectIdentifier id;
        final ByteString body;
        final long modified = System.currentTimeMillis() / 1000;

        Stored(ObjectIdentifier id, ByteString body) {
            this.id = id;
            this.body = body;
        }
    }

    public synchronized StorageServer start() throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                .maxInboundMessageSize(Integer.MAX_VALUE).addService(this).build().start();
        return this;
    }

    public int port() {
        return server.getPort();
    }

    /** host:port, the form of the code's "localhost:9200". */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        server.shutdownNow();
    }

    public synchronized byte[] get(String bucket, String key) {
        Stored s = objects.get(bucket + "/" + key);
        return s == null ? null : s.body.toByteArray();
    }

    private static String path(ObjectIdentifier id) {
        return id.getBucket() + "/" + id.getKey();
    }

    private static boolean refused(DidAuth auth, boolean has, StreamObserver<?> obs) {
        if (!has || auth.getDid().isEmpty()) {
            obs.onError(Status.UNAUTHENTICATED.withDescription("missing DID auth").asRuntimeException());
            return true;
        }
        return false;
    }

    private static ObjectInfo info(Stored s) {
        String etag;
        try {
            etag = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.body.toByteArray())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return ObjectInfo.newBuilder().setId(s.id).setSize(s.body.size())
                .setLastModified(Timestamp.newBuilder().setSeconds(s.modified)).setEtag(etag).build();
    }

    @Override
    public void put(PutRequest request, StreamObserver<PutResponse> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        ByteString body = request.getObject().getBody();
        synchronized (this) {
            objects.put(path(request.getId()), new Stored(request.getId(), body));
        }
        obs.onNext(PutResponse.newBuilder().setSize(body.size()).build());
        obs.onCompleted();
    }

    @Override
    public void get(GetRequest request, StreamObserver<tech.jalsafen.grpc_storage.Object> obs) {
        Stored s;
        synchronized (this) {
            s = objects.get(path(request.getId()));
        }
        if (s == null) {
            obs.onError(Status.NOT_FOUND.withDescription(path(request.getId())).asRuntimeException());
            return;
        }
        obs.onNext(tech.jalsafen.grpc_storage.Object.newBuilder().setBody(s.body).build());
        obs.onCompleted();
    }

    @Override
    public void exist(ExistRequest request, StreamObserver<ObjectInfo> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        Stored s;
        synchronized (this) {
            s = objects.get(path(request.getId()));
        }
        if (s == null) {
            obs.onError(Status.NOT_FOUND.withDescription(path(request.getId())).asRuntimeException());
            return;
        }
        obs.onNext(info(s));
        obs.onCompleted();
    }

    @Override
    public void list(ListRequest request, StreamObserver<ListResponse> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        String from = request.getBucket() + "/" + request.getPrefix();
        int max = request.getMaxSize() > 0 ? request.getMaxSize() : 1000;
        ListResponse.Builder resp = ListResponse.newBuilder();
        synchronized (this) {
            Map<String, Stored> tail = request.getMarker().isEmpty() ? objects.tailMap(from, true)
                    : objects.tailMap(request.getBucket() + "/" + request.getMarker(), false);
            for (Map.Entry<String, Stored> e : tail.entrySet()) {
                if (!e.getKey().startsWith(from)) {
                    if (e.getKey().compareTo(from) > 0) break;
                    continue;
                }
                if (resp.getObjectsCount() == max) {
                    resp.setNextMarker(resp.getObjects(max - 1).getId().getKey());
                    break;
                }
                resp.addObjects(info(e.getValue()));
            }
        }
        obs.onNext(resp.build());
        obs.onCompleted();
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<Empty> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        synchronized (this) {
            objects.remove(path(request.getId()));
        }
        obs.onNext(Empty.getDefaultInstance());
        obs.onCompleted();
    }
}
