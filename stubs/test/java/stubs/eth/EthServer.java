// Stands in for an Ethereum-style JSON-RPC node (Infura for ERC20Token, the BNB chain's data seed for
// BinanceSmartChain) and for the Etherscan account API (module=account, action=txlist/tokentx) that
// the jfyg replacement reads. One server per chain, on a free loopback port, with an in-memory
// ledger: signed raw transactions are decoded with web3j, their sender recovered from the
// signature, and ETH transfers and ERC-20 transfer(address,uint256) calls applied.
package stubs.eth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The seeding and reading methods and both request paths synchronize on the instance, so a test
 * can seed and read the ledger while a client calls in. start must run before port, url or stop.
 * POST bodies, single or batched, go through rpc and call. Any GET, whatever its path, is answered
 * as an Etherscan account query over the same transaction log.
 */
public class EthServer {
    private static final String TRANSFER = "a9059cbb";
    private static final String BALANCE_OF = "70a08231";
    private static final String DECIMALS = "313ce567";
    private static final BigInteger ETH_GAS = BigInteger.valueOf(21000);
    private static final BigInteger TOKEN_GAS = BigInteger.valueOf(52000);

    private final long chainId;
    private final Gson gson = new Gson();
    private final Map<String, BigInteger> balances = new HashMap<>();
    private final Map<String, BigInteger> nonces = new HashMap<>();
    /** Each sender's transaction count in mined blocks ("latest"); a sent transaction is pending until the next one arrives. */
    private final Map<String, BigInteger> mined = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Tx> byHash = new LinkedHashMap<>();
    /**
     * This is fixed at one gwei until setGasPrice changes it, whereas a real node's price follows
     * demand.
     */
    private BigInteger gasPrice = BigInteger.valueOf(1_000_000_000L);
    private HttpServer server;

    private static class Token {
        String name, symbol;
        int decimals;
        final Map<String, BigInteger> balances = new HashMap<>();
    }

    private static class Tx {
        String hash, from, to, input, contract, tokenTo;
        BigInteger nonce, value, tokenValue, gas, gasPrice, gasUsed;
        long block, timeStamp;
        boolean ok;
    }

    public EthServer(long chainId) {
        this.chainId = chainId;
    }

    public synchronized EthServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** JSON-RPC address; the Etherscan API is under url() + "api". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void fund(String address, BigInteger wei) {
        balances.merge(key(address), wei, BigInteger::add);
    }

    public synchronized void addToken(String contract, String name, String symbol, int decimals) {
        Token t = new Token();
        t.name = name;
        t.symbol = symbol;
        t.decimals = decimals;
        tokens.put(key(contract), t);
    }

    /** Credits units (the token's smallest unit) to a holder of a token added with addToken. */
    public synchronized void fundToken(String contract, String address, BigInteger units) {
        tokens.get(key(contract)).balances.merge(key(address), units, BigInteger::add);
    }

    public synchronized BigInteger balance(String address) {
        return balances.getOrDefault(key(address), BigInteger.ZERO);
    }

    public synchronized BigInteger tokenBalance(String contract, String address) {
        return tokens.get(key(contract)).balances.getOrDefault(key(address), BigInteger.ZERO);
    }

    public synchronized void setGasPrice(BigInteger wei) {
        gasPrice = wei;
    }

    private static String key(String address) {
        return address == null ? null : Numeric.prependHexPrefix(address).toLowerCase();
    }

    private static String hex(BigInteger v) {
        return Numeric.encodeQuantity(v);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                JsonElement req = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
                if (req.isJsonArray()) {
                    JsonArray out = new JsonArray();
                    for (JsonElement r : req.getAsJsonArray()) {
                        out.add(rpc(r.getAsJsonObject()));
                    }
                    body = out.toString();
                } else {
                    body = rpc(req.getAsJsonObject()).toString();
                }
            } else {
                body = gson.toJson(account(query(ex.getRequestURI().getRawQuery())));
            }
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonObject rpc(JsonObject req) {
        JsonObject resp = new JsonObject();
        resp.addProperty("jsonrpc", "2.0");
        resp.add("id", req.get("id"));
        JsonArray params = req.has("params") ? req.getAsJsonArray("params") : new JsonArray();
        try {
            resp.add("result", gson.toJsonTree(call(req.get("method").getAsString(), params)));
        } catch (IllegalStateException | IllegalArgumentException e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", -32000);
            err.addProperty("message", e.getMessage());
            resp.add("error", err);
        }
        return resp;
    }

