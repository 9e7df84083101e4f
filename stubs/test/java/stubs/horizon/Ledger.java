// Stands in for the Stellar network behind Horizon: an in-memory ledger of accounts, trust lines and offers that
// applies submitted transactions, checked against their source accounts' signers, as stellar-core does.
package stubs.horizon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.stellar.sdk.AbstractTransaction;
import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.ChangeTrustAsset;
import org.stellar.sdk.ChangeTrustOperation;
import org.stellar.sdk.CreateAccountOperation;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Network;
import org.stellar.sdk.Operation;
import org.stellar.sdk.PathPaymentStrictReceiveOperation;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.SetOptionsOperation;
import org.stellar.sdk.StrKey;
import org.stellar.sdk.TimeBounds;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.xdr.ChangeTrustResult;
import org.stellar.sdk.xdr.ChangeTrustResultCode;
import org.stellar.sdk.xdr.ClaimAtom;
import org.stellar.sdk.xdr.ClaimAtomType;
import org.stellar.sdk.xdr.ClaimOfferAtom;
import org.stellar.sdk.xdr.CreateAccountResult;
import org.stellar.sdk.xdr.CreateAccountResultCode;
import org.stellar.sdk.xdr.DecoratedSignature;
import org.stellar.sdk.xdr.Int64;
import org.stellar.sdk.xdr.OperationResult;
import org.stellar.sdk.xdr.OperationResultCode;
import org.stellar.sdk.xdr.OperationType;
import org.stellar.sdk.xdr.PathPaymentStrictReceiveResult;
import org.stellar.sdk.xdr.PathPaymentStrictReceiveResultCode;
import org.stellar.sdk.xdr.PaymentResult;
import org.stellar.sdk.xdr.PaymentResultCode;
import org.stellar.sdk.xdr.SetOptionsResult;
import org.stellar.sdk.xdr.SetOptionsResultCode;
import org.stellar.sdk.xdr.SignerKeyType;
import org.stellar.sdk.xdr.SimplePaymentResult;
import org.stellar.sdk.xdr.TransactionResult;
import org.stellar.sdk.xdr.TransactionResultCode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the network with each accepted submission closing a ledger of its own, and with
 * state held only in memory. Offers enter only through addOffer, never through an operation, and
 * only five operation types are applied. The real network closes ledgers on a timer, holds many
 * transactions per ledger, and has offer operations.
 */
final class Ledger {
    static final long BASE_FEE = 100;
    static final long BASE_RESERVE = 5000000L;
    static final String NATIVE = "native";

    static final class Line {
        long balance;
        long limit;
        boolean authorized;

        Line copy() {
            Line l = new Line();
            l.balance = balance;
            l.limit = limit;
            l.authorized = authorized;
            return l;
        }
    }

    static final class Account {
        String id;
        long seq;
        long balance;
        int masterWeight = 1;
        int low;
        int med;
        int high;
        int flags;
        String homeDomain = "";
        String inflationDest;
        long lastModified;
        final Map<String, Integer> signers = new LinkedHashMap<>();
        final Map<String, Line> lines = new LinkedHashMap<>();

        Account copy() {
            Account a = new Account();
            a.id = id;
            a.seq = seq;
            a.balance = balance;
            a.masterWeight = masterWeight;
            a.low = low;
            a.med = med;
            a.high = high;
            a.flags = flags;
            a.homeDomain = homeDomain;
            a.inflationDest = inflationDest;
            a.lastModified = lastModified;
            a.signers.putAll(signers);
            for (Map.Entry<String, Line> e : lines.entrySet()) {
                a.lines.put(e.getKey(), e.getValue().copy());
            }
            return a;
        }
    }

    static final class Offer {
        long id;
        String seller;
        String selling;
        String buying;
        long amount;
        int n;
        int d;
        long lastModified;

        Offer copy() {
            Offer o = new Offer();
            o.id = id;
            o.seller = seller;
            o.selling = selling;
            o.buying = buying;
            o.amount = amount;
            o.n = n;
            o.d = d;
            o.lastModified = lastModified;
            return o;
        }
    }

    /** A transaction that made it into a ledger, successful or not. */
    static final class Tx {
        long id;
        String hash;
        long ledger;
        String createdAt;
        Transaction tx;
        String envelope;
        String result;
        long feeCharged;
        boolean successful;
    }

    /** A payment-type operation (create account, payment, path payment) as Horizon lists it. */
    static final class Op {
        long id;
        Tx tx;
        JsonObject json;
        final Set<String> accounts = new HashSet<>();
    }

    /** What a submission answers: the HTTP status and the Horizon body. */
    static final class Submission {
        int status;
        JsonObject body;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    List<Offer> offers = new ArrayList<>();
    final List<Tx> txs = new ArrayList<>();
    final Map<String, Tx> txByHash = new HashMap<>();
    final List<Op> ops = new ArrayList<>();
    long ledgerSeq = 1;
    long closedAt = Instant.now().getEpochSecond();
    private long nextOfferId = 1;

    Ledger(String rootId, long rootBalance) {
        Account root = new Account();
        root.id = rootId;
        root.balance = rootBalance;
        accounts.put(rootId, root);
    }

    // ---- amounts and assets ----

    static long stroops(String amount) {
        return new BigDecimal(amount).movePointRight(7).longValueExact();
    }

