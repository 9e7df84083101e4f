// Stands in for Stellar Horizon: the HTTP API (accounts, payments and their event stream, transactions, strict-receive
// paths, offers, assets, fee stats, transaction submission) over the in-memory Ledger, on a free loopback port.
// One ledger serves several network passphrases, one per URL prefix (url(passphrase)).
package stubs.horizon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.stellar.sdk.CreateAccountOperation;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Memo;
import org.stellar.sdk.MemoHash;
import org.stellar.sdk.MemoId;
import org.stellar.sdk.MemoReturnHash;
import org.stellar.sdk.MemoText;
import org.stellar.sdk.Network;
import org.stellar.sdk.TimeBounds;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;
import org.stellar.sdk.Util;
import org.stellar.sdk.xdr.DecoratedSignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HorizonServer {
    private static final Pattern PREFIX = Pattern.compile("^/n(\\d+)(/.*)?$");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Ledger ledger;
    private final KeyPair root;
    private final List<Network> networks = new ArrayList<>();
    private volatile boolean stopped;

    private HorizonServer(String passphrase) throws IOException {
        networks.add(new Network(passphrase));
        // The genesis account holds all lumens; its seed is the hash of the passphrase, as on a new network.
        root = KeyPair.fromSecretSeed(Util.hash(passphrase.getBytes(StandardCharsets.UTF_8)));
        ledger = new Ledger(root.getAccountId(), Ledger.stroops("100000000000"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a ledger whose plain url() answers for the test network's passphrase. */
    public static HorizonServer start() {
        return start(Network.TESTNET.getNetworkPassphrase());
    }

    public static HorizonServer start(String passphrase) {
        try {
            return new HorizonServer(passphrase);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Base64 envelope XDR of the successful transaction with this hash, or null. */
    public String envelope(String hash) {
        synchronized (ledger) {
            Ledger.Tx tx = ledger.txByHash.get(hash);
            return tx != null && tx.successful ? tx.envelope : null;
        }
    }

    /** The address that answers (and checks signatures) for this network passphrase, on the same ledger. */
    public synchronized String url(String passphrase) {
        for (int i = 0; i < networks.size(); i++) {
            if (networks.get(i).getNetworkPassphrase().equals(passphrase)) {
                return i == 0 ? url() : url() + "/n" + i;
            }
        }
        networks.add(new Network(passphrase));
        return url() + "/n" + (networks.size() - 1);
    }

    /** Creates and funds an account from the genesis account; returns the transaction hash. */
    public String createAccount(String accountId, String nativeBalance) {
        final long seq;
        synchronized (ledger) {
            seq = ledger.accounts.get(root.getAccountId()).seq;
        }
        Transaction tx = new TransactionBuilder(new org.stellar.sdk.Account(root.getAccountId(), seq), networks.get(0))
                .addOperation(new CreateAccountOperation.Builder(accountId, nativeBalance).build())
                .setBaseFee(Ledger.BASE_FEE)
                .setTimeout(0)
                .build();
        tx.sign(root);
        Ledger.Submission s = ledger.submit(tx.toEnvelopeXdrBase64(), networks.get(0));
        if (s.status != 200) {
            throw new IllegalStateException("create account refused: " + s.body);
        }
        return s.body.get("hash").getAsString();
    }

    /**
     * Puts an amount of an asset ("native" or "CODE:ISSUER") on an account, opening its trust line if needed, as an
     * issuer would; for issuers the tests can't sign for.
     */
    public void credit(String accountId, String asset, String amount) {
        synchronized (ledger) {
            Ledger.Account a = ledger.accounts.get(accountId);
            if (a == null || (!Ledger.NATIVE.equals(asset) && !ledger.accounts.containsKey(Ledger.issuer(asset)))) {
                throw new IllegalArgumentException("no account for " + accountId + " / " + asset);
            }
            long stroops = Ledger.stroops(amount);
            if (Ledger.NATIVE.equals(asset)) {
                ledger.accounts.get(root.getAccountId()).balance -= stroops;
                a.balance += stroops;
            } else if (!accountId.equals(Ledger.issuer(asset))) {
                Ledger.Line line = a.lines.get(asset);
                if (line == null) {
                    line = new Ledger.Line();
                    line.limit = Long.MAX_VALUE;
                    line.authorized = true;
                    a.lines.put(asset, line);
                }
                line.balance += stroops;
            }
            a.lastModified = ledger.ledgerSeq;
            ledger.notifyAll();
        }
    }

    /** Places a sell offer (assets "native" or "CODE:ISSUER", price in buying per selling); returns its id. */
    public long addOffer(String sellerId, String selling, String buying, String amount, String price) {
        BigDecimal p = new BigDecimal(price).stripTrailingZeros();
        BigInteger n = p.unscaledValue();
        BigInteger d = BigInteger.TEN.pow(Math.max(0, p.scale()));
        if (p.scale() < 0) {
            n = n.multiply(BigInteger.TEN.pow(-p.scale()));
        }
        BigInteger g = n.gcd(d);
        synchronized (ledger) {
            return ledger.addOffer(sellerId, selling, buying, Ledger.stroops(amount),
                    n.divide(g).intValueExact(), d.divide(g).intValueExact());
        }
    }

    public void stop() {
        stopped = true;
        synchronized (ledger) {
            ledger.notifyAll();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Network network = networks.get(0);
            String prefix = "";
            Matcher m = PREFIX.matcher(path);
            if (m.matches()) {
                int i = Integer.parseInt(m.group(1));
                synchronized (this) {
                    network = i < networks.size() ? networks.get(i) : null;
                }
                prefix = "/n" + i;
                path = m.group(2) == null ? "/" : m.group(2);
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(query(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + prefix;
            String[] seg = path.replaceAll("^/+|/+$", "").split("/");
            boolean stream = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("text/event-stream");
            if (network == null) {
                send(ex, notFound());
            } else if ("POST".equals(ex.getRequestMethod()) && path.matches("/transactions/?")) {
                Ledger.Submission s = ledger.submit(q.get("tx"), network);
                send(ex, s.status, s.body);
            } else if (seg[0].isEmpty()) {
                send(ex, 200, root(network));
            } else if (seg[0].equals("accounts") && seg.length == 2) {
                JsonObject a;
                synchronized (ledger) {
                    Ledger.Account acct = ledger.accounts.get(seg[1]);
                    a = acct == null ? null : account(acct, base);
                }
                send(ex, a == null ? notFound() : ok(a));
            } else if (seg[0].equals("payments") && seg.length == 1
                    || seg[0].equals("accounts") && seg.length == 3 && seg[2].equals("payments")) {
                String account = seg.length == 3 ? seg[1] : null;
                if (stream) {
                    stream(ex, account, q.get("cursor"));
                } else {
                    send(ex, 200, page(base + path, q, payments(account, Long.MIN_VALUE)));
                }
            } else if (seg[0].equals("transactions") && seg.length == 2) {
                JsonObject t;
                synchronized (ledger) {
                    Ledger.Tx tx = ledger.txByHash.get(seg[1]);
                    t = tx == null ? null : transaction(tx, base);
                }
                send(ex, t == null ? notFound() : ok(t));
            } else if (seg[0].equals("transactions") && seg.length == 1
                    || seg[0].equals("accounts") && seg.length == 3 && seg[2].equals("transactions")) {
                send(ex, 200, page(base + path, q, transactions(seg.length == 3 ? seg[1] : null,
                        "true".equals(q.get("include_failed")), base)));
            } else if (seg[0].equals("offers") && seg.length == 1
                    || seg[0].equals("accounts") && seg.length == 3 && seg[2].equals("offers")) {
                send(ex, 200, page(base + path, q, offers(seg.length == 3 ? seg[1] : q.get("seller"),
                        q.get("selling"), q.get("buying"), base)));
            } else if (path.matches("/paths/strict-receive/?")) {
                send(ex, 200, paths(q));
            } else if (seg[0].equals("assets") && seg.length == 1) {
                send(ex, 200, page(base + path, q, assets(q.get("asset_code"), q.get("asset_issuer"))));
            } else if (seg[0].equals("fee_stats") && seg.length == 1) {
                send(ex, 200, feeStats());
            } else {
                send(ex, notFound());
            }
        } catch (RuntimeException e) {
            send(ex, Ledger.problem(400, "bad_request", "Bad Request", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private static Ledger.Submission ok(JsonObject body) {
        Ledger.Submission s = new Ledger.Submission();
        s.status = 200;
        s.body = body;
        return s;
    }

    private static Ledger.Submission notFound() {
        return Ledger.problem(404, "not_found", "Resource Missing",
                "The resource at the url requested was not found.  This usually occurs for one of two reasons:"
                        + "  The url requested is not valid, or no data in our database could be found with the"
                        + " parameters provided.");
    }

    private static void send(HttpExchange ex, Ledger.Submission s) throws IOException {
        send(ex, s.status, s.body);
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/hal+json; charset=utf-8" : "application/problem+json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                try {
                    q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return q;
    }

    private static JsonObject link(String href) {
        JsonObject l = new JsonObject();
        l.addProperty("href", href);
        return l;
    }

    // ---- pages and the payments stream ----

    /** One page of records (sorted by paging token) after the cursor, in the order and up to the limit asked. */
    private static JsonObject page(String self, Map<String, String> q, List<JsonObject> all) {
        boolean desc = "desc".equals(q.get("order"));
        int limit = q.containsKey("limit") ? Math.min(200, Integer.parseInt(q.get("limit"))) : 10;
        String cursor = q.get("cursor");
        List<JsonObject> ordered = new ArrayList<>(all);
        if (desc) {
            Collections.reverse(ordered);
        }
        JsonArray records = new JsonArray();
        String last = cursor;
        for (JsonObject r : ordered) {
            String token = r.get("paging_token").getAsString();
            if (records.size() < limit && (cursor == null || cursor.isEmpty()
                    || (desc ? compareTokens(token, cursor) < 0 : !"now".equals(cursor) && compareTokens(token, cursor) > 0))) {
                records.add(r);
                last = token;
            }
        }
        JsonObject links = new JsonObject();
        links.add("self", link(self + "?" + pageQuery(q, cursor)));
        // A "next" link is added only when the page is full, and no "prev" link is ever added,
        // while Horizon's pages always carry self, next and prev links, even when a page comes
        // back short or empty.
        if (records.size() == limit) {
            links.add("next", link(self + "?" + pageQuery(q, last)));
        }
        JsonObject embedded = new JsonObject();
        embedded.add("records", records);
        JsonObject page = new JsonObject();
        page.add("_links", links);
        page.add("_embedded", embedded);
        return page;
    }

    private static String pageQuery(Map<String, String> q, String cursor) {
        Map<String, String> m = new TreeMap<>(q);
        if (cursor == null) {
            m.remove("cursor");
        } else {
            m.put("cursor", cursor);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            try {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException x) {
                throw new IllegalStateException(x);
            }
        }
        return sb.toString();
    }

    private static int compareTokens(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private List<JsonObject> payments(String account, long after) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (ledger) {
            for (Ledger.Op op : ledger.ops) {
                if (op.id > after && (account == null || op.accounts.contains(account))) {
                    list.add(op.json);
                }
            }
        }
        return list;
    }

    /** Server-sent events: the payments after the cursor, then each new one as it is applied. */
    private void stream(HttpExchange ex, String account, String cursor) throws IOException {
        long last;
        synchronized (ledger) {
            last = cursor == null || cursor.isEmpty() ? 0 : "now".equals(cursor)
                    ? (ledger.ops.isEmpty() ? 0 : ledger.ops.get(ledger.ops.size() - 1).id) : Long.parseLong(cursor);
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write("retry: 1000\nevent: open\ndata: \"hello\"\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
            while (!stopped) {
                List<JsonObject> fresh = payments(account, last);
                if (fresh.isEmpty()) {
                    synchronized (ledger) {
                        try {
                            ledger.wait(5000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    fresh = payments(account, last);
                    if (fresh.isEmpty()) {
                        // Keeps the client's idle timer from reconnecting; the SDK ignores "hello".
                        out.write("data: \"hello\"\n\n".getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
                for (JsonObject r : fresh) {
                    String token = r.get("paging_token").getAsString();
                    out.write(("id: " + token + "\ndata: " + r + "\n\n").getBytes(StandardCharsets.UTF_8));
                    last = Long.parseLong(token);
                }
                out.flush();
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    // ---- resources ----

    private JsonObject root(Network network) {
        JsonObject r = new JsonObject();
        synchronized (ledger) {
            // Both version fields hold a fixed "stub" and the protocol numbers below are a fixed
            // 20, unlike Horizon, which reports the versions of its own build and of the Stellar
            // Core it follows and the protocol that core actually runs.
            r.addProperty("horizon_version", "stub");
            r.addProperty("core_version", "stub");
            r.addProperty("ingest_latest_ledger", ledger.ledgerSeq);
            r.addProperty("history_latest_ledger", ledger.ledgerSeq);
            r.addProperty("history_latest_ledger_closed_at", Ledger.isoTime(ledger.closedAt));
            r.addProperty("history_elder_ledger", 1);
            r.addProperty("core_latest_ledger", ledger.ledgerSeq);
        }
        r.addProperty("network_passphrase", network.getNetworkPassphrase());
        r.addProperty("current_protocol_version", 20);
        r.addProperty("supported_protocol_version", 20);
        r.addProperty("core_supported_protocol_version", 20);
        return r;
    }

    private JsonObject account(Ledger.Account a, String base) {
        JsonObject o = new JsonObject();
        JsonObject links = new JsonObject();
        for (String l : new String[] {"transactions", "operations", "payments", "effects", "offers", "trades"}) {
            links.add(l, link(base + "/accounts/" + a.id + "/" + l));
        }
        links.add("self", link(base + "/accounts/" + a.id));
        o.add("_links", links);
        o.addProperty("id", a.id);
        o.addProperty("account_id", a.id);
        o.addProperty("sequence", Long.toString(a.seq));
        o.addProperty("subentry_count", ledger.subentries(a));
        if (!a.homeDomain.isEmpty()) {
            o.addProperty("home_domain", a.homeDomain);
        }
        if (a.inflationDest != null) {
            o.addProperty("inflation_destination", a.inflationDest);
        }
        o.addProperty("last_modified_ledger", a.lastModified);
        o.addProperty("last_modified_time", Ledger.isoTime(ledger.closedAt));
        JsonObject th = new JsonObject();
        th.addProperty("low_threshold", a.low);
        th.addProperty("med_threshold", a.med);
        th.addProperty("high_threshold", a.high);
        o.add("thresholds", th);
        o.add("flags", flags(a.flags));
        JsonArray balances = new JsonArray();
        for (Map.Entry<String, Ledger.Line> e : a.lines.entrySet()) {
            JsonObject b = new JsonObject();
            b.addProperty("balance", Ledger.amount(e.getValue().balance));
            b.addProperty("limit", Ledger.amount(e.getValue().limit));
            b.addProperty("buying_liabilities", Ledger.amount(ledger.buyingLiabilities(a.id, e.getKey())));
            b.addProperty("selling_liabilities", Ledger.amount(ledger.sellingLiabilities(a.id, e.getKey())));
            b.addProperty("last_modified_ledger", a.lastModified);
            b.addProperty("is_authorized", e.getValue().authorized);
            b.addProperty("is_authorized_to_maintain_liabilities", e.getValue().authorized);
            // Clawback is always reported as off here, whatever the issuer's flags say, whereas
            // Horizon reads it from the trust line's own clawback flag.
            b.addProperty("is_clawback_enabled", false);
            Ledger.putAsset(b, "", e.getKey());
            balances.add(b);
        }
        JsonObject nat = new JsonObject();
        nat.addProperty("balance", Ledger.amount(a.balance));
        nat.addProperty("buying_liabilities", Ledger.amount(ledger.buyingLiabilities(a.id, Ledger.NATIVE)));
        nat.addProperty("selling_liabilities", Ledger.amount(ledger.sellingLiabilities(a.id, Ledger.NATIVE)));
        nat.addProperty("asset_type", Ledger.NATIVE);
        balances.add(nat);
        o.add("balances", balances);
        JsonArray signers = new JsonArray();
        for (Map.Entry<String, Integer> e : a.signers.entrySet()) {
            signers.add(signer(e.getKey(), e.getValue()));
        }
        signers.add(signer(a.id, a.masterWeight));
        o.add("signers", signers);
        // The data map is always empty in this stub, while Horizon lists the account's data
        // entries with their values in base64.
        o.add("data", new JsonObject());
        o.addProperty("num_sponsoring", 0);
        o.addProperty("num_sponsored", 0);
        o.addProperty("paging_token", a.id);
        return o;
    }

    private static JsonObject signer(String key, int weight) {
        JsonObject s = new JsonObject();
        s.addProperty("weight", weight);
        s.addProperty("key", key);
        // Every signer is labelled as an ed25519 key, unlike Horizon, which also reports hash-x
        // and pre-authorized transaction signers under their own types.
        s.addProperty("type", "ed25519_public_key");
        return s;
    }

    private static JsonObject flags(int flags) {
        JsonObject f = new JsonObject();
        f.addProperty("auth_required", (flags & 1) != 0);
        f.addProperty("auth_revocable", (flags & 2) != 0);
        f.addProperty("auth_immutable", (flags & 4) != 0);
        f.addProperty("auth_clawback_enabled", (flags & 8) != 0);
        return f;
    }

    private List<JsonObject> transactions(String account, boolean includeFailed, String base) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (ledger) {
            for (Ledger.Tx tx : ledger.txs) {
                if ((tx.successful || includeFailed) && (account == null || account.equals(tx.tx.getSourceAccount())
                        || involves(tx, account))) {
                    list.add(transaction(tx, base));
                }
            }
        }
        return list;
    }

    private boolean involves(Ledger.Tx tx, String account) {
        for (Ledger.Op op : ledger.ops) {
            if (op.tx == tx && op.accounts.contains(account)) {
                return true;
            }
        }
        for (org.stellar.sdk.Operation op : tx.tx.getOperations()) {
            if (account.equals(op.getSourceAccount())) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject transaction(Ledger.Tx t, String base) {
        JsonObject o = new JsonObject();
        JsonObject links = new JsonObject();
        links.add("self", link(base + "/transactions/" + t.hash));
        links.add("account", link(base + "/accounts/" + t.tx.getSourceAccount()));
        // This operations link and the offer and account links built from the same base point at
        // routes that handle() answers with 404 here, whereas Horizon serves them.
        links.add("operations", link(base + "/transactions/" + t.hash + "/operations"));
        o.add("_links", links);
        o.addProperty("id", t.hash);
        o.addProperty("paging_token", Long.toString(t.id));
        o.addProperty("successful", t.successful);
        o.addProperty("hash", t.hash);
        o.addProperty("ledger", t.ledger);
        o.addProperty("created_at", t.createdAt);
        o.addProperty("source_account", t.tx.getSourceAccount());
        o.addProperty("source_account_sequence", Long.toString(t.tx.getSequenceNumber()));
        // The fee account is always the source account, so fee-bump transactions are not told
        // apart as Horizon tells them apart, and the inner or fee-bump fields Horizon adds for
        // them are never written.
        o.addProperty("fee_account", t.tx.getSourceAccount());
        o.addProperty("fee_charged", Long.toString(t.feeCharged));
        o.addProperty("max_fee", Long.toString(t.tx.getFee()));
        o.addProperty("operation_count", t.tx.getOperations().length);
        o.addProperty("envelope_xdr", t.envelope);
        // Only the envelope and result XDR are given; Horizon's transaction records also carry
        // result_meta_xdr and fee_meta_xdr, which this stub never writes.
        o.addProperty("result_xdr", t.result);
        JsonArray sigs = new JsonArray();
        for (DecoratedSignature s : t.tx.getSignatures()) {
            sigs.add(Base64.getEncoder().encodeToString(s.getSignature().getSignature()));
        }
        o.add("signatures", sigs);
        TimeBounds tb = t.tx.getTimeBounds();
        if (tb != null) {
            JsonObject bounds = new JsonObject();
            bounds.addProperty("min_time", tb.getMinTime().toString());
            bounds.addProperty("max_time", tb.getMaxTime().toString());
            JsonObject pre = new JsonObject();
            pre.add("timebounds", bounds);
            o.add("preconditions", pre);
        }
        Memo memo = t.tx.getMemo();
        if (memo instanceof MemoText) {
            o.addProperty("memo_type", "text");
            o.addProperty("memo", ((MemoText) memo).getText());
            o.addProperty("memo_bytes", Base64.getEncoder().encodeToString(((MemoText) memo).getBytes()));
        } else if (memo instanceof MemoId) {
            o.addProperty("memo_type", "id");
            o.addProperty("memo", ((MemoId) memo).getId().toString());
        } else if (memo instanceof MemoHash || memo instanceof MemoReturnHash) {
            o.addProperty("memo_type", memo instanceof MemoHash ? "hash" : "return");
            o.addProperty("memo", Base64.getEncoder().encodeToString(memo instanceof MemoHash
                    ? ((MemoHash) memo).getBytes() : ((MemoReturnHash) memo).getBytes()));
        } else {
            o.addProperty("memo_type", "none");
        }
        return o;
    }

    private List<JsonObject> offers(String seller, String selling, String buying, String base) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (ledger) {
            List<Ledger.Offer> sorted = new ArrayList<>(ledger.offers);
            sorted.sort((a, b) -> Long.compare(a.id, b.id));
            for (Ledger.Offer of : sorted) {
                if ((seller == null || seller.equals(of.seller)) && (selling == null || selling.equals(of.selling))
                        && (buying == null || buying.equals(of.buying))) {
                    JsonObject o = new JsonObject();
                    JsonObject links = new JsonObject();
                    links.add("self", link(base + "/offers/" + of.id));
                    links.add("offer_maker", link(base + "/accounts/" + of.seller));
                    o.add("_links", links);
                    o.addProperty("id", Long.toString(of.id));
                    o.addProperty("paging_token", Long.toString(of.id));
                    o.addProperty("seller", of.seller);
                    JsonObject s = new JsonObject();
                    Ledger.putAsset(s, "", of.selling);
                    o.add("selling", s);
                    JsonObject b = new JsonObject();
                    Ledger.putAsset(b, "", of.buying);
                    o.add("buying", b);
                    o.addProperty("amount", Ledger.amount(of.amount));
                    JsonObject r = new JsonObject();
                    r.addProperty("n", of.n);
                    r.addProperty("d", of.d);
                    o.add("price_r", r);
                    o.addProperty("price", new BigDecimal(of.n).divide(new BigDecimal(of.d), 7,
                            java.math.RoundingMode.HALF_UP).toPlainString());
                    o.addProperty("last_modified_ledger", of.lastModified);
                    o.addProperty("last_modified_time", Ledger.isoTime(ledger.closedAt));
                    list.add(o);
                }
            }
        }
        return list;
    }

    private JsonObject paths(Map<String, String> q) {
        String destination = "native".equals(q.get("destination_asset_type")) ? Ledger.NATIVE
                : q.get("destination_asset_code") + ":" + q.get("destination_asset_issuer");
        long amount = Ledger.stroops(q.get("destination_amount"));
        if (amount <= 0) {
            throw new IllegalArgumentException("destination_amount must be positive");
        }
        JsonArray records = new JsonArray();
        synchronized (ledger) {
            Set<String> sources = new HashSet<>();
            Ledger.Account payer = q.containsKey("source_account") ? ledger.accounts.get(q.get("source_account")) : null;
            if (q.containsKey("source_assets")) {
                for (String s : q.get("source_assets").split(",")) {
                    if (!s.isEmpty()) {
                        sources.add(s);
                    }
                }
            } else if (payer != null) {
                sources.add(Ledger.NATIVE);
                sources.addAll(payer.lines.keySet());
            }
            for (Ledger.Path p : ledger.strictReceivePaths(sources, destination, amount)) {
                if (payer != null && ledger.available(payer, p.source) < p.sourceAmount) {
                    continue;
                }
                JsonObject r = new JsonObject();
                Ledger.putAsset(r, "source_", p.source);
                r.addProperty("source_amount", Ledger.amount(p.sourceAmount));
                Ledger.putAsset(r, "destination_", destination);
                r.addProperty("destination_amount", Ledger.amount(amount));
                JsonArray path = new JsonArray();
                for (String a : p.path) {
                    JsonObject j = new JsonObject();
                    Ledger.putAsset(j, "", a);
                    path.add(j);
                }
                r.add("path", path);
                records.add(r);
            }
        }
        JsonObject embedded = new JsonObject();
        embedded.add("records", records);
        JsonObject page = new JsonObject();
        page.add("_links", new JsonObject());
        page.add("_embedded", embedded);
        return page;
    }

    private List<JsonObject> assets(String code, String issuer) {
        Map<String, long[]> stats = new TreeMap<>();
        synchronized (ledger) {
            for (Ledger.Account a : ledger.accounts.values()) {
                for (Map.Entry<String, Ledger.Line> e : a.lines.entrySet()) {
                    long[] s = stats.computeIfAbsent(e.getKey(), k -> new long[4]);
                    int i = e.getValue().authorized ? 0 : 1;
                    s[i]++;
                    s[i + 2] += e.getValue().balance;
                }
            }
            List<JsonObject> list = new ArrayList<>();
            for (Map.Entry<String, long[]> e : stats.entrySet()) {
                String assetCode = e.getKey().substring(0, e.getKey().indexOf(':'));
                String assetIssuer = Ledger.issuer(e.getKey());
                if ((code != null && !code.equals(assetCode)) || (issuer != null && !issuer.equals(assetIssuer))) {
                    continue;
                }
                long[] s = e.getValue();
                JsonObject o = new JsonObject();
                Ledger.putAsset(o, "", e.getKey());
                o.addProperty("paging_token", assetCode + "_" + assetIssuer + "_" + o.get("asset_type").getAsString());
                o.addProperty("num_accounts", s[0]);
                o.addProperty("num_claimable_balances", 0);
                o.addProperty("num_liquidity_pools", 0);
                o.addProperty("num_contracts", 0);
                o.addProperty("num_archived_contracts", 0);
                o.addProperty("amount", Ledger.amount(s[2]));
                JsonObject accounts = new JsonObject();
                accounts.addProperty("authorized", s[0]);
                accounts.addProperty("authorized_to_maintain_liabilities", 0);
                accounts.addProperty("unauthorized", s[1]);
                o.add("accounts", accounts);
                JsonObject balances = new JsonObject();
                balances.addProperty("authorized", Ledger.amount(s[2]));
                balances.addProperty("authorized_to_maintain_liabilities", Ledger.amount(0));
                balances.addProperty("unauthorized", Ledger.amount(s[3]));
                o.add("balances", balances);
                for (String zero : new String[] {"claimable_balances_amount", "liquidity_pools_amount",
                        "contracts_amount", "archived_contracts_amount"}) {
                    o.addProperty(zero, Ledger.amount(0));
                }
                Ledger.Account ia = ledger.accounts.get(assetIssuer);
                o.add("flags", flags(ia == null ? 0 : ia.flags));
                JsonObject links = new JsonObject();
                if (ia != null && !ia.homeDomain.isEmpty()) {
                    links.add("toml", link("https://" + ia.homeDomain + "/.well-known/stellar.toml"));
                }
                o.add("_links", links);
                list.add(o);
            }
            return list;
        }
    }

    /** Fee statistics over the last 100 transactions, per operation, as Horizon reports them. */
    private JsonObject feeStats() {
        List<Long> charged = new ArrayList<>();
        List<Long> bids = new ArrayList<>();
        long lastLedger;
        long lastLedgerOps = 0;
        synchronized (ledger) {
            lastLedger = ledger.ledgerSeq;
            // Statistics cover the last 100 transactions kept, however many ledgers they span,
            // whereas Horizon computes them over its most recent ledgers.
            List<Ledger.Tx> txs = ledger.txs.subList(Math.max(0, ledger.txs.size() - 100), ledger.txs.size());
            for (Ledger.Tx t : txs) {
                int n = t.tx.getOperations().length;
                charged.add(t.feeCharged / n);
                bids.add(t.tx.getFee() / n);
                if (t.ledger == lastLedger) {
                    lastLedgerOps += n;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("last_ledger", Long.toString(lastLedger));
        o.addProperty("last_ledger_base_fee", Long.toString(Ledger.BASE_FEE));
        // Capacity usage here is the last ledger's operation count divided by a fixed 1000 (for
        // example, 3 operations give "0.003"), while Horizon divides by the capacity that the
        // network configures for a ledger.
        o.addProperty("ledger_capacity_usage", BigDecimal.valueOf(lastLedgerOps, 3).toPlainString());
        o.add("fee_charged", distribution(charged));
        o.add("max_fee", distribution(bids));
        return o;
    }

    private static JsonObject distribution(List<Long> values) {
        List<Long> v = new ArrayList<>(values);
        if (v.isEmpty()) {
            v.add(Ledger.BASE_FEE);
        }
        Collections.sort(v);
        Map<Long, Integer> counts = new HashMap<>();
        long mode = v.get(0);
        for (Long x : v) {
            counts.merge(x, 1, Integer::sum);
            if (counts.get(x) > counts.get(mode)) {
                mode = x;
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("max", Long.toString(v.get(v.size() - 1)));
        d.addProperty("min", Long.toString(v.get(0)));
        d.addProperty("mode", Long.toString(mode));
        for (int p : new int[] {10, 20, 30, 40, 50, 60, 70, 80, 90, 95, 99}) {
            int i = Math.max(0, (int) Math.ceil(p / 100.0 * v.size()) - 1);
            d.addProperty("p" + p, Long.toString(v.get(i)));
        }
        return d;
    }
}