    private synchronized Object call(String method, JsonArray params) {
        switch (method) {
            case "web3_clientVersion":
                return "StubEth/" + chainId;
            case "eth_chainId":
                return hex(BigInteger.valueOf(chainId));
            case "net_version":
                return String.valueOf(chainId);
            case "eth_gasPrice":
                return hex(gasPrice);
            case "eth_blockNumber":
                // Each accepted transaction gets its own block, so the block number equals the
                // number of transactions so far. A real chain's blocks hold any number of
                // transactions and keep coming with none.
                return hex(BigInteger.valueOf(byHash.size()));
            case "eth_getBalance":
                return hex(balance(params.get(0).getAsString()));
            case "eth_getTransactionCount":
                return hex((params.size() > 1 && params.get(1).getAsString().equals("pending") ? nonces : mined)
                        .getOrDefault(key(params.get(0).getAsString()), BigInteger.ZERO));
            // The estimate ignores data and value. It gives a fixed 21000 for an address not added
            // as a token and 52000 for a token, where a real node simulates the call.
            case "eth_estimateGas": {
                JsonObject tx = params.get(0).getAsJsonObject();
                return hex(tx.has("to") && tokens.containsKey(key(tx.get("to").getAsString())) ? TOKEN_GAS : ETH_GAS);
            }
            case "eth_call":
                return ethCall(params.get(0).getAsJsonObject());
            case "eth_sendRawTransaction":
                return apply(params.get(0).getAsString());
            case "eth_getTransactionReceipt":
                return receipt(byHash.get(params.get(0).getAsString().toLowerCase()));
            default:
                // rpc turns this into error code -32000, while geth reports -32601 for a method
                // that does not exist.
                throw new IllegalArgumentException("the method " + method + " does not exist/is not available");
        }
    }

    private String ethCall(JsonObject call) {
        Token token = tokens.get(key(call.get("to").getAsString()));
        String data = Numeric.cleanHexPrefix(call.has("data") ? call.get("data").getAsString() : call.get("input").getAsString());
        // A call to any address not added with addToken returns empty data, with no contract code
        // run.
        if (token == null) {
            return "0x";
        }
        if (data.startsWith(BALANCE_OF)) {
            String holder = "0x" + data.substring(8 + 24, 8 + 64);
            return Numeric.toHexStringWithPrefixZeroPadded(token.balances.getOrDefault(holder, BigInteger.ZERO), 64);
        }
        if (data.startsWith(DECIMALS)) {
            return Numeric.toHexStringWithPrefixZeroPadded(BigInteger.valueOf(token.decimals), 64);
        }
        throw new IllegalStateException("execution reverted");
    }

    private String apply(String raw) {
        mined.putAll(nonces); // the transactions pending so far are mined before this one is taken
        RawTransaction decoded = TransactionDecoder.decode(raw);
        if (!(decoded instanceof SignedRawTransaction)) {
            throw new IllegalStateException("transaction is not signed");
        }
        SignedRawTransaction signed = (SignedRawTransaction) decoded;
        String from;
        try {
            from = key(signed.getFrom());
        } catch (java.security.SignatureException e) {
            throw new IllegalStateException("invalid sender");
        }
        Long txChain = signed.getChainId();
        if (txChain == null || txChain != chainId) { // unprotected (pre-EIP-155) transactions are refused, as nodes do
            throw new IllegalStateException("invalid chain id");
        }
        BigInteger nonce = nonces.getOrDefault(from, BigInteger.ZERO);
        if (signed.getNonce().compareTo(nonce) < 0) {
            throw new IllegalStateException("nonce too low");
        }
        // A future nonce is refused here, where geth keeps such a transaction queued until the gap
        // is filled.
        if (signed.getNonce().compareTo(nonce) > 0) {
            throw new IllegalStateException("nonce too high");
        }
        String to = key(signed.getTo());
        Token token = tokens.get(to);
        BigInteger gasUsed = token != null ? TOKEN_GAS : ETH_GAS;
        if (signed.getGasLimit().compareTo(gasUsed) < 0) {
            throw new IllegalStateException("intrinsic gas too low");
        }
        BigInteger balance = balance(from);
        if (balance.compareTo(signed.getGasLimit().multiply(signed.getGasPrice()).add(signed.getValue())) < 0) {
            throw new IllegalStateException("insufficient funds for gas * price + value");
        }
        Tx tx = new Tx();
        tx.hash = Hash.sha3(raw).toLowerCase();
        tx.from = from;
        tx.to = to;
        tx.nonce = nonce;
        tx.value = signed.getValue();
        tx.input = Numeric.prependHexPrefix(signed.getData() == null ? "" : signed.getData());
        tx.gas = signed.getGasLimit();
        tx.gasPrice = signed.getGasPrice();
        tx.gasUsed = gasUsed;
        tx.block = byHash.size() + 1;
        tx.timeStamp = System.currentTimeMillis() / 1000;
        tx.ok = true;

        BigInteger fee = gasUsed.multiply(signed.getGasPrice());
        balances.put(from, balance.subtract(fee).subtract(tx.value));
        balances.merge(to, tx.value, BigInteger::add);
        nonces.put(from, nonce.add(BigInteger.ONE));
        String data = Numeric.cleanHexPrefix(tx.input);
        if (token != null && data.startsWith(TRANSFER) && data.length() >= 8 + 128) {
            tx.contract = to;
            tx.tokenTo = "0x" + data.substring(8 + 24, 8 + 64);
            tx.tokenValue = new BigInteger(data.substring(8 + 64, 8 + 128), 16);
            BigInteger held = token.balances.getOrDefault(from, BigInteger.ZERO);
            // A transfer beyond the holder's tokens reverts: gas is spent, no tokens move.
            tx.ok = held.compareTo(tx.tokenValue) >= 0;
            if (tx.ok) {
                token.balances.put(from, held.subtract(tx.tokenValue));
                token.balances.merge(tx.tokenTo, tx.tokenValue, BigInteger::add);
            }
        } else if (token != null) {
            tx.ok = false;
        }
        byHash.put(tx.hash, tx);
        return tx.hash;
    }