    static String amount(long stroops) {
        return BigDecimal.valueOf(stroops, 7).toPlainString();
    }

    static String key(Asset a) {
        if (a instanceof AssetTypeNative) {
            return NATIVE;
        }
        AssetTypeCreditAlphaNum c = (AssetTypeCreditAlphaNum) a;
        return c.getCode() + ":" + c.getIssuer();
    }

    static String issuer(String asset) {
        return NATIVE.equals(asset) ? null : asset.substring(asset.indexOf(':') + 1);
    }

    static String isoTime(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).toString();
    }

    // ---- balances, reserves and liabilities ----

    int subentries(Account a) {
        int n = a.lines.size() + a.signers.size();
        for (Offer o : offers) {
            if (o.seller.equals(a.id)) {
                n++;
            }
        }
        return n;
    }

    long minBalance(Account a, int extraEntries) {
        return (2 + subentries(a) + extraEntries) * BASE_RESERVE;
    }

    long sellingLiabilities(String accountId, String asset) {
        long sum = 0;
        for (Offer o : offers) {
            if (o.seller.equals(accountId) && o.selling.equals(asset)) {
                sum += o.amount;
            }
        }
        return sum;
    }

    long buyingLiabilities(String accountId, String asset) {
        long sum = 0;
        for (Offer o : offers) {
            if (o.seller.equals(accountId) && o.buying.equals(asset)) {
                sum += cost(o.amount, o);
            }
        }
        return sum;
    }

    /** What the account can spend of the asset; an issuer can spend its own asset without limit. */
    long available(Account a, String asset) {
        if (NATIVE.equals(asset)) {
            return a.balance - minBalance(a, 0) - sellingLiabilities(a.id, asset);
        }
        if (a.id.equals(issuer(asset))) {
            return Long.MAX_VALUE;
        }
        Line l = a.lines.get(asset);
        return l == null ? 0 : l.balance - sellingLiabilities(a.id, asset);
    }

    private PaymentResultCode debit(Account a, String asset, long amount) {
        if (NATIVE.equals(asset)) {
            if (available(a, asset) < amount) {
                return PaymentResultCode.PAYMENT_UNDERFUNDED;
            }
            a.balance -= amount;
        } else if (!a.id.equals(issuer(asset))) {
            Line l = a.lines.get(asset);
            if (l == null) {
                return PaymentResultCode.PAYMENT_SRC_NO_TRUST;
            }
            if (!l.authorized) {
                return PaymentResultCode.PAYMENT_SRC_NOT_AUTHORIZED;
            }
            if (available(a, asset) < amount) {
                return PaymentResultCode.PAYMENT_UNDERFUNDED;
            }
            l.balance -= amount;
        }
        a.lastModified = ledgerSeq;
        return PaymentResultCode.PAYMENT_SUCCESS;
    }

    private PaymentResultCode credit(Account a, String asset, long amount) {
        if (NATIVE.equals(asset)) {
            if (Long.MAX_VALUE - a.balance < amount) {
                return PaymentResultCode.PAYMENT_LINE_FULL;
            }
            a.balance += amount;
        } else if (!a.id.equals(issuer(asset))) {
            Line l = a.lines.get(asset);
            if (l == null) {
                return PaymentResultCode.PAYMENT_NO_TRUST;
            }
            if (!l.authorized) {
                return PaymentResultCode.PAYMENT_NOT_AUTHORIZED;
            }
            if (l.limit - l.balance - buyingLiabilities(a.id, asset) < amount) {
                return PaymentResultCode.PAYMENT_LINE_FULL;
            }
            l.balance += amount;
        }
        a.lastModified = ledgerSeq;
        return PaymentResultCode.PAYMENT_SUCCESS;
    }

    // ---- order books ----

    /** The amount of the offer's buying asset that taking `take` of its selling asset costs (rounded up). */
    static long cost(long take, Offer o) {
        BigInteger[] qr = BigInteger.valueOf(take).multiply(BigInteger.valueOf(o.n))
                .divideAndRemainder(BigInteger.valueOf(o.d));
        return qr[0].longValueExact() + (qr[1].signum() > 0 ? 1 : 0);
    }

    List<Offer> book(String selling, String buying) {
        List<Offer> book = new ArrayList<>();
        for (Offer o : offers) {
            if (o.selling.equals(selling) && o.buying.equals(buying)) {
                book.add(o);
            }
        }
        book.sort((a, b) -> {
            int c = Long.compare((long) a.n * b.d, (long) b.n * a.d);
            return c != 0 ? c : Long.compare(a.id, b.id);
        });
        return book;
    }

