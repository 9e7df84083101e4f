// Stands in for Amazon S3 as the AWS Android SDK's AmazonS3Client calls it (S3Utils, MultiSigHelper,
// the dstorage Aws* block classes, the updates AwsPublic* classes): path-style PUT, GET, HEAD and
// DELETE of objects and ListObjectsV2 with continuation tokens, kept in memory on a free loopback
// port. Every bucket exists; any credentials are accepted (signatures are not checked).
package stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class S3Server {
    private final Map<String, TreeMap<String, S3Object>> buckets = new HashMap<>();
    private HttpServer server;

    public static class S3Object {
        public final byte[] body;
        final String contentType;
        public final Date lastModified = new Date();
        public final String etag;

        S3Object(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
            this.etag = md5Hex(body);
        }
    }

    public synchronized S3Server start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void put(String bucket, String key, byte[] body) {
        bucket(bucket).put(key, new S3Object(body, "application/octet-stream"));
    }

    public synchronized byte[] get(String bucket, String key) {
        S3Object o = bucket(bucket).get(key);
        return o == null ? null : o.body;
    }

    public synchronized void delete(String bucket, String key) {
        bucket(bucket).remove(key);
    }

    /** A copy of the bucket's objects by key. */
    public synchronized TreeMap<String, S3Object> objects(String bucket) {
        return new TreeMap<>(bucket(bucket));
    }

    private TreeMap<String, S3Object> bucket(String name) {
        return buckets.computeIfAbsent(name, n -> new TreeMap<>());
    }

    private static String md5Hex(byte[] body) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String date(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Strips the aws-chunked framing ("size;chunk-signature=...\r\n data \r\n") of a streaming upload. */
    private static byte[] unchunk(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int eol = pos;
            while (raw[eol] != '\r') eol++;
            String header = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) break;
            out.write(raw, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucketName = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] in = readAll(ex.getRequestBody());
        synchronized (this) {
            TreeMap<String, S3Object> bucket = bucket(bucketName);
            if (key.isEmpty() && "GET".equals(method)) {
                send(ex, 200, "application/xml", list(bucketName, bucket, q).getBytes(StandardCharsets.UTF_8));
            } else if ("PUT".equals(method) && !key.isEmpty()) {
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
                byte[] body = (sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked")) ? unchunk(in) : in;
                // User metadata (x-amz-meta-* headers) and any Content-MD5 header are ignored
                // here, while S3 stores the metadata, returns it on GET and HEAD, and rejects a
                // body whose MD5 does not match with BadDigest.
                S3Object obj = new S3Object(body, ex.getRequestHeaders().getFirst("Content-Type"));
                bucket.put(key, obj);
                ex.getResponseHeaders().add("ETag", "\"" + obj.etag + "\"");
                send(ex, 200, null, new byte[0]);
            } else if (("GET".equals(method) || "HEAD".equals(method)) && !key.isEmpty()) {
                S3Object obj = bucket.get(key);
                if (obj == null) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.", path);
                    return;
                }
                ex.getResponseHeaders().add("ETag", "\"" + obj.etag + "\"");
                ex.getResponseHeaders().add("Last-Modified", date(obj.lastModified, "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
                if ("HEAD".equals(method)) {
                    ex.getResponseHeaders().add("Content-Type", obj.contentType == null ? "application/octet-stream" : obj.contentType);
                    ex.getResponseHeaders().add("Content-Length", String.valueOf(obj.body.length));
                    ex.sendResponseHeaders(200, -1);
                    ex.close();
                } else {
                    // A Range header is ignored and the whole body always comes back with 200,
                    // whereas S3 answers a satisfiable range with 206 and only those bytes.
                    send(ex, 200, obj.contentType == null ? "application/octet-stream" : obj.contentType, obj.body);
                }
            } else if ("DELETE".equals(method) && !key.isEmpty()) {
                bucket.remove(key);
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                // Bucket-level PUT and DELETE and every POST, such as starting a multipart upload,
                // end here with 405 in this stub, while S3 would create or delete the bucket or
                // run the multipart call.
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", path);
            }
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String list(String name, TreeMap<String, S3Object> bucket, Map<String, String> q) throws IOException {
        String prefix = q.getOrDefault("prefix", "");
        // The list-type and delimiter parameters are ignored, so every bucket GET answers in
        // ListObjectsV2 form with no CommonPrefixes grouping, and max-keys is not capped at 1000
        // as S3 caps it.
        int max = Integer.parseInt(q.getOrDefault("max-keys", "1000"));
        boolean urlEncode = "url".equals(q.get("encoding-type"));
        String token = q.get("continuation-token");
        String after = token != null ? new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8) : q.get("start-after");
        StringBuilder contents = new StringBuilder();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, S3Object> e : (after == null ? bucket : bucket.tailMap(after, false)).entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            if (count == max) {
                truncated = true;
                break;
            }
            S3Object o = e.getValue();
            contents.append("<Contents><Key>").append(xml(urlEncode ? URLEncoder.encode(e.getKey(), "UTF-8") : e.getKey()))
                    .append("</Key><LastModified>").append(date(o.lastModified, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                    .append("</LastModified><ETag>&quot;").append(o.etag).append("&quot;</ETag><Size>").append(o.body.length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            count++;
            last = e.getKey();
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
        x.append("<Name>").append(xml(name)).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix>");
        if (token != null) x.append("<ContinuationToken>").append(xml(token)).append("</ContinuationToken>");
        if (truncated) {
            x.append("<NextContinuationToken>")
                    .append(Base64.getEncoder().encodeToString(last.getBytes(StandardCharsets.UTF_8))).append("</NextContinuationToken>");
        }
        if (urlEncode) x.append("<EncodingType>url</EncodingType>");
        x.append("<KeyCount>").append(count).append("</KeyCount><MaxKeys>").append(max).append("</MaxKeys><IsTruncated>")
                .append(truncated).append("</IsTruncated>").append(contents).append("</ListBucketResult>");
        return x.toString();
    }

    private static void error(HttpExchange ex, int status, String code, String message, String resource) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Resource>" + xml(resource) + "</Resource><RequestId>0</RequestId></Error>";
        send(ex, status, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("x-amz-request-id", "0");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
