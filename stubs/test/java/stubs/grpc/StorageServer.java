// Stands in for the storage daemon that storage/Gateway talks to over plaintext gRPC (localhost:9200):
// an implementation of the generated StorageGrpc service (put, get, exist, list with a marker,
// delete), served on a free loopback port. The daemon keeps its objects in S3 buckets: here in the
// S3 replacement's. Calls other than a public get must carry a DidAuth; its signature is not checked.
package stubs.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import stubs.s3.S3Server;
import stubs.s3.S3Server.S3Object;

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
    private final S3Server s3;
    private Server server;

    public StorageServer(S3Server s3) {
        this.s3 = s3;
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

    public byte[] get(String bucket, String key) {
        return s3.get(bucket, key);
    }

    private static boolean refused(DidAuth auth, boolean has, StreamObserver<?> obs) {
        if (!has || auth.getDid().isEmpty()) {
            obs.onError(Status.UNAUTHENTICATED.withDescription("missing DID auth").asRuntimeException());
            return true;
        }
        return false;
    }

    private static ObjectInfo info(String bucket, String key, S3Object o) {
        return ObjectInfo.newBuilder().setId(ObjectIdentifier.newBuilder().setBucket(bucket).setKey(key))
                .setSize(o.body.length).setLastModified(Timestamp.newBuilder().setSeconds(o.lastModified.getTime() / 1000))
                .setEtag(o.etag).build();
    }

    @Override
    public void put(PutRequest request, StreamObserver<PutResponse> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        ByteString body = request.getObject().getBody();
        s3.put(request.getId().getBucket(), request.getId().getKey(), body.toByteArray());
        obs.onNext(PutResponse.newBuilder().setSize(body.size()).build());
        obs.onCompleted();
    }

    @Override
    public void get(GetRequest request, StreamObserver<tech.jalsafen.grpc_storage.Object> obs) {
        byte[] body = s3.get(request.getId().getBucket(), request.getId().getKey());
        if (body == null) {
            obs.onError(Status.NOT_FOUND.withDescription(request.getId().getKey()).asRuntimeException());
            return;
        }
        obs.onNext(tech.jalsafen.grpc_storage.Object.newBuilder().setBody(ByteString.copyFrom(body)).build());
        obs.onCompleted();
    }

    @Override
    public void exist(ExistRequest request, StreamObserver<ObjectInfo> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        S3Object o = s3.objects(request.getId().getBucket()).get(request.getId().getKey());
        if (o == null) {
            obs.onError(Status.NOT_FOUND.withDescription(request.getId().getKey()).asRuntimeException());
            return;
        }
        obs.onNext(info(request.getId().getBucket(), request.getId().getKey(), o));
        obs.onCompleted();
    }

    @Override
    public void list(ListRequest request, StreamObserver<ListResponse> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        String prefix = request.getPrefix();
        int max = request.getMaxSize() > 0 ? request.getMaxSize() : 1000;
        ListResponse.Builder resp = ListResponse.newBuilder();
        Map<String, S3Object> tail = request.getMarker().isEmpty() ? s3.objects(request.getBucket()).tailMap(prefix, true)
                : s3.objects(request.getBucket()).tailMap(request.getMarker(), false);
        for (Map.Entry<String, S3Object> e : tail.entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                if (e.getKey().compareTo(prefix) > 0) break;
                continue;
            }
            if (resp.getObjectsCount() == max) {
                resp.setNextMarker(resp.getObjects(max - 1).getId().getKey());
                break;
            }
            resp.addObjects(info(request.getBucket(), e.getKey(), e.getValue()));
        }
        obs.onNext(resp.build());
        obs.onCompleted();
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<Empty> obs) {
        if (refused(request.getAuth(), request.hasAuth(), obs)) return;
        s3.delete(request.getId().getBucket(), request.getId().getKey());
        obs.onNext(Empty.getDefaultInstance());
        obs.onCompleted();
    }
}