    /**
     * Buys `want` of `selling` with `buying` from the best offers. Returns the cost, -1 when the book is too thin
     * and -2 when the taker would cross its own offer. With atoms != null the offers are really taken.
     */
    long cross(String selling, String buying, long want, String taker, List<ClaimAtom> atoms) {
        long total = 0;
        for (Offer o : book(selling, buying)) {
            if (want == 0) {
                break;
            }
            long take = Math.min(want, o.amount);
            long pay = cost(take, o);
            if (atoms != null) {
                if (o.seller.equals(taker)) {
                    return -2;
                }
                Account seller = accounts.get(o.seller);
                if (NATIVE.equals(selling)) {
                    seller.balance -= take;
                } else if (!seller.id.equals(issuer(selling))) {
                    seller.lines.get(selling).balance -= take;
                }
                if (NATIVE.equals(buying)) {
                    seller.balance += pay;
                } else if (!seller.id.equals(issuer(buying))) {
                    seller.lines.get(buying).balance += pay;
                }
                seller.lastModified = ledgerSeq;
                o.amount -= take;
                o.lastModified = ledgerSeq;
                if (o.amount == 0) {
                    offers.remove(o);
                }
                ClaimOfferAtom c = new ClaimOfferAtom();
                c.setSellerID(KeyPair.fromAccountId(o.seller).getXdrAccountId());
                c.setOfferID(new Int64(o.id));
                c.setAssetSold(Asset.create(selling).toXdr());
                c.setAmountSold(new Int64(take));
                c.setAssetBought(Asset.create(buying).toXdr());
                c.setAmountBought(new Int64(pay));
                ClaimAtom atom = new ClaimAtom();
                atom.setDiscriminant(ClaimAtomType.CLAIM_ATOM_TYPE_ORDER_BOOK);
                atom.setOrderBook(c);
                atoms.add(atom);
            }
            total += pay;
            want -= take;
        }
        return want > 0 ? -1 : total;
    }

    /** A path found for a strict-receive payment: source asset and amount, then the assets in between. */
    static final class Path {
        String source;
        long sourceAmount;
        List<String> path;
    }

    /** Searches the order books backwards from the destination, up to three assets in between. */
    List<Path> strictReceivePaths(Set<String> sources, String destination, long destAmount) {
        List<Path> found = new ArrayList<>();
        search(sources, destination, destAmount, new ArrayList<String>(), destination, found);
        found.sort((a, b) -> Long.compare(a.sourceAmount, b.sourceAmount));
        return found;
    }

    private void search(Set<String> sources, String asset, long amount, List<String> between, String destination,
                        List<Path> found) {
        if (sources.contains(asset)) {
            Path p = new Path();
            p.source = asset;
            p.sourceAmount = amount;
            p.path = new ArrayList<>(between);
            Collections.reverse(p.path);
            found.add(p);
        }
        if (between.size() == 3 && !asset.equals(destination)) {
            return;
        }
        Set<String> payWith = new HashSet<>();
        for (Offer o : offers) {
            if (o.selling.equals(asset)) {
                payWith.add(o.buying);
            }
        }
        for (String next : payWith) {
            if (next.equals(destination) || between.contains(next)) {
                continue;
            }
            long cost = cross(asset, next, amount, null, null);
            if (cost < 0) {
                continue;
            }
            List<String> more = new ArrayList<>(between);
            if (!asset.equals(destination)) {
                more.add(asset);
            }
            search(sources, next, cost, more, destination, found);
        }
    }

    long addOffer(String sellerId, String selling, String buying, long amount, int n, int d) {
        Account seller = accounts.get(sellerId);
        if (seller == null) {
            throw new IllegalArgumentException("no seller account " + sellerId);
        }
        if (!NATIVE.equals(buying) && !sellerId.equals(issuer(buying)) && !seller.lines.containsKey(buying)) {
            throw new IllegalArgumentException("seller has no trust line for " + buying);
        }
        if (available(seller, selling) - (NATIVE.equals(selling) ? BASE_RESERVE : 0) < amount) {
            throw new IllegalArgumentException("seller can't back the offer with " + selling);
        }
        Offer o = new Offer();
        o.id = nextOfferId++;
        o.seller = sellerId;
        o.selling = selling;
        o.buying = buying;
        o.amount = amount;
        o.n = n;
        o.d = d;
        o.lastModified = ledgerSeq;
        offers.add(o);
        return o.id;
    }

    // ---- signatures ----

    /** The signatures of a transaction, checked against account signers the way stellar-core counts them. */
    private static final class Signatures {
        final byte[] hash;
        final List<DecoratedSignature> list;
        final boolean[] used;

        Signatures(Transaction tx) {
            hash = tx.hash();
            list = tx.getSignatures();
            used = new boolean[list.size()];
        }