    private static String blockHash(long block) {
        return Hash.sha3(Numeric.toHexStringWithPrefixZeroPadded(BigInteger.valueOf(block), 64));
    }

    private Map<String, Object> receipt(Tx tx) {
        if (tx == null) {
            return null;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("transactionHash", tx.hash);
        r.put("transactionIndex", "0x0");
        r.put("blockHash", blockHash(tx.block));
        r.put("blockNumber", hex(BigInteger.valueOf(tx.block)));
        r.put("from", tx.from);
        r.put("to", tx.to);
        r.put("cumulativeGasUsed", hex(tx.gasUsed));
        r.put("gasUsed", hex(tx.gasUsed));
        r.put("contractAddress", null);
        // Logs stay empty even for token transfers, unlike a real receipt, which carries the
        // contract's Transfer events.
        r.put("logs", new ArrayList<>());
        r.put("logsBloom", Numeric.toHexStringWithPrefixZeroPadded(BigInteger.ZERO, 512));
        r.put("status", tx.ok ? "0x1" : "0x0");
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return q;
    }

    /** Etherscan's account module: txlist (normal transactions) and tokentx (ERC-20 transfers). */
    private synchronized Map<String, Object> account(Map<String, String> q) {
        String action = q.get("action");
        String address = key(q.get("address"));
        List<Map<String, String>> result = new ArrayList<>();
        Map<String, Object> resp = new LinkedHashMap<>();
        if (!"account".equals(q.get("module")) || !("txlist".equals(action) || "tokentx".equals(action)) || address == null) {
            resp.put("status", "0");
            resp.put("message", "NOTOK");
            resp.put("result", "Error! Missing Or invalid Module name");
            return resp;
        }
        // Etherscan's page, offset, startblock and endblock parameters are ignored here. Every
        // matching transaction comes back in one list, oldest first unless sort=desc.
        String contract = key(q.get("contractaddress"));
        for (Tx tx : byHash.values()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("blockNumber", String.valueOf(tx.block));
            row.put("timeStamp", String.valueOf(tx.timeStamp));
            row.put("hash", tx.hash);
            row.put("nonce", tx.nonce.toString());
            row.put("blockHash", blockHash(tx.block));
            row.put("transactionIndex", "0");
            if ("txlist".equals(action)) {
                if (!address.equals(tx.from) && !address.equals(tx.to)) continue;
                row.put("from", tx.from);
                row.put("to", tx.to);
                row.put("value", tx.value.toString());
                row.put("isError", tx.ok ? "0" : "1");
                row.put("txreceipt_status", tx.ok ? "1" : "0");
                row.put("input", tx.input);
                row.put("contractAddress", "");
            } else {
                if (tx.contract == null || !tx.ok || (!address.equals(tx.from) && !address.equals(tx.tokenTo))) continue;
                if (contract != null && !contract.equals(tx.contract)) continue;
                Token token = tokens.get(tx.contract);
                row.put("from", tx.from);
                row.put("contractAddress", tx.contract);
                row.put("to", tx.tokenTo);
                row.put("value", tx.tokenValue.toString());
                row.put("tokenName", token.name);
                row.put("tokenSymbol", token.symbol);
                row.put("tokenDecimal", String.valueOf(token.decimals));
                row.put("input", "deprecated");
            }
            row.put("gas", tx.gas.toString());
            row.put("gasPrice", tx.gasPrice.toString());
            row.put("gasUsed", tx.gasUsed.toString());
            row.put("cumulativeGasUsed", tx.gasUsed.toString());
            row.put("confirmations", String.valueOf(byHash.size() - tx.block + 1));
            result.add(row);
        }
        if ("desc".equals(q.get("sort"))) {
            java.util.Collections.reverse(result);
        }
        resp.put("status", result.isEmpty() ? "0" : "1");
        resp.put("message", result.isEmpty() ? "No transactions found" : "OK");
        resp.put("result", result);
        return resp;
    }
}