        boolean check(Account a, int needed) {
            Map<String, Integer> signers = new LinkedHashMap<>(a.signers);
            signers.put(a.id, a.masterWeight);
            int total = 0;
            for (Map.Entry<String, Integer> s : signers.entrySet()) {
                if (s.getValue() == 0) {
                    continue;
                }
                KeyPair kp = KeyPair.fromAccountId(s.getKey());
                for (int i = 0; i < list.size(); i++) {
                    DecoratedSignature sig = list.get(i);
                    if (Arrays.equals(sig.getHint().getSignatureHint(), kp.getSignatureHint().getSignatureHint())
                            && kp.verify(hash, sig.getSignature().getSignature())) {
                        used[i] = true;
                        total += s.getValue();
                        if (total >= needed) {
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        }

        boolean allUsed() {
            for (boolean u : used) {
                if (!u) {
                    return false;
                }
            }
            return true;
        }
    }

    private static int threshold(Operation op, Account a) {
        if (op instanceof SetOptionsOperation) {
            SetOptionsOperation s = (SetOptionsOperation) op;
            if (s.getMasterKeyWeight() != null || s.getLowThreshold() != null || s.getMediumThreshold() != null
                    || s.getHighThreshold() != null || s.getSigner() != null) {
                return a.high;
            }
        }
        return a.med;
    }

    // ---- submission ----

    synchronized Submission submit(String envelope, Network network) {
        final Transaction tx;
        try {
            AbstractTransaction at = AbstractTransaction.fromEnvelopeXdr(envelope, network);
            // A fee-bump envelope decodes to another AbstractTransaction subclass and is answered
            // as malformed here, whereas Horizon accepts and submits fee-bump transactions.
            if (!(at instanceof Transaction)) {
                return malformed(envelope);
            }
            tx = (Transaction) at;
        } catch (Exception e) {
            return malformed(envelope);
        }
        final Operation[] sdkOps = tx.getOperations();
        final Account src = accounts.get(tx.getSourceAccount());
        final long now = Instant.now().getEpochSecond();
        final TimeBounds tb = tx.getTimeBounds();
        final long fee = BASE_FEE * sdkOps.length;
        TransactionResultCode code = null;
        if (sdkOps.length == 0) {
            code = TransactionResultCode.txMISSING_OPERATION;
        } else if (tb != null && now < tb.getMinTime().longValue()) {
            code = TransactionResultCode.txTOO_EARLY;
        } else if (tb != null && tb.getMaxTime().signum() > 0 && now > tb.getMaxTime().longValue()) {
            code = TransactionResultCode.txTOO_LATE;
        } else if (tx.getFee() < fee) {
            code = TransactionResultCode.txINSUFFICIENT_FEE;
        } else if (src == null) {
            code = TransactionResultCode.txNO_ACCOUNT;
        } else if (tx.getSequenceNumber() != src.seq + 1) {
            code = TransactionResultCode.txBAD_SEQ;
        }
        final Signatures sigs = new Signatures(tx);
        if (code == null && !sigs.check(src, src.low)) {
            code = TransactionResultCode.txBAD_AUTH;
        }
        if (code != null) {
            return refused(tx, envelope, code, null, 0);
        }
        // Every operation's source must exist and have signed enough for the operation.
        final OperationResult[] results = new OperationResult[sdkOps.length];
        boolean authorized = true;
        for (int i = 0; i < sdkOps.length; i++) {
            Account a = accounts.get(sourceOf(tx, sdkOps[i]));
            if (a == null || !sigs.check(a, threshold(sdkOps[i], a))) {
                results[i] = new OperationResult();
                results[i].setDiscriminant(a == null ? OperationResultCode.opNO_ACCOUNT : OperationResultCode.opBAD_AUTH);
                authorized = false;
            }
        }
        if (!authorized) {
            for (int i = 0; i < sdkOps.length; i++) {
                if (results[i] == null) {
                    results[i] = unchecked(sdkOps[i]);
                }
            }
            return refused(tx, envelope, TransactionResultCode.txFAILED, results, 0);
        }
        if (!sigs.allUsed()) {
            return refused(tx, envelope, TransactionResultCode.txBAD_AUTH_EXTRA, null, 0);
        }
        if (src.balance < fee) {
            return refused(tx, envelope, TransactionResultCode.txINSUFFICIENT_BALANCE, null, 0);
        }
        // The fee and the sequence number are taken even when an operation fails.
        ledgerSeq++;
        // Each accepted submission closes its own ledger, stamped with the submission time. On the
        // real network a ledger closes every few seconds and can hold many transactions. For the
        // same reason the transaction id below always uses application order 1 within its ledger.
        closedAt = now;
        src.balance -= fee;
        src.seq = tx.getSequenceNumber();
        src.lastModified = ledgerSeq;
        final Map<String, Account> savedAccounts = new LinkedHashMap<>();
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            savedAccounts.put(e.getKey(), e.getValue().copy());
        }
        final List<Offer> savedOffers = new ArrayList<>();
        for (Offer o : offers) {
            savedOffers.add(o.copy());
        }
        final Tx record = new Tx();
        record.id = (ledgerSeq << 32) | (1L << 12);
        record.hash = tx.hashHex();
        record.ledger = ledgerSeq;
        record.createdAt = isoTime(now);
        record.tx = tx;
        record.envelope = envelope;
        record.feeCharged = fee;
        final List<Op> applied = new ArrayList<>();
        boolean ok = true;
        for (int i = 0; i < sdkOps.length; i++) {
            Op op = new Op();
            op.id = record.id + i + 1;
            op.tx = record;
            results[i] = apply(sourceOf(tx, sdkOps[i]), sdkOps[i], op);
            ok &= isSuccess(results[i]);
            if (op.json != null) {
                applied.add(op);
            }
        }
        if (!ok) {
            accounts.clear();
            accounts.putAll(savedAccounts);
            offers = savedOffers;
        }
        record.successful = ok;
        record.result = resultXdr(ok ? TransactionResultCode.txSUCCESS : TransactionResultCode.txFAILED, results, fee);
        txs.add(record);
        txByHash.put(record.hash, record);
        if (ok) {
            ops.addAll(applied);
        }
        notifyAll();
        if (!ok) {
            return refused(tx, envelope, TransactionResultCode.txFAILED, results, fee);
        }
        // A success here carries only hash, ledger, envelope_xdr and result_xdr. Horizon's answer
        // also includes result_meta_xdr and the other fields of the transaction resource.
        Submission s = new Submission();
        s.status = 200;
        s.body = new JsonObject();
        s.body.addProperty("hash", record.hash);
        s.body.addProperty("ledger", record.ledger);
        s.body.addProperty("envelope_xdr", envelope);
        s.body.addProperty("result_xdr", record.result);
        return s;
    }

    private static String sourceOf(Transaction tx, Operation op) {
        return op.getSourceAccount() != null ? op.getSourceAccount() : tx.getSourceAccount();
    }

    private OperationResult apply(String source, Operation op, Op record) {
        Account src = accounts.get(source);
        if (op instanceof CreateAccountOperation) {
            return createAccount(src, (CreateAccountOperation) op, record);
        } else if (op instanceof PaymentOperation) {
            return payment(src, (PaymentOperation) op, record);
        } else if (op instanceof PathPaymentStrictReceiveOperation) {
            return pathPayment(src, (PathPaymentStrictReceiveOperation) op, record);
        } else if (op instanceof ChangeTrustOperation) {
            return inner(OperationType.CHANGE_TRUST, changeTrust(src, (ChangeTrustOperation) op));
        } else if (op instanceof SetOptionsOperation) {
            return inner(OperationType.SET_OPTIONS, setOptions(src, (SetOptionsOperation) op));
        }
        // Any other operation type, such as managing offers or merging accounts, yields
        // opNOT_SUPPORTED here, while the real network applies those operations.
        OperationResult r = new OperationResult();
        r.setDiscriminant(OperationResultCode.opNOT_SUPPORTED);
        return r;
    }

    private OperationResult createAccount(Account src, CreateAccountOperation op, Op record) {
        long start = stroops(op.getStartingBalance());
        String dest = op.getDestination();
        CreateAccountResultCode c;
        if (start < 0 || dest.equals(src.id)) {
            c = CreateAccountResultCode.CREATE_ACCOUNT_MALFORMED;
        } else if (accounts.containsKey(dest)) {
            c = CreateAccountResultCode.CREATE_ACCOUNT_ALREADY_EXIST;
        } else if (start < 2 * BASE_RESERVE) {
            c = CreateAccountResultCode.CREATE_ACCOUNT_LOW_RESERVE;
        } else if (available(src, NATIVE) < start) {
            c = CreateAccountResultCode.CREATE_ACCOUNT_UNDERFUNDED;
        } else {
            src.balance -= start;
            src.lastModified = ledgerSeq;
            Account a = new Account();
            a.id = dest;
            a.balance = start;
            a.seq = ledgerSeq << 32;
            a.lastModified = ledgerSeq;
            accounts.put(dest, a);
            record.json = opJson(record, src.id, "create_account", 0);
            record.json.addProperty("account", dest);
            record.json.addProperty("funder", src.id);
            record.json.addProperty("starting_balance", amount(start));
            record.accounts.addAll(Arrays.asList(src.id, dest));
            c = CreateAccountResultCode.CREATE_ACCOUNT_SUCCESS;
        }
        return inner(OperationType.CREATE_ACCOUNT, c);
    }

    private OperationResult payment(Account src, PaymentOperation op, Op record) {
        long amount = stroops(op.getAmount());
        String asset = key(op.getAsset());
        Account dest = accounts.get(op.getDestination());
        PaymentResultCode c;
        if (amount <= 0) {
            c = PaymentResultCode.PAYMENT_MALFORMED;
        } else if (dest == null) {
            c = PaymentResultCode.PAYMENT_NO_DESTINATION;
        } else {
            c = credit(dest, asset, amount);
            if (c == PaymentResultCode.PAYMENT_SUCCESS) {
                c = debit(src, asset, amount);
            }
        }
        if (c == PaymentResultCode.PAYMENT_SUCCESS) {
            record.json = opJson(record, src.id, "payment", 1);
            putAsset(record.json, "", asset);
            record.json.addProperty("from", src.id);
            record.json.addProperty("to", dest.id);
            record.json.addProperty("amount", amount(amount));
            record.accounts.addAll(Arrays.asList(src.id, dest.id));
        }
        return inner(OperationType.PAYMENT, c);
    }

    private OperationResult pathPayment(Account src, PathPaymentStrictReceiveOperation op, Op record) {
        long destAmount = stroops(op.getDestAmount());
        long sendMax = stroops(op.getSendMax());
        String sendAsset = key(op.getSendAsset());
        String destAsset = key(op.getDestAsset());
        Account dest = accounts.get(op.getDestination());
        List<ClaimAtom> atoms = new ArrayList<>();
        PathPaymentStrictReceiveResultCode c = null;
        long need = destAmount;
        if (destAmount <= 0 || sendMax <= 0) {
            c = PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_MALFORMED;
        } else if (dest == null) {
            c = PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_NO_DESTINATION;
        } else {
            c = pathCode(credit(dest, destAsset, destAmount));
            List<String> full = new ArrayList<>();
            full.add(sendAsset);
            for (Asset a : op.getPath()) {
                full.add(key(a));
            }
            full.add(destAsset);
            for (int i = full.size() - 1; i > 0 && c == null; i--) {
                if (full.get(i).equals(full.get(i - 1))) {
                    continue;
                }
                long cost = cross(full.get(i), full.get(i - 1), need, src.id, atoms);
                if (cost == -1) {
                    c = PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_TOO_FEW_OFFERS;
                } else if (cost == -2) {
                    c = PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_OFFER_CROSS_SELF;
                } else {
                    need = cost;
                }
            }
            if (c == null && need > sendMax) {
                c = PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_OVER_SENDMAX;
            }
            if (c == null) {
                c = pathCode(debit(src, sendAsset, need));
            }
        }
        if (c == null) {
            c = PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SUCCESS;
            record.json = opJson(record, src.id, "path_payment_strict_receive", 2);
            putAsset(record.json, "", destAsset);
            putAsset(record.json, "source_", sendAsset);
            record.json.addProperty("from", src.id);
            record.json.addProperty("to", dest.id);
            record.json.addProperty("amount", amount(destAmount));
            record.json.addProperty("source_amount", amount(need));
            record.json.addProperty("source_max", amount(sendMax));
            JsonArray path = new JsonArray();
            for (Asset a : op.getPath()) {
                JsonObject p = new JsonObject();
                putAsset(p, "", key(a));
                path.add(p);
            }
            record.json.add("path", path);
            record.accounts.addAll(Arrays.asList(src.id, dest.id));
        }
        OperationResult r = inner(OperationType.PATH_PAYMENT_STRICT_RECEIVE, c);
        if (c == PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SUCCESS) {
            r.getTr().getPathPaymentStrictReceiveResult().setSuccess(pathSuccess(atoms, op.getDestination(), destAsset, destAmount));
        }
        return r;
    }

    private static PathPaymentStrictReceiveResultCode pathCode(PaymentResultCode c) {
        return c == PaymentResultCode.PAYMENT_SUCCESS ? null
                : PathPaymentStrictReceiveResultCode.valueOf("PATH_PAYMENT_STRICT_RECEIVE_" + c.name().substring(8));
    }

    private static PathPaymentStrictReceiveResult.PathPaymentStrictReceiveResultSuccess pathSuccess(
            List<ClaimAtom> atoms, String dest, String asset, long amount) {
        SimplePaymentResult last = new SimplePaymentResult();
        last.setDestination(KeyPair.fromAccountId(dest).getXdrAccountId());
        last.setAsset(Asset.create(asset).toXdr());
        last.setAmount(new Int64(amount));
        PathPaymentStrictReceiveResult.PathPaymentStrictReceiveResultSuccess s =
                new PathPaymentStrictReceiveResult.PathPaymentStrictReceiveResultSuccess();
        s.setOffers(atoms.toArray(new ClaimAtom[0]));
        s.setLast(last);
        return s;
    }

    private ChangeTrustResultCode changeTrust(Account src, ChangeTrustOperation op) {
        // A trust line for liquidity pool shares is answered as malformed here, while the real
        // network accepts pool share trust lines.
        if (!(op.getAsset() instanceof ChangeTrustAsset.Wrapper)) {
            return ChangeTrustResultCode.CHANGE_TRUST_MALFORMED;
        }
        String asset = key(((ChangeTrustAsset.Wrapper) op.getAsset()).getAsset());
        long limit = stroops(op.getLimit());
        if (NATIVE.equals(asset) || limit < 0) {
            return ChangeTrustResultCode.CHANGE_TRUST_MALFORMED;
        }
        if (src.id.equals(issuer(asset))) {
            return ChangeTrustResultCode.CHANGE_TRUST_SELF_NOT_ALLOWED;
        }
        Line line = src.lines.get(asset);
        if (line != null) {
            if (limit < line.balance + buyingLiabilities(src.id, asset)) {
                return ChangeTrustResultCode.CHANGE_TRUST_INVALID_LIMIT;
            }
            if (limit == 0) {
                src.lines.remove(asset);
            } else {
                line.limit = limit;
            }
        } else {
            if (limit == 0) {
                return ChangeTrustResultCode.CHANGE_TRUST_INVALID_LIMIT;
            }
            Account issuer = accounts.get(issuer(asset));
            if (issuer == null) {
                return ChangeTrustResultCode.CHANGE_TRUST_NO_ISSUER;
            }
            if (src.balance - sellingLiabilities(src.id, NATIVE) < minBalance(src, 1)) {
                return ChangeTrustResultCode.CHANGE_TRUST_LOW_RESERVE;
            }
            line = new Line();
            line.limit = limit;
            line.authorized = (issuer.flags & 1) == 0;
            src.lines.put(asset, line);
        }
        src.lastModified = ledgerSeq;
        return ChangeTrustResultCode.CHANGE_TRUST_SUCCESS;
    }

    private SetOptionsResultCode setOptions(Account src, SetOptionsOperation op) {
        int set = op.getSetFlags() == null ? 0 : op.getSetFlags();
        int clear = op.getClearFlags() == null ? 0 : op.getClearFlags();
        String signer = null;
        if (op.getSigner() != null) {
            // Only ed25519 key signers can be added here. Pre-authorized transaction, hash(x) and
            // signed-payload signers get BAD_SIGNER, while the real network accepts them.
            if (op.getSigner().getDiscriminant() != SignerKeyType.SIGNER_KEY_TYPE_ED25519) {
                return SetOptionsResultCode.SET_OPTIONS_BAD_SIGNER;
            }
            signer = StrKey.encodeEd25519PublicKey(op.getSigner().getEd25519().getUint256());
        }
        if (((set | clear) & ~15) != 0) {
            return SetOptionsResultCode.SET_OPTIONS_UNKNOWN_FLAG;
        }
        if ((set & clear) != 0) {
            return SetOptionsResultCode.SET_OPTIONS_BAD_FLAGS;
        }
        for (Integer w : Arrays.asList(op.getMasterKeyWeight(), op.getLowThreshold(), op.getMediumThreshold(),
                op.getHighThreshold(), op.getSignerWeight())) {
            if (w != null && (w < 0 || w > 255)) {
                return SetOptionsResultCode.SET_OPTIONS_THRESHOLD_OUT_OF_RANGE;
            }
        }
        if (src.id.equals(signer)) {
            return SetOptionsResultCode.SET_OPTIONS_BAD_SIGNER;
        }
        if (op.getInflationDestination() != null && !accounts.containsKey(op.getInflationDestination())) {
            return SetOptionsResultCode.SET_OPTIONS_INVALID_INFLATION;
        }
        if ((set != 0 || clear != 0) && (src.flags & 4) != 0) {
            return SetOptionsResultCode.SET_OPTIONS_CANT_CHANGE;
        }
        if (signer != null) {
            int weight = op.getSignerWeight() == null ? 0 : op.getSignerWeight();
            if (weight == 0) {
                src.signers.remove(signer);
            } else if (src.signers.containsKey(signer)) {
                src.signers.put(signer, weight);
            } else if (src.signers.size() >= 20) {
                return SetOptionsResultCode.SET_OPTIONS_TOO_MANY_SIGNERS;
            } else if (src.balance - sellingLiabilities(src.id, NATIVE) < minBalance(src, 1)) {
                return SetOptionsResultCode.SET_OPTIONS_LOW_RESERVE;
            } else {
                src.signers.put(signer, weight);
            }
        }
        if (op.getInflationDestination() != null) {
            src.inflationDest = op.getInflationDestination();
        }
        src.flags = (src.flags | set) & ~clear;
        if (op.getMasterKeyWeight() != null) {
            src.masterWeight = op.getMasterKeyWeight();
        }
        if (op.getLowThreshold() != null) {
            src.low = op.getLowThreshold();
        }
        if (op.getMediumThreshold() != null) {
            src.med = op.getMediumThreshold();
        }
        if (op.getHighThreshold() != null) {
            src.high = op.getHighThreshold();
        }
        if (op.getHomeDomain() != null) {
            src.homeDomain = op.getHomeDomain();
        }
        src.lastModified = ledgerSeq;
        return SetOptionsResultCode.SET_OPTIONS_SUCCESS;
    }

    // ---- results ----

    /** The result of an operation that was never applied because another one failed its checks. */
    private static OperationResult unchecked(Operation op) {
        if (op instanceof CreateAccountOperation) {
            return inner(OperationType.CREATE_ACCOUNT, CreateAccountResultCode.CREATE_ACCOUNT_SUCCESS);
        } else if (op instanceof PaymentOperation) {
            return inner(OperationType.PAYMENT, PaymentResultCode.PAYMENT_SUCCESS);
        } else if (op instanceof PathPaymentStrictReceiveOperation) {
            PathPaymentStrictReceiveOperation p = (PathPaymentStrictReceiveOperation) op;
            OperationResult r = inner(OperationType.PATH_PAYMENT_STRICT_RECEIVE,
                    PathPaymentStrictReceiveResultCode.PATH_PAYMENT_STRICT_RECEIVE_SUCCESS);
            r.getTr().getPathPaymentStrictReceiveResult().setSuccess(pathSuccess(Collections.<ClaimAtom>emptyList(),
                    p.getDestination(), key(p.getDestAsset()), stroops(p.getDestAmount())));
            return r;
        } else if (op instanceof ChangeTrustOperation) {
            return inner(OperationType.CHANGE_TRUST, ChangeTrustResultCode.CHANGE_TRUST_SUCCESS);
        } else if (op instanceof SetOptionsOperation) {
            return inner(OperationType.SET_OPTIONS, SetOptionsResultCode.SET_OPTIONS_SUCCESS);
        }
        OperationResult r = new OperationResult();
        r.setDiscriminant(OperationResultCode.opNOT_SUPPORTED);
        return r;
    }

    private static OperationResult inner(OperationType type, Enum<?> code) {
        OperationResult.OperationResultTr tr = new OperationResult.OperationResultTr();
        tr.setDiscriminant(type);
        switch (type) {
            case CREATE_ACCOUNT:
                CreateAccountResult ca = new CreateAccountResult();
                ca.setDiscriminant((CreateAccountResultCode) code);
                tr.setCreateAccountResult(ca);
                break;
            case PAYMENT:
                PaymentResult p = new PaymentResult();
                p.setDiscriminant((PaymentResultCode) code);
                tr.setPaymentResult(p);
                break;
            case PATH_PAYMENT_STRICT_RECEIVE:
                PathPaymentStrictReceiveResult pp = new PathPaymentStrictReceiveResult();
                pp.setDiscriminant((PathPaymentStrictReceiveResultCode) code);
                tr.setPathPaymentStrictReceiveResult(pp);
                break;
            case CHANGE_TRUST:
                ChangeTrustResult ct = new ChangeTrustResult();
                ct.setDiscriminant((ChangeTrustResultCode) code);
                tr.setChangeTrustResult(ct);
                break;
            default:
                SetOptionsResult so = new SetOptionsResult();
                so.setDiscriminant((SetOptionsResultCode) code);
                tr.setSetOptionsResult(so);
        }
        OperationResult r = new OperationResult();
        r.setDiscriminant(OperationResultCode.opINNER);
        r.setTr(tr);
        return r;
    }

    private static Enum<?> innerCode(OperationResult r) {
        OperationResult.OperationResultTr tr = r.getTr();
        switch (tr.getDiscriminant()) {
            case CREATE_ACCOUNT:
                return tr.getCreateAccountResult().getDiscriminant();
            case PAYMENT:
                return tr.getPaymentResult().getDiscriminant();
            case PATH_PAYMENT_STRICT_RECEIVE:
                return tr.getPathPaymentStrictReceiveResult().getDiscriminant();
            case CHANGE_TRUST:
                return tr.getChangeTrustResult().getDiscriminant();
            default:
                return tr.getSetOptionsResult().getDiscriminant();
        }
    }

    private static boolean isSuccess(OperationResult r) {
        return r.getDiscriminant() == OperationResultCode.opINNER && innerCode(r).name().endsWith("_SUCCESS");
    }

    /** Horizon's name of an operation result, e.g. op_no_destination. */
    static String opCodeName(OperationResult r) {
        if (r.getDiscriminant() != OperationResultCode.opINNER) {
            return r.getDiscriminant() == OperationResultCode.opNO_ACCOUNT ? "op_no_source_account"
                    : "op_" + r.getDiscriminant().name().substring(2).toLowerCase();
        }
        String name = innerCode(r).name();
        for (String prefix : Arrays.asList("PATH_PAYMENT_STRICT_RECEIVE_", "CREATE_ACCOUNT_", "CHANGE_TRUST_",
                "SET_OPTIONS_", "PAYMENT_")) {
            if (name.startsWith(prefix)) {
                name = name.substring(prefix.length());
                break;
            }
        }
        switch (name) {
            case "ALREADY_EXIST":
                return "op_already_exists";
            case "OVER_SENDMAX":
                return "op_over_source_max";
            case "OFFER_CROSS_SELF":
                return "op_cross_self";
            default:
                return "op_" + name.toLowerCase();
        }
    }

    private static String resultXdr(TransactionResultCode code, OperationResult[] results, long fee) {
        TransactionResult.TransactionResultResult rr = new TransactionResult.TransactionResultResult();
        rr.setDiscriminant(code);
        rr.setResults(results);
        TransactionResult.TransactionResultExt ext = new TransactionResult.TransactionResultExt();
        ext.setDiscriminant(0);
        TransactionResult result = new TransactionResult();
        result.setFeeCharged(new Int64(fee));
        result.setResult(rr);
        result.setExt(ext);
        try {
            return result.toXdrBase64();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Submission refused(Transaction tx, String envelope, TransactionResultCode code,
                                      OperationResult[] results, long fee) {
        JsonObject codes = new JsonObject();
        codes.addProperty("transaction", "tx_" + code.name().substring(2).toLowerCase());
        if (results != null) {
            JsonArray opCodes = new JsonArray();
            for (OperationResult r : results) {
                opCodes.add(opCodeName(r));
            }
            codes.add("operations", opCodes);
        }
        JsonObject extras = new JsonObject();
        extras.addProperty("envelope_xdr", envelope);
        extras.add("result_codes", codes);
        extras.addProperty("result_xdr", resultXdr(code, results, fee));
        Submission s = problem(400, "transaction_failed", "Transaction Failed",
                "The transaction failed when submitted to the stellar network. The `extras.result_codes` field on"
                        + " this response contains further details.");
        s.body.add("extras", extras);
        return s;
    }

    private static Submission malformed(String envelope) {
        Submission s = problem(400, "transaction_malformed", "Transaction Malformed",
                "Horizon could not decode the transaction envelope in this request.");
        JsonObject extras = new JsonObject();
        extras.addProperty("envelope_xdr", envelope);
        s.body.add("extras", extras);
        return s;
    }

    static Submission problem(int status, String type, String title, String detail) {
        Submission s = new Submission();
        s.status = status;
        s.body = new JsonObject();
        s.body.addProperty("type", "https://stellar.org/horizon-errors/" + type);
        s.body.addProperty("title", title);
        s.body.addProperty("status", status);
        s.body.addProperty("detail", detail);
        return s;
    }

    // ---- operation records ----

    private static JsonObject opJson(Op op, String source, String type, int typeI) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Long.toString(op.id));
        o.addProperty("paging_token", Long.toString(op.id));
        o.addProperty("transaction_successful", true);
        o.addProperty("source_account", source);
        o.addProperty("type", type);
        o.addProperty("type_i", typeI);
        o.addProperty("created_at", op.tx.createdAt);
        o.addProperty("transaction_hash", op.tx.hash);
        return o;
    }

    static void putAsset(JsonObject o, String prefix, String asset) {
        if (NATIVE.equals(asset)) {
            o.addProperty(prefix + "asset_type", NATIVE);
            return;
        }
        String code = asset.substring(0, asset.indexOf(':'));
        o.addProperty(prefix + "asset_type", code.length() <= 4 ? "credit_alphanum4" : "credit_alphanum12");
        o.addProperty(prefix + "asset_code", code);
        o.addProperty(prefix + "asset_issuer", issuer(asset));
    }
}
