/*
 * Connects one wallet to a Stellar Horizon server. It derives the wallet's key pair from the
 * wallet name, loads and caches the account, and builds, signs and submits transactions for
 * payments, path payments, trust lines, account creation, asset issuing, and signer or lock
 * changes. It also queries assets, paths and offers. Nearly every network call runs on the shared
 * static executor and reports through a Function callback, so results arrive on a worker thread,
 * or on the caller's thread when a cached account is used. Errors reach the injected handler as
 * I/O reports or string-resource toasts, and incoming payments are streamed, stored locally and
 * passed to registered listeners.
 */
package com.dranoren.digitalwallet.crypto;

import android.content.Context;
import android.util.Log;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.BuildConfig;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.ReplenishXLMActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.helper.IProgressHandler;
import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.SharedPrefs;
import com.google.gson.Gson;
import com.goterl.lazysodium.exceptions.SodiumException;

import io.ipfs.multibase.Base58;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.AccountRequiresMemoException;
import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.ChangeTrustAsset;
import org.stellar.sdk.ChangeTrustOperation;
import org.stellar.sdk.CreateAccountOperation;
import org.stellar.sdk.KeyPair;
import org.stellar.sdk.Memo;
import org.stellar.sdk.Network;
import org.stellar.sdk.PathPaymentStrictReceiveOperation;
import org.stellar.sdk.PaymentOperation;
import org.stellar.sdk.Server;
import org.stellar.sdk.SetOptionsOperation;
import org.stellar.sdk.Transaction;
import org.stellar.sdk.TransactionBuilder;
import org.stellar.sdk.requests.ErrorResponse;
import org.stellar.sdk.requests.EventListener;
import org.stellar.sdk.requests.OffersRequestBuilder;
import org.stellar.sdk.requests.PaymentsRequestBuilder;
import org.stellar.sdk.requests.StrictReceivePathsRequestBuilder;
import org.stellar.sdk.responses.AccountResponse;
import org.stellar.sdk.responses.AssetResponse;
import org.stellar.sdk.responses.OfferResponse;
import org.stellar.sdk.responses.Page;
import org.stellar.sdk.responses.PathResponse;
import org.stellar.sdk.responses.SubmitTransactionResponse;
import org.stellar.sdk.responses.SubmitTransactionTimeoutResponseException;
import org.stellar.sdk.responses.TransactionResponse;
import org.stellar.sdk.responses.operations.OperationResponse;
import org.stellar.sdk.responses.operations.PaymentOperationResponse;
import org.stellar.sdk.xdr.ChangeTrustResult;
import org.stellar.sdk.xdr.CreateAccountResult;
import org.stellar.sdk.xdr.EnvelopeType;
import org.stellar.sdk.xdr.OperationResult;
import org.stellar.sdk.xdr.OperationResult.OperationResultTr;
import org.stellar.sdk.xdr.PathPaymentStrictReceiveResult;
import org.stellar.sdk.xdr.PaymentResult;
import org.stellar.sdk.xdr.PaymentResultCode;
import org.stellar.sdk.xdr.SetOptionsResult;
import org.stellar.sdk.xdr.TransactionEnvelope;
import org.stellar.sdk.xdr.TransactionResult;
import org.stellar.sdk.xdr.XdrDataInputStream;

/**
 * Wrapper around Stellar functionality needed by the wallet application
 * Each client is specific to a single wallet, and requires the name
 * of the wallet to construct it.
 */
public class StellarClient {
    private static final String TAG = "StellarClient";

    /**
     * One shared parser for the JSON error bodies Horizon returns; getAccount and getAnyAccount
     * read them as StellarError.
     */
    private static final Gson gson = new Gson();

    /**
     * Fixed once when the class loads, from the test-net setting at that moment. Because it is
     * static final, changing the setting later does not change this value until the process starts
     * again. Clients under the dedicated wallet name sign against their own passphrase instead
     * (see getDefaultBuilder).
     */
    private static final Network network = ValueSettingsActivity.isTestNet(BaseApplication.getInstance()) ?
            Network.TESTNET :
            Network.PUBLIC;

    /**
     * Created lazily by getServer and then reused for the life of this client, so a server address
     * saved to preferences afterwards does not reach an existing client.
     */
    private Server server = null;

    /**
     * Last account loaded by getAccount, and null until the first successful load. Builders take
     * it as the source account, and its balances back the balance queries.
     */
    private AccountResponse account = null;

    /**
     * Derived once in the constructor from the wallet name; it signs this wallet's own
     * transactions and gives the account ID that getAccount fetches.
     */
    private final KeyPair accountKeys;

    private final IStellarRemoteErrorHandler handler;

    private final String walletName;

    private final IProgressHandler progressHandler;

    /**
     * Incoming-payment listeners keyed by caller ID; putting the same ID again replaces the
     * earlier callback. A concurrent map, because registration can happen on any thread while the
     * payment stream iterates over it.
     */
    private final Map<String, Function<PaymentOperationResponse, Void>> paymentCallbacks = new ConcurrentHashMap<>();

    /**
     * Epoch milliseconds of the last successful account load. A value of 0 makes the next
     * auto-refresh go to the server.
     */
    private long lastAccountRefresh = 0;

    /**
     * Mode of recently charged fees in stroops, filled in asynchronously by the constructor. It
     * stays 0 when that request fails or has not finished yet, and getDefaultBuilder raises it to
     * the SDK minimum in that case.
     */
    private long baseFee;

    /**
     * Format pattern for the per-wallet preferences key that holds the payments stream cursor; the
     * wallet name fills the placeholder.
     */
    private static final String PAYMENTS_CURSOR_TOKEN_PREFS_KEY = "clearpay/%s/payments/cursor";

    /**
     * Task ID handed to the progress handler so that the start, completion and failure of wallet
     * creation refer to the same task.
     */
    private static final String CREATE_WALLET_TASK = "walletCreator";

    /**
     * Amount of XLM per base reserve.
     */
    private static final double BASE_RESERVE_XLM = 0.5;

    /**
     * Holds up to 100 waiting tasks. With a bounded queue, the pool only grows past its 5 core
     * threads once this queue is full.
     */
    private static final BlockingQueue<Runnable> boundedQueue = new ArrayBlockingQueue<>(100);

    /**
     * Shared by every client: 5 core threads, up to 20 in all, and idle extra threads end after 50
     * seconds. With 20 threads busy and 100 tasks queued, execute uses the default abort policy
     * and throws RejectedExecutionException to the caller.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 20, 50, TimeUnit.SECONDS,
            boundedQueue);

    /**
     * Substitutes the wallet name into the pattern, so each wallet gets its own cursor key in
     * shared preferences.
     */
    private static String getPaymentTokenPrefsKey(final String walletName) {
        return String.format(Locale.getDefault(), PAYMENTS_CURSOR_TOKEN_PREFS_KEY, walletName);
    }

    /**
     * Builds a client for one wallet. The wallet's key pair is derived here, and the fee lookup is
     * only queued on the executor, so the constructor returns before baseFee holds a value.
     */
    public StellarClient(final String walletName, final IStellarRemoteErrorHandler handler, final IProgressHandler progressHandler)
            throws SodiumException {
        super();
        this.handler = handler;
        this.walletName = walletName;
        this.progressHandler = progressHandler;
        final DerivedKeyClient keyClient = BaseApplication.getInstance().getKeyClient();
        // The key client hashes the wallet name to Base58; the first 8 characters of that hash
        // become the derivation suffix, and the seed at index 0 becomes the account's secret seed.
        final String walletNameBase58 = keyClient.hashInBase58(walletName);
        final String walletKeySuffix = walletNameBase58.substring(0, 8);
        this.accountKeys = KeyPair.fromSecretSeed(keyClient.deriveSeed(walletKeySuffix, 0).getAsBytes());
        // An I/O failure is only logged; baseFee then stays 0 and getDefaultBuilder falls back to
        // the minimum fee.
        executor.execute(
                () -> {
                    try {
                        this.baseFee = getServer().feeStats().execute().getFeeCharged().getMode();
                        Log.d(TAG, "baseFee is " + baseFee);
                    } catch (IOException e) {
                        Log.e(TAG, "Error trying to get last ledger base fee from server.", e);
                    }
                }
        );
    }

    /**
     * Uses a fixed default wallet name, so clients built this way share one derived key pair.
     */
    public StellarClient(final IStellarRemoteErrorHandler handler, final IProgressHandler progressHandler)
            throws SodiumException {
        this("Default Wallet", handler, progressHandler);
    }

    /**
     * Builds the client and then loads its account, reporting through onInit. onInit gets the
     * client once the account exists and the base-asset trust line check has run, or null when
     * loading fails. With createIfMissing set, a 404 passes control to accountCreator, which calls
     * onInit itself.
     */
    public StellarClient(String walletName, final IStellarRemoteErrorHandler handler, final IProgressHandler progressHandler,
                         boolean createIfMissing, Function<StellarClient, Void> onInit)
            throws SodiumException {
        this(walletName, handler, progressHandler);
        // Forces a server fetch instead of using any cached account. On a 404 the creator, when
        // one is given, runs in place of this callback, so onInit is reached from one path only.
        getAccount(true, a -> {
            if (a != null) {
                Log.i(TAG, "Account exists and has id " + this.account.getAccountId());
                final Context appContext = BaseApplication.getInstance().getApplicationContext();
                // onInit receives this client whether or not the trust line was set up; the
                // boolean is ignored here.
                checkBuildFlavor(appContext, hasTrustLine -> {
                    onInit.apply(this);
                    return null;
                });
            } else {
                Log.d(TAG, "Error while trying to access account details on wallet initialization. See logs to see if creator was fired.");
                onInit.apply(null);
            }
            return null;
        }, createIfMissing ? () -> accountCreator(onInit) : null);
    }

    /**
     * Asks the application API, on the executor, to create the derived account. The API call used
     * depends on the wallet name and on the device. When the API call succeeds or fails, the
     * progress task is ended before onInit runs.
     */
    private void accountCreator(Function<StellarClient, Void> onInit) {
        Log.i(TAG, "Account does not exist; creating new account.");
        final Context appContext = BaseApplication.getInstance().getApplicationContext();
        progressHandler.onTaskStarted(CREATE_WALLET_TASK, appContext.getString(R.string.walletCreatingTask));
        executor.execute(
                () -> {
                    // The dedicated wallet name uses its own creation call. On success it also
                    // requires the base-asset trust line, where the build flavor needs one, before
                    // it reports success.
                    if (walletName.equals("Digital World Wallet")) {
                        BaseApplication.getInstance().getApi().createDwAccount(false, accountKeys.getAccountId(), r -> {
                            if (r.isSuccess()) {
                                checkBuildFlavor(appContext, hasTrustLine -> {
                                    if (hasTrustLine) {
                                        progressHandler.onTaskCompleted(CREATE_WALLET_TASK);
                                        onInit.apply(this);
                                    } else {
                                        progressHandler.onTaskFailure(CREATE_WALLET_TASK, null);
                                        onInit.apply(null);
                                    }
                                  return null;
                                });
                            } else {
                                progressHandler.onTaskFailure(CREATE_WALLET_TASK, null);
                                onInit.apply(null);
                            }
                            return null;
                        });
                    } else if(BaseApplication.isClearDevice()) {
                        // When isClearDevice holds, the account is created on the network chosen
                        // in settings, and no trust line check follows.
                        BaseApplication.getInstance().getApi().createAccount(ValueSettingsActivity.isTestNet(appContext), accountKeys.getAccountId(), r -> {
                            if (r.isSuccess()) {
                                progressHandler.onTaskCompleted(CREATE_WALLET_TASK);
                                onInit.apply(this);
                            } else {
                                progressHandler.onTaskFailure(CREATE_WALLET_TASK, null);
                                onInit.apply(null);
                            }
                            return null;
                        });
                    } else {
                        // Neither case applies, so no account is requested and onInit receives
                        // null.
                        onInit.apply(null);
                    }
                }
        );
    }

    /**
     * Calls onResult with true when the build flavor needs no extra trust line. Otherwise onResult
     * gets ensureAssetTrusted's answer for the base asset, whose code and issuer come from string
     * resources.
     */
    private void checkBuildFlavor(Context appContext, Function<Boolean, Void> onResult) {
        if (!BuildConfig.FLAVOR.equals("digitalwallet")) {
            // For wallets that aren't part of this flavor, initialize the
            // trustline for the base asset.
            ensureAssetTrusted((AssetTypeCreditAlphaNum) AssetTypeCreditAlphaNum.create(null,
                    appContext.getString(R.string.baseAssetCode),
                    appContext.getString(R.string.baseAssetIssuer)), onResult);
        } else {
            // This flavor needs no extra trustline
            onResult.apply(true);
        }
    }

    /**
     * Answers true when the XLM left above the minimum balance is under 1. It checks at most once
     * per 7 days per wallet, going by the last check time ReplenishXLMActivity stores; inside that
     * window it answers false without any network call.
     */
    public void isXLMLow(Context appContext, final Function<Boolean, Void> callback) {
        final long lastCheckTime = ReplenishXLMActivity.getLastCheckedTime(appContext, walletName);
        if (Instant.now().toEpochMilli() - lastCheckTime < TimeUnit.DAYS.toMillis(7)) {
            // Less than 7 days have elapsed since we last checked
            callback.apply(false);
            return;
        }
        // Uses cached balances when the account was loaded within the last 60 seconds; a failed
        // load counts as not low.
        getBalancesAutoRefresh(balances -> {
            if (balances == null) {
                callback.apply(false);
                return null;
            }
            // The minimum is one base reserve for each non-native balance, that is each trust
            // line, plus 2 for the account itself. Example: 3 trust lines give 0.5 × (3 + 2) = 2.5
            // XLM. A native balance of 3.2 leaves 0.7 spare, which is below 1, so the callback
            // gets true.
            final double minBalance = BASE_RESERVE_XLM * (Stream.of(balances).filter(
                    balance -> !AssetList.isAssetNative(balance.getAsset().get()))
                    .count() + 2);
            Log.d(TAG, String.format("Minimum XLM balance calculated as %.2f", minBalance));
            final List<AccountResponse.Balance> nativeBalance =
                    Stream.of(balances).filter(
                            b -> AssetList.isAssetNative(b.getAsset().get()))
                            .collect(Collectors.toList());
            // When there is no native entry among the balances, the answer is not low.
            if (nativeBalance.size() > 0) {
                final double xlmBalance = Double.parseDouble(nativeBalance.get(0).getBalance());
                Log.d(TAG, String.format("Current XLM balance is %.2f", xlmBalance));
                callback.apply((xlmBalance - minBalance < 1));
            } else {
                Log.d(TAG, "Couldn't find the XLM asset in the balances...");
                callback.apply(false);
            }
            return null;
        });
    }

    public static Network getNetwork() {
        return network;
    }

    /**
     * Stays null until an account has been loaded, even though accountKeys already holds the same
     * ID.
     */
    public String getAccountId() {
        return account == null ? null : account.getAccountId();
    }

    /**
     * Shortens IDs for display. Null or empty gives an empty string, and anything under 16
     * characters goes to the short form. Longer IDs keep 8 characters from each end, so a
     * 56-character account ID becomes its first 8 characters, three dots, then its last 8.
     */
    public static String prettyPrintAccountId(final String id) {
        if (id != null && !id.equals("") && id.length() < 16) {
            return prettyPrintShortAccountId(id);
        } else
            return id == null || id.equals("") ? "" :
                    String.format(Locale.getDefault(), "%s...%s", id.substring(0, 8), id.substring(id.length() - 8));
    }

    /**
     * IDs under 8 characters are returned as they are. Longer ones keep 4 characters from each
     * end; for example, a 12-character ID becomes 4 characters, three dots, then 4 characters.
     * Null gives an empty string.
     */
    public static String prettyPrintShortAccountId(final String id) {
        if (id != null && id.length() < 8) {
            return id;
        } else return id == null ? "" :
                String.format(Locale.getDefault(), "%s...%s", id.substring(0, 4), id.substring(id.length() - 4));
    }

    /**
     * Null before the account is loaded; otherwise the long display form of the loaded account's
     * ID.
     */
    public String getDisplayPublicKey() {
        return account == null ? null : prettyPrintAccountId(account.getAccountId());
    }

    /**
     * Upper-cased Base58 representation of public key
     *
     * @return String
     */
    public String getPublicKey() {
        // Encodes the raw public key bytes, not the account ID string that getAccountId returns,
        // so the two strings differ.
        return accountKeys != null ? Base58.encode(accountKeys.getPublicKey()).toUpperCase() : null;
    }

    public String getWalletName() {
        return walletName;
    }

    /**
     * Derives the issuer key pair for an asset code by the same scheme the constructor uses for
     * the wallet key.
     */
    public KeyPair getIssuerAccount(String id) throws SodiumException {
        final DerivedKeyClient keyClient = BaseApplication.getInstance().getKeyClient();
        // Right-pads short codes with zeros to 6 characters, so "AB" is hashed as "AB0000"; codes
        // of 6 or more characters are used unchanged.
        if (id.length() < 6) {
            StringBuilder idBuilder = new StringBuilder(id);
            while (idBuilder.length() < 6) {
                idBuilder.append("0");
            }
            id = idBuilder.toString();
        }
        // The first 8 Base58 characters of the hash select the seed at index 0, as in the
        // constructor.
        final String issuerBase58 = keyClient.hashInBase58(id);
        final String issuerKeySuffix = issuerBase58.substring(0, 8);
        return KeyPair.fromSecretSeed(keyClient.deriveSeed(issuerKeySuffix, 0).getAsBytes());
    }

    /**
     * Chooses the Horizon address by wallet: the dedicated wallet name has its own default
     * address, and other wallets use the test net or public address that matches the static
     * network. The default is passed to SharedPrefs.server, and its return value becomes the
     * address.
     */
    Server getServer() {
        if (server == null) {
            if (walletName.equals("Digital World Wallet")) {
                this.server = new Server(SharedPrefs.server(BaseApplication.getInstance(), "https://horizon.wallet-network.example"));
            } else if (network.equals(Network.TESTNET)) {
                this.server = new Server(SharedPrefs.server(BaseApplication.getInstance(), "https://horizon-testnet.stellar.org"));
            } else {
                this.server = new Server(SharedPrefs.server(BaseApplication.getInstance(), "https://horizon.stellar.org"));
            }
        }
        return server;
    }

    /**
     * Without refresh and with a cached account, the callback runs at once on the caller's thread.
     * Otherwise the account is fetched on the executor, and the callback runs there. Other
     * failures give null, and I/O errors are also passed to the handler.
     */
    public void getAccount(final boolean refresh, final Function<AccountResponse, Void> callback,
                           final Runnable createAccountIfNotExist) {
        if (account != null && !refresh) {
            callback.apply(account);
        } else {
            executor.execute(
                    () -> {
                        try {
                            // Replacing the cache here also replaces the sequence number that
                            // later builders start from.
                            this.account = getServer().accounts().account(accountKeys.getAccountId());
                            // Keep track of when we made this request so that we can avoid hitting the
                            // endpoint constantly, but if we need to we will know the last time an account
                            // refresh was performed.
                            this.lastAccountRefresh = Instant.now().toEpochMilli();
                            callback.apply(this.account);
                        } catch (IOException ioException) {
                            handler.onIOError(ioException);
                            callback.apply(null);
                        } catch (ErrorResponse error) {
                            // The error body is read as StellarError. Status 404 means the account
                            // does not exist on the ledger yet.
                            final StellarError stellarError = gson.fromJson(error.getBody(), StellarError.class);
                            if (stellarError.getStatus() == 404) {
                                Log.i(TAG, String.format("Account with id %s does not exist.", accountKeys.getAccountId()));
                                // When a creator is given, it replaces the callback, so the caller
                                // hears nothing back from this call in that case.
                                if (createAccountIfNotExist != null) {
                                    createAccountIfNotExist.run();
                                } else {
                                    callback.apply(null);
                                }
                            } else {
                                Log.e(TAG, String.format("Error from remote stellar server\n\n%s\n%s",
                                        stellarError.getTitle(), stellarError.getDetail()));
                                callback.apply(null);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Loads any account by ID without caching it. The wallet's own ID returns the cached account
     * when one exists. Unlike getAccount, the callback gets null on every failure, including after
     * the creator runs on a 404.
     */
    public void getAnyAccount(final String id,
                              final Function<AccountResponse, Void> callback,
                              final Runnable createAccountIfNotExist) {
        if (id.equals(getAccountId()) && account != null) {
            callback.apply(account);
        } else {
            executor.execute(
                    () -> {
                        try {
                            callback.apply(getServer().accounts().account(id));
                        } catch (IOException ioException) {
                            handler.onIOError(ioException);
                            callback.apply(null);
                        } catch (ErrorResponse error) {
                            final StellarError stellarError = gson.fromJson(error.getBody(), StellarError.class);
                            if (stellarError.getStatus() == 404) {
                                Log.i(TAG, String.format("Account with id %s does not exist.", id));
                                if (createAccountIfNotExist != null) {
                                    createAccountIfNotExist.run();
                                }
                            } else {
                                Log.e(TAG, String.format("Error from remote stellar server\n\n%s\n%s",
                                        stellarError.getTitle(), stellarError.getDetail()));
                            }
                            // Runs after the creator too, so both the creator and a null callback
                            // happen on a 404.
                            callback.apply(null);
                        }
                    }
            );
        }
    }

    /**
     * Makes the next getBalancesAutoRefresh call fetch from the server. The cached account itself
     * is kept for reads that do not refresh.
     */
    public void resetAccountCache() {
        this.lastAccountRefresh = 0;
    }

    /**
     * True once more than 60 seconds have passed since the last load. With lastAccountRefresh at
     * 0, this is true for any current clock.
     */
    private boolean shouldRefreshAccount() {
        return Instant.now().toEpochMilli() - lastAccountRefresh > TimeUnit.SECONDS.toMillis(60);
    }

    public void getBalancesAutoRefresh(final Function<AccountResponse.Balance[], Void> callback) {
        // Use cached result unless more than 60 seconds since last refresh
        getBalances(shouldRefreshAccount(), callback);
    }

    /**
     * Balances of the wallet's own account, or null when the account could not be loaded.
     */
    public void getBalances(final boolean refresh, final Function<AccountResponse.Balance[], Void> callback) {
        getAccount(refresh, r -> {
            if (r != null) {
                callback.apply(r.getBalances());
            } else {
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Same flow as getBalances: balances of the wallet's own account, or null when loading fails.
     */
    public void getDwBalances(final boolean refresh, final Function<AccountResponse.Balance[], Void> callback){
        getAccount(refresh, r -> {
            if(r != null){
                callback.apply(r.getBalances());
            }else {
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Returns the result of the first operation only; later operations in the transaction are not
     * examined. It returns null when there is no response, no decodable result, or decoding fails.
     * sourceCaller appears in the logs to tell callers apart.
     */
    public static OperationResultTr getResultTr(final SubmitTransactionResponse response,
                                                final String sourceCaller) {
        if(response == null){
            Log.d("StellarClient", "Response from transaction submit is null.");
            return null;
        }
        try {
            OperationResultTr resultTr = null;
            if (response != null) {
                Optional<TransactionResult> decoded = response.getDecodedTransactionResult();
                // The SDK decodes the result of a successful transaction only; a refused one has it in its extras.
                if (!decoded.isPresent() && response.getExtras() != null && response.getExtras().getResultXdr() != null) {
                    decoded = Optional.of(TransactionResult.fromXdrBase64(response.getExtras().getResultXdr()));
                }
                if (decoded.isPresent()) {
                    final TransactionResult result = decoded.get();
                    // Check that operation results are available
                    if (result != null && result.getResult() != null && result.getResult().getResults() != null) {
                        // Index 0 is the first operation added to the builder, so callers put the
                        // operation whose result they need first.
                        final OperationResult opResult = result.getResult().getResults()[0];
                        if (opResult != null) {
                            resultTr = opResult.getTr();
                        } else {
                            Log.i(TAG, "No transaction result for operation at index 0; source=" + sourceCaller);
                        }
                    } else {
                        Log.i(TAG, "Not operational results available from source=" + sourceCaller);
                    }

                } else {
                    // Pull some info from the extras
                    Log.i(TAG, "No decoded transaction result available for transaction from source=" + sourceCaller);
                    SubmitTransactionResponse.Extras extras = response.getExtras();
                    if (extras.getResultCodes() != null && extras.getResultCodes().getOperationsResultCodes() != null) {
                        for (String operationsResultCode : extras.getResultCodes().getOperationsResultCodes()) {
                            Log.i(TAG, "Operation result code: " + operationsResultCode);
                        }
                        Log.i(TAG, "Transaction result code: " + extras.getResultCodes().getTransactionResultCode());
                    } else {
                        Log.i(TAG, "No result codes available for transaction from source=" + sourceCaller);
                    }
                }
            } else {
                Log.i(TAG, "No response available for transaction from source=" + sourceCaller);
            }
            return resultTr;
        } catch (IOException err) {
            Log.e(TAG, "Error decoding the transaction result.", err);
            return null;
        }
    }

    /**
     * Returns a builder with a 60-second timeout. The dedicated wallet name signs against its own
     * network passphrase and uses the fee fetched at construction, raised to at least
     * Transaction.MIN_BASE_FEE, so a baseFee of 0 gives 100 stroops.
     */
    private TransactionBuilder getDefaultBuilder(AccountResponse sourceAccount){
        if(walletName.equals("Digital World Wallet")){
            final Network dwNetwork = new Network("Digital World Network ; June 2021");
            return new TransactionBuilder(sourceAccount, dwNetwork)
                    .setBaseFee((int) Math.max(baseFee, Transaction.MIN_BASE_FEE))
                    .setTimeout(60);
        }else{
            try {
                // Other wallets take the highest recently charged fee. This request blocks the
                // calling thread on the network.
                final long baseFee = getServer().feeStats().execute().getFeeCharged().getMax();
                Log.d("StellarClient", "New Base Fee ----> " + baseFee);
                return new TransactionBuilder(sourceAccount, network)
                        .setBaseFee((int) baseFee)
                        .setTimeout(60);
            } catch (IOException e) {
                Log.e(TAG, "Error trying to get last ledger base fee from server.", e);
                // When the fee request fails, falls back to the mode fetched at construction, or to
                // the minimum fee while that is still 0.
                return new TransactionBuilder(sourceAccount, network).setBaseFee((int) Math.max(baseFee, Transaction.MIN_BASE_FEE)).setTimeout(60);
            }
        }
    }

    /**
     * Compares each balance entry with the asset by Asset equality, so only a balance for the same
     * code and issuer counts. A failed account load reports false rather than an error.
     */
    public void hasTrustLine(final Asset asset, final Function<Boolean, Void> result) {
        // Use default refresh
        getBalancesAutoRefresh(balances -> {
            if (balances == null) {
                result.apply(false);
                return null;
            }
            // Search for existing trust line in account balances
            for (AccountResponse.Balance balance : balances) {
                // Native balances also carry an asset here, so the Optional from getAsset is read
                // directly.
                if (balance.getAsset().get().equals(asset)) {
                    // Trustline exists for this asset
                    result.apply(true);
                    return null;
                }
            }
            // Not trusted, but probably a valid asset...
            result.apply(false);
            return null;
        });
    }

    /**
     * When no trust line exists, one is requested with Constants.MAX_ASSET_LIMIT as its limit. The
     * callback gets true when the trust line already existed or the change succeeded.
     */
    public void ensureAssetTrusted(AssetTypeCreditAlphaNum asset, Function<Boolean, Void> callback) {
        hasTrustLine(asset, result -> {
            if (result) {
                // Already trusted
                callback.apply(true);
            } else {
                // Establish trust...
                trustAsset(asset, Constants.MAX_ASSET_LIMIT, callback);
            }
            return null;
        });
    }

    /**
     * Returns null so callers can hand its value straight back from a Function returning Void.
     * When trustResult is null, nothing is called, including the callback.
     */
    private Void analyzeTrustResult(ChangeTrustResult trustResult, Function<Boolean, Void> callback) {
        if (trustResult != null) {
            switch (trustResult.getDiscriminant()) {
                case CHANGE_TRUST_SUCCESS:
                    // Trust success, refresh to get updated balances.
                    getAccount(true, account -> {
                        callback.apply(true);
                        return null;
                    }, null);
                    break;
                case CHANGE_TRUST_LOW_RESERVE:
                    handler.onToastStringResource(R.string.stellarTrustInsufficientFunds);
                    callback.apply(false);
                    break;
                default:
                    Log.d(TAG, "Change trust result error code was " + trustResult.getDiscriminant().name());
                    callback.apply(false);
            }
        }
        return null;
    }

    /**
     * Checks that the issuer account exists, then builds a single change-trust operation with the
     * given limit on the cached account, signs it with the wallet key and submits it. A missing
     * issuer gives the callback null rather than false.
     */
    public void trustAsset(final AssetTypeCreditAlphaNum asset, final String limit,
                             final Function<Boolean, Void> callback) {
        Log.i(TAG, String.format("Requesting trust asset using %s:%s", asset.getCode(), asset.getIssuer()));
        getAnyAccount(asset.getIssuer(), issuerAccount -> {
            if (issuerAccount != null) {
                // With refresh false, the cached account and its sequence number are used when
                // present. The SDK builder advances that object's sequence number when it builds,
                // so consecutive transactions from the cache get increasing numbers.
                getAccount(false, account -> {
                    final Transaction trustLineTx = getDefaultBuilder(account)
                            .addOperation(new ChangeTrustOperation.Builder(ChangeTrustAsset.create(asset.getType(), asset.getCode(), asset.getIssuer()), limit).build())
                            .build();
                    // Sign the trust line transaction using the private key that we hold
                    try {
                        trustLineTx.sign(accountKeys);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while signing the transaction", e);
                        callback.apply(false);
                        return null;
                    }
                    submitTransaction(trustLineTx, trustResponse -> {
                        final OperationResultTr trustResult = getResultTr(trustResponse, "trustAsset");
                        if (trustResult != null) {
                            // analyzeTrustResult invokes the callback itself, so returning here
                            // skips the false below.
                            return analyzeTrustResult(trustResult.getChangeTrustResult(), callback);
                        } else {
                            handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                        }
                        callback.apply(false);
                        return null;
                    });
                    return null;
                }, null);
            } else {
                // The issuer account doesn't exist.
                Log.w(TAG, "The specified issuer account doesn't exist.");
                // Reached without building any transaction, so no fee request or signing happens
                // for a missing issuer.
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Path payment into this wallet's own account.
     */
    public void receivePathPayment(final String sendMaximum, final TradePath path, final String memoText,
                                   final Function<PathPaymentStrictReceiveResult, Void> callback) {
        receivePathPayment(sendMaximum, getAccountId(), path, memoText, callback);
    }

    /**
     * Strict-receive path payment. The destination gets exactly the path's destination amount, and
     * at most sendMaximum of the starting asset is spent through the path's intermediate assets.
     * The destination is looked up first, so a missing account gives a toast and null without any
     * submission.
     */
    public void receivePathPayment(final String sendMaximum, final String destinationAccountId, final TradePath path,
                                   final String memoText, final Function<PathPaymentStrictReceiveResult, Void> callback) {
        getAnyAccount(destinationAccountId, account -> {
            if (account != null) {
                // The cached own account supplies the sequence number; the operation's source is
                // also set to this wallet's ID.
                getAccount(false, account1 -> {
                    // Transaction to process this as a payment
                    final PathPaymentStrictReceiveOperation pathPayment = new PathPaymentStrictReceiveOperation
                            .Builder(path.getStartingAsset(), sendMaximum, destinationAccountId,
                            path.getEndingAsset(), path.getDestinationAmountString())
                            .setPath(path.getOperationPath().toArray(new Asset[0]))
                            .setSourceAccount(getAccountId()).build();
                    final Transaction paymentTx = getDefaultBuilder(account1)
                            .addOperation(pathPayment)
                            .addMemo(Memo.text(memoText))
                            .build();
                    paymentTx.sign(accountKeys);
                    submitTransaction(paymentTx, response -> {
                        // The callback gets the path payment result of the only operation, or null
                        // with a generic failure toast.
                        final OperationResultTr result = getResultTr(response, "receivePathPayment");
                        if (result != null) {
                            callback.apply(result.getPathPaymentStrictReceiveResult());
                        } else {
                            handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                            callback.apply(null);
                        }
                        return null;
                    });
                    return null;
                }, null);
            }
            else {
                // Destination account does not exist
                handler.onToastStringResource(R.string.stellarDestinationAccountNotExist);
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Builds and signs a transaction from the issuer account but does not submit it. The
     * transaction holds two operations: a payment of the asset to the destination and a
     * home-domain change. The caller gets the signed transaction back, so other signatures can be
     * added before submitIssueAsset sends it.
     */
    public void createIssueAssetTx(final String issuerPublicKey, final String destinationPublicKey, final String assetCode,
                           final String amount, final String memoText, final Function<Transaction, Void> callback) {

        final KeyPair issuerKeyPair = KeyPair.fromAccountId(issuerPublicKey);

        // The home domain is the asset code followed by a suffix taken from string resources.
        final String homeDomain = assetCode + BaseApplication.getInstance().getApplicationContext().getString(R.string.homeDomain);

        final Asset asset = Asset.create(null, assetCode, issuerPublicKey);

        getAnyAccount(issuerKeyPair.getAccountId(), providedIssuerAccount -> {
            if (providedIssuerAccount != null) {
                boolean sign_with_issuer_account = false;
                KeyPair issuerAccount = null;
                try {
                    // Derives the issuer key for this asset code. When that key matches the given
                    // issuer public key, ignoring case, it signs the transaction; otherwise the
                    // wallet key signs. A derivation failure is logged, and the wallet key signs
                    // instead.
                    issuerAccount = getIssuerAccount(assetCode);
                    if(issuerAccount != null){
                        if(issuerAccount.getAccountId().equalsIgnoreCase(issuerPublicKey)){
                            sign_with_issuer_account = true;
                        }
                    }

                } catch (SodiumException e) {
                    Log.e("StellarClient","Problem getting issuer account from account", e);
                    e.printStackTrace();
                }
                // The set-options operation has no source of its own, so it applies to the
                // transaction's source, the issuer account.
                final Transaction issueAssetTx = getDefaultBuilder(providedIssuerAccount)
                        .addOperation(new PaymentOperation.Builder(destinationPublicKey, asset, amount)
                                .setSourceAccount(providedIssuerAccount.getAccountId())
                                .build())
                        .addOperation(new SetOptionsOperation.Builder()
                                .setHomeDomain(homeDomain)
                                .build())
                        .setTimeout(getUpperTimeBounds())
                        .addMemo(Memo.text(memoText))
                        .build();

                if (sign_with_issuer_account) {
                    issueAssetTx.sign(issuerAccount);
                } else {
                    issueAssetTx.sign(accountKeys);
                }

                // The callback receives the signed transaction without submitting it.
                callback.apply(issueAssetTx);
            } else {
                // Issuing account does not yet exist.
                handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Submits a transaction from createIssueAssetTx. Its first operation is the payment, so the
     * payment result is what the callback receives.
     */
    public void submitIssueAsset(final Transaction issueAssetTx, final Function<PaymentResult, Void> callback){
        submitTransaction(issueAssetTx, response -> {
            final OperationResultTr result = getResultTr(response, "sendPayment");
            if (result != null) {
                callback.apply(result.getPaymentResult());
            } else {
                handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                callback.apply(null);
            }
            return null;
        });
    }

    /**
     * Issues in one step with the caller's issuer key pair. It pays the asset to the destination,
     * adds a home-domain change only when customHomeDomain is not null, then signs and submits.
     */
    public void issueAsset(final KeyPair issuerKeyPair, final String destinationPublicKey, final String assetCode,
                           final String amount, final String memoText, final String customHomeDomain, final Function<PaymentResult, Void> callback) {

        final Asset asset = Asset.create(null, assetCode, issuerKeyPair.getAccountId());

        getAnyAccount(issuerKeyPair.getAccountId(), providedIssuerAccount -> {
            if (providedIssuerAccount != null) {
                final TransactionBuilder transactionBuilder = getDefaultBuilder(providedIssuerAccount)
                        .addOperation(new PaymentOperation.Builder(destinationPublicKey, asset, amount)
                                .setSourceAccount(providedIssuerAccount.getAccountId())
                                .build())
                        .addMemo(Memo.text(memoText));
                if(customHomeDomain != null) {
                    transactionBuilder.addOperation(new SetOptionsOperation.Builder()
                            .setHomeDomain(customHomeDomain)
                            .build());
                }
                final Transaction issueAssetTx =
                        transactionBuilder.build();
                // Only the issuer key signs here; the callback gets the payment result of the
                // first operation, or null with a toast.
                issueAssetTx.sign(issuerKeyPair);

                submitTransaction(issueAssetTx, response -> {
                    final OperationResultTr result = getResultTr(response, "sendPayment");
                    if (result != null) {
                        callback.apply(result.getPaymentResult());
                    } else {
                        handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                        callback.apply(null);
                    }
                    return null;
                });
            } else {
                // Issuing account does not yet exist.
                handler.onToastStringResource(R.string.stellarDestinationAccountNotExist);
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Compares the issuer's high threshold with the sum of all signer weights, master key included
     * as Horizon lists it. A failed load gives the callback null.
     */
    public void isIssuerLocked(final String issuerPublicKey, final Function<Boolean, Void> callback) {
        // Checking issuer account to see if it's locked yet
        final KeyPair issuerKeyPair = KeyPair.fromAccountId(issuerPublicKey);

        getAnyAccount(issuerKeyPair.getAccountId(), providedIssuerAccount -> {
            if (providedIssuerAccount != null) {
                final int highThreshold = providedIssuerAccount.getThresholds().getHighThreshold();
                int totalSignerWeight = 0;
                AccountResponse.Signer[] signers = providedIssuerAccount.getSigners();
                for (AccountResponse.Signer signer : signers) {
                    totalSignerWeight += signer.getWeight();
                }

                // Example: master weight 1 with high threshold 0 gives 0 < 1, so not locked. With
                // the master weight at 0 and no other signers, the weights sum to 0, and 0 < 0
                // fails, so locked.
                if (highThreshold < totalSignerWeight) {
                    Log.d("StellarClient", "The account is not locked");
                    callback.apply(false);
                } else {
                    Log.d("StellarClient", "The account is locked");
                    callback.apply(true);
                }
            } else {
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * The window runs from now until 24 hours later: the timeout, in seconds, that replaces the
     * builder's 60 seconds (the SDK refuses time bounds beside a timeout).
     */
    private long getUpperTimeBounds(){
        long addTime = 24*60*60; // Number of seconds in 24 hours
        return addTime;
    }

    /**
     * Builds and signs a transaction, without submitting it, that sets the issuer's master key
     * weight to 0 and removes every other listed signer, with a 24-hour timeout. Which key signs
     * follows the same derived-key match as createIssueAssetTx.
     */
    public void lockIssuerAccountTx(final String issuerPublicKey, final String assetCode,
                        final Function<Transaction, Void> callback) {
        // Checking issuer account to see if it's locked yet
        final KeyPair issuerKeyPair = KeyPair.fromAccountId(issuerPublicKey);

        getAnyAccount(issuerKeyPair.getAccountId(), providedIssuerAccount -> {
            if (providedIssuerAccount != null) {
                boolean sign_with_issuer_account = false;
                KeyPair issuerAccount = null;
                try {
                    issuerAccount = getIssuerAccount(assetCode);
                    if(issuerAccount != null){
                        if(issuerAccount.getAccountId().equalsIgnoreCase(issuerPublicKey)){
                            sign_with_issuer_account = true;
                        }
                    }

                } catch (SodiumException e) {
                    Log.e("StellarClient","Problem getting issuer account from account", e);
                    e.printStackTrace();
                }
                // The result of this first operation is the one submitLockIssuerAccount reports.
                SetOptionsOperation.Builder setOptionsBuilder
                        = new SetOptionsOperation.Builder()
                        .setMasterKeyWeight(0)
                        .setSourceAccount(issuerKeyPair.getAccountId());

                final TransactionBuilder builder = getDefaultBuilder(providedIssuerAccount)
                        .addOperation(setOptionsBuilder.build());
                AccountResponse.Signer[] signers = providedIssuerAccount.getSigners();
                for (AccountResponse.Signer signer : signers) {
                    // Horizon lists the master key too (last); it is no signer of its own account.
                    if (signer.getKey().equals(issuerKeyPair.getAccountId())) continue;
                    // Weight 0 removes a signer, one set-options operation each (an operation
                    // holds one signer). Each signer key is read as an account ID, so
                    // non-ed25519 signer types would fail here.
                    builder.addOperation(new SetOptionsOperation.Builder()
                            .setSigner(KeyPair.fromAccountId(signer.getKey()).getXdrSignerKey(), 0)
                            .setSourceAccount(issuerKeyPair.getAccountId()).build());
                }

                final Transaction transaction = builder
                        .setTimeout(getUpperTimeBounds())
                        .build();

                if (sign_with_issuer_account) {
                    transaction.sign(issuerAccount);
                } else {
                    transaction.sign(accountKeys);
                }

                callback.apply(transaction);
            } else {
                // Issuing account does not yet exist.
                handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Submits a transaction built by lockIssuerAccountTx and reports the set-options result of its
     * first operation, or null with a toast.
     */
    public void submitLockIssuerAccount(final Transaction transaction,
                                        final Function<SetOptionsResult, Void> callback){

        submitTransaction(transaction, response -> {
            final OperationResultTr result = getResultTr(response, "setOptions");
            if (result != null) {
                callback.apply(result.getSetOptionsResult());
            } else {
                handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                callback.apply(null);
            }
            return null;
        });
    }

    /**
     *
     * @param issuerPublicKey public key of  the full asset issuing account
     * @param callback receives the account's signers, or null if the account couldn't be loaded
     */
    public void getSigners(final String issuerPublicKey, final Function<AccountResponse.Signer[], Void> callback){
        getAnyAccount(issuerPublicKey, providedIssuerAccount -> {
            if(providedIssuerAccount != null){
                callback.apply(providedIssuerAccount.getSigners());
            }else{
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Multi-signature here means a high threshold above 1; a failed load also reports false.
     */
    public void isMultiSig(final String issuerPublicKey, final Function<Boolean, Void> callback){
        getAnyAccount(issuerPublicKey, providedIssuerAccount -> {
            if(providedIssuerAccount != null){
                if(providedIssuerAccount.getThresholds().getHighThreshold() > 1){
                    callback.apply(true);
                }else{
                    callback.apply(false);
                }
            }else{
                callback.apply(false);
            }
            return null;
        }, null);
    }

    /**
     * Adds a signer to the derived issuer account for assetCode and submits at once, with the
     * derived issuer key as the only signature. When the high threshold is above 1, it stops with
     * a missing-signatures toast and null.
     */
    public void addSignerNoMultisig(final String assetCode, final String newSignerPublicKey,
                                    final Function<SetOptionsResult, Void> callback){
        try {
            final KeyPair issuerAccount = getIssuerAccount(assetCode);
            getAnyAccount(issuerAccount.getAccountId(), providedIssuerAccount -> {
                if(providedIssuerAccount != null){
                    final Transaction transaction = createAddSignerTransaction(providedIssuerAccount, issuerAccount, newSignerPublicKey);

                    // A null transaction means building or signing threw inside
                    // createAddSignerTransaction.
                    if(transaction == null){
                        handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                        callback.apply(null);
                    }else if(providedIssuerAccount.getThresholds().getHighThreshold() > 1){
                        handler.onToastStringResource(R.string.stellarMissingSignatures);
                        callback.apply(null);
                    }else{
                        submitTransaction(transaction, r -> {
                            final OperationResultTr result = getResultTr(r, "setOptions");
                            if (result != null) {
                                callback.apply(result.getSetOptionsResult());
                            } else {
                                callback.apply(null);
                            }
                            return null;
                        });
                    }
                }else{
                    callback.apply(null);
                }
                return null;
            }, null);
        } catch (SodiumException e) {
            e.printStackTrace();
            callback.apply(null);
        }
    }

    /**
     * Same build as addSignerNoMultisig, but the signed transaction goes to the callback for more
     * signatures instead of being submitted. A failed issuer load leaves the callback uncalled.
     */
    public void createAddSignerTransaction(final String assetCode, final String newSignerPublicKey,
                                           final Function<Transaction, Void> callback){
        try {
            final KeyPair issuerAccount = getIssuerAccount(assetCode);
            getAnyAccount(issuerAccount.getAccountId(), providedIssuerAccount -> {
                if(providedIssuerAccount != null){
                    final Transaction transaction = createAddSignerTransaction(providedIssuerAccount, issuerAccount, newSignerPublicKey);
                    callback.apply(transaction);
                }
                return null;
            }, null);
        } catch (SodiumException e) {
            e.printStackTrace();
            callback.apply(null);
        }
    }

    /**
     * Adds newSignerPublicKey with weight 1 and sets all three thresholds to the current signer
     * count. Any exception during the build or signing is logged and gives null.
     */
    private Transaction createAddSignerTransaction(AccountResponse issuerAccount, KeyPair issuerKeyPair, final String newSignerPublicKey){
        try {
            AccountResponse.Signer[] signers = issuerAccount.getSigners();
            // Horizon lists the master key among the signers, so it is counted. Example: master
            // plus one signer gives 2, so after a third key is added, two weight-1 signatures are
            // needed for every threshold.
            int newThreshold = signers.length;

            // When the key is already a signer, its weight is set to 1 again and the current high
            // threshold is kept.
            if(containsKey(signers, newSignerPublicKey)) newThreshold = issuerAccount.getThresholds().getHighThreshold();

            //Adding new signer
            SetOptionsOperation operation = new SetOptionsOperation.Builder()
                    .setSigner(KeyPair.fromAccountId(newSignerPublicKey).getXdrSignerKey(), 1)
                    .setLowThreshold(newThreshold)
                    .setMediumThreshold(newThreshold)
                    .setHighThreshold(newThreshold)
                    .build();

            //Creating transaction
            Transaction transaction = getDefaultBuilder(issuerAccount)
                    .addOperation(operation)
                    .setTimeout(getUpperTimeBounds())
                    .build();

            //Signing issuer account
            transaction.sign(issuerKeyPair);

            return transaction;
        }catch(Exception e){
            Log.e("StellarClient", "Somethign went wrong.", e);
        }
        return null;
    }

    /**
     * Parses with the network passphrase this client signs against. Returns
     * null for unsupported envelopes or bad input.
     */
    public Transaction xdrStringToTransaction(String xdr) {
        // Signatures cover the network passphrase, so parsing must use the network the transaction
        // will be submitted on; the dedicated wallet name uses its own.
        try {
            final byte[] bytes = Base64.getDecoder().decode(xdr);
            final TransactionEnvelope xdrTxEnvelope = TransactionEnvelope.decode(new XdrDataInputStream(new ByteArrayInputStream(bytes)));
            final Network dwNetwork = walletName.equals("Digital World Wallet") ?
                    new Network("Digital World Network ; June 2021") : network;
            // Version 0 and version 1 transaction envelopes become the same Transaction type; any
            // other envelope kind falls through to null.
            if (xdrTxEnvelope.getDiscriminant() == EnvelopeType.ENVELOPE_TYPE_TX_V0) {
                return  Transaction.fromV0EnvelopeXdr(xdrTxEnvelope.getV0(), dwNetwork);
            } else if (xdrTxEnvelope.getDiscriminant() == EnvelopeType.ENVELOPE_TYPE_TX) {
                return Transaction.fromV1EnvelopeXdr(xdrTxEnvelope.getV1(), dwNetwork);
            } else {
                Log.e(TAG, "Unsupported envelope type");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode XDR string", e);
        }
        return null;
    }

    /**
     * Adds the wallet's signature to the transaction in place and returns the same object; a null
     * transaction throws.
     */
    public Transaction signTransaction(Transaction transaction){
        transaction.sign(accountKeys);
        return transaction;
    }

    /**
     * Exact string match of each signer key against the given public key.
     */
    private boolean containsKey(AccountResponse.Signer[] signers, String newSignerPublicKey) {
        return Arrays.stream(signers)
                .anyMatch(signer -> newSignerPublicKey.equals(signer.getKey()));
    }

    /**
     * Checks that the destination exists, reloads this wallet's account for a fresh sequence
     * number, and submits a single payment with a text memo. The callback gets the raw submit
     * response, so callers can read result codes themselves, or null.
     */
    public void sendPaymentVerbose(final String destinationAccountId, final Asset asset, final String amount,
                                   final String memoText,
                                   final Function<SubmitTransactionResponse, Void> callback) {
        getAnyAccount(destinationAccountId, account -> {
            if (account != null) {
                getAccount(true, account1 -> {
                    final Transaction paymentTx = getDefaultBuilder(account1)
                            .addOperation(new PaymentOperation.Builder(destinationAccountId, asset, amount).build())
                            .addMemo(Memo.text(memoText))
                            .build();
                    // Sign the transaction
                    paymentTx.sign(accountKeys);

                    submitTransaction(paymentTx, callback);
                    return null;
                }, null);
            }
            else {
                // Destination account does not exist
                handler.onToastStringResource(R.string.stellarDestinationAccountNotExist);
                callback.apply(null);
            }
            return null;
        }, null);
    }

    /**
     * Narrows sendPaymentVerbose's response to the payment result of its only operation. Every
     * path that gives null also shows the generic failure toast.
     */
    public void sendPayment(final String destinationAccountId, final Asset asset, final String amount,
                            final String memoText,
                            final Function<PaymentResult, Void> callback) {
        sendPaymentVerbose(destinationAccountId, asset, amount, memoText, response -> {
            if(response != null) {
                final OperationResultTr result = getResultTr(response, "sendPayment");
                if (result != null) {
                    callback.apply(result.getPaymentResult());
                } else {
                    handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                    callback.apply(null);
                }
            }else{
                handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                callback.apply(null);
            }
            return null;
        });
    }

    /**
     * Funds a new account with xlmAmount of XLM from this wallet, after reloading this wallet's
     * account. The callback gets the create-account result, or null with a toast.
     */
    public void createAccount(final String destinationAccountId, final String xlmAmount, String memoText,
                              final Function<CreateAccountResult, Void> callback) {
        getAccount(true, account -> {
            final Transaction createAccountTx = getDefaultBuilder(account)
                    .addOperation(new CreateAccountOperation.Builder(destinationAccountId, xlmAmount).build())
                    .addMemo(Memo.text(memoText))
                    .build();

            createAccountTx.sign(accountKeys);
            submitTransaction(createAccountTx, response -> {
                final OperationResultTr result = getResultTr(response, "createAccount");
                if (result != null) {
                    callback.apply(result.getCreateAccountResult());
                } else {
                    handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                    callback.apply(null);
                }
                return null;
            });
            return null;
        }, null);
    }

    /**
     * Allows one retry, so a transaction gets at most 2 attempts.
     */
    public void submitTransaction(final Transaction tx, final Function<SubmitTransactionResponse, Void> callback){
        submitTransactionWithRetry(tx,0, 1, callback);
    }

    /**
     * Each attempt is a new executor task. I/O errors and submit timeouts are retried while
     * retryCount is below maxRetries: starting at 0 of 1, the first failure resubmits with 1, and
     * the second gives null.
     */
    private void submitTransactionWithRetry(final Transaction tx, final int retryCount,
                                            final int maxRetries, final Function<SubmitTransactionResponse, Void> callback) {
        executor.execute(
                () -> {
                    try {
                        callback.apply(getServer().submitTransaction(tx));
                    } catch (IOException | SubmitTransactionTimeoutResponseException err) {
                        Log.d(TAG, String.format(
                                "Error submitting transaction after %d/%d retries.", retryCount, maxRetries), err);
                        if (retryCount < maxRetries) {
                            submitTransactionWithRetry(tx, retryCount + 1, maxRetries, callback);
                        } else {
                            callback.apply(null);
                        }
                    } catch (AccountRequiresMemoException err) {
                        // A destination that requires a memo gives null at once, without retrying.
                        Log.e(TAG, "Sending a payment requires a memo.", err);
                        callback.apply(null);
                    }
                }
        );
    }

    /**
     * Fetches one transaction by its hash; an I/O failure gives null.
     */
    public void getTransactionDetails(final String txId, final Function<TransactionResponse, Void> callback) {
        executor.execute(
                () -> {
                    try {
                        callback.apply(getServer().transactions().transaction(txId));
                    } catch (IOException e) {
                        Log.e(TAG, "Error while trying to download transaction details.", e);
                        callback.apply(null);
                    }
                }
        );
    }

    private String getPaymentTokenPrefsKey() {
        return getPaymentTokenPrefsKey(walletName);
    }

    /**
     * Incoming payments seen by the stream in this client; registerPaymentsReceiver replays them
     * to each new listener. Null until setupPaymentsReceiver runs.
     */
    private List<PaymentOperationResponse> recentPaymentsReceived;

    /**
     * Outgoing payments from the stream, kept here but not passed to listeners.
     */
    private List<PaymentOperationResponse> recentPaymentsMade;

    /**
     * Stores the callback under id, then at once replays every incoming payment already received,
     * so a late listener still sees them. setupPaymentsReceiver must run first, because it creates
     * the cached list.
     */
    public void registerPaymentsReceiver(final String id, final Function<PaymentOperationResponse, Void> callback) {
        paymentCallbacks.put(id, callback);
        for (PaymentOperationResponse paymentOperationResponse : recentPaymentsReceived) {
            Log.d("StellarClient", String.format(
                    "Executing callback for cached payments under key %s and payment %s", id, paymentOperationResponse));
            callback.apply(paymentOperationResponse);
        }
    }

    /**
     * Inserts the payment into the local database through an RxJava Completable. Only the outcome
     * is logged, and nothing waits for it.
     */
    private void saveTransaction(Context appContext, PaymentOperationResponse response) {
        Injection
                .provideTransactionDataSource(appContext)
                .insertTransactions(new com.dranoren.digitalwallet.db.Transaction(getWalletName(), response))
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, String.format("Transaction %s was saved successfully to local db.",
                                response.getTransactionHash()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error saving transaction to local database.", e);
                    }
                });
    }

    /**
     * Starts a single streaming payments request for the loaded account; a second call only logs.
     * The account must already be loaded, because its ID is read here.
     */
    public void setupPaymentsReceiver(final Context appContext) {
        if (recentPaymentsReceived != null) {
            Log.i(TAG, "The payments receiver has already been setup.");
        } else {
            recentPaymentsReceived = new ArrayList<>();
            recentPaymentsMade = new ArrayList<>();
            final PaymentsRequestBuilder requestBuilder = getServer().payments().forAccount(account.getAccountId());
            // Resumes after the cursor saved for this wallet; with none stored, the stream starts
            // from the server's default.
            final String cursor = loadLastPaymentsPagingToken(appContext);
            if (cursor != null) {
                requestBuilder.cursor(cursor);
            }
            requestBuilder
                    .stream(new EventListener<OperationResponse>() {
                        @Override
                        public void onEvent(OperationResponse payment) {
                            // The cursor is saved first for every operation, not only payments, so
                            // a restart resumes after this event.
                            saveLastPaymentsPagingToken(appContext, payment.getPagingToken());
                            // Other operation types only advance the cursor.
                            if (payment instanceof PaymentOperationResponse) {
                                final PaymentOperationResponse paymentOperation = (PaymentOperationResponse) payment;
                                saveTransaction(appContext, paymentOperation);
                                // A payment whose recipient is not this account counts as outgoing
                                // and stops here.
                                if (!paymentOperation.getTo().equals(account.getAccountId())) {
                                    Log.d("StellarClient", "Payment event has an outgoing payment.");
                                    recentPaymentsMade.add(paymentOperation);
                                    return;
                                }
                                Log.d("StellarClient", "Payment event has an incoming payment.");
                                recentPaymentsReceived.add(paymentOperation);
                                // Every registered listener gets each new incoming payment, on the
                                // thread that delivers stream events.
                                for (Map.Entry<String, Function<PaymentOperationResponse, Void>> entry : paymentCallbacks.entrySet()) {
                                    final PaymentOperationResponse res = paymentOperation;
                                    Log.d("StellarClient", String.format(
                                            "Executing callback for new received payment under key %s: %s", entry.getKey(), res));
                                    entry.getValue().apply(res);
                                }
                            }

                        }

                        @Override
                        public void onFailure(Optional<Throwable> error, Optional<Integer> responseCode) {
                            Log.e(TAG, "Error streaming payments for wallet " + walletName, error.orElse(null));
                        }
                    });
        }
    }

    /**
     * Returns the stored cursor for this wallet's key, which setupPaymentsReceiver uses to resume
     * the stream.
     */
    private String loadLastPaymentsPagingToken(final Context appContext) {
        return SharedPrefs.getInstance(appContext).getValue(getPaymentTokenPrefsKey());
    }

    /**
     * Overwrites the cursor under this wallet's own key, so wallets never share a stream position.
     */
    private void saveLastPaymentsPagingToken(final Context appContext, final String cursor) {
        SharedPrefs.getInstance(appContext).saveValue(getPaymentTokenPrefsKey(), cursor);
    }

    /**
     * Static form for code that has a wallet name but no client; it writes the same key that
     * setupPaymentsReceiver reads.
     */
    public static void saveLastPaymentsPagingToken(final Context appContext, final String walletName, final String cursor) {
        SharedPrefs.getInstance(appContext).saveValue(getPaymentTokenPrefsKey(walletName), cursor);
    }

    /**
     * Takes the 5 assets with this code that have the most holders, looks each one up in
     * AssetList, and keeps those anchored to anchorAssetCode itself.
     */
    public void findAnchoredAssets(final String anchorAssetCode, final Function<List<OrgCurrency>, Void> callback) {
        findMatchingAssets(anchorAssetCode, 5, responseList -> {
            List<OrgCurrency> assets = Stream.of(responseList.toArray(new AssetResponse[0]))
                    .map(AssetList::findAssetDetails)
                    .filter(orgCurrency -> orgCurrency != null &&
                            orgCurrency.isAssetAnchored() &&
                            orgCurrency.getAnchorAssetSymbol().equals(anchorAssetCode))
                    .collect(Collectors.toList());
            callback.apply(assets);
            return null;
        });
    }

    /**
     * Pages through every asset with this code, sorts them by holder count, and returns at most
     * limit of them. Example: 12 matches with limit 5 return the five most held.
     */
    public void findMatchingAssets(final String assetCode, final int limit, final Function<List<AssetResponse>, Void> callback) {
        executor.execute(
                () -> {
                    final Server server = getServer();

                    try {
                        Page response = server.assets().assetCode(assetCode).execute();

                        List<AssetResponse> matchingAssets = new ArrayList<>();
                        // Stops at the first empty page; getNextPage follows the page's next link
                        // with the server's HTTP client.
                        while (response != null && !response.getRecords().isEmpty()) {
                            matchingAssets.addAll(response.getRecords());
                            response = response.getNextPage(server.getHttpClient());
                        }

                        // The sort is descending by holder count, so the top come first.
                        matchingAssets.sort(new AssetResponseComparator().reversed());

                        callback.apply(matchingAssets.subList(0, Math.min(limit, matchingAssets.size())));
                    } catch (IOException | URISyntaxException ex) {
                        Log.e(TAG, "Error while searching for assets matching code " + assetCode, ex);
                        callback.apply(null);
                    }
                }
        );
    }

    /**
     * Reads only the first page, which is enough to tell whether any asset with this code exists;
     * an I/O failure reports false.
     */
    public void doesAssetExist(final String assetCode, final Function<Boolean, Void> callback){
        executor.execute(
                () -> {
                    final Server server = getServer();

                    try {
                        Page response = server.assets().assetCode(assetCode).execute();

                        List<AssetResponse> matchingAssets = response.getRecords();
                        if(matchingAssets.size() > 0)
                        {
                            callback.apply(true);
                        }
                        else
                        {
                            callback.apply(false);
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "Error while searching for assets matching code " + assetCode, ex);
                        callback.apply(false);
                    }
                }
        );
    }


    /**
     * Looks up the asset by both issuer and code and returns the first record's asset, or null
     * when none match or the request fails.
     */
    public void findAnyMatchingAsset(final String assetCode, final String issuerPK, final Function<Asset, Void> callback){
        executor.execute(
                () -> {
                    final Server server = getServer();

                    try {
                        final List<AssetResponse> records = server.assets().assetIssuer(issuerPK).assetCode(assetCode).execute().getRecords();
                        if (records.isEmpty()) {
                            callback.apply(null);
                            return;
                        }
                        org.stellar.sdk.responses.AssetResponse response = (AssetResponse)records.get(0);
                        Asset retVal = response.getAsset();
                        callback.apply(retVal);
                    } catch (IOException ex) {
                        Log.e(TAG, "Error while searching for asset matching code " + assetCode, ex);
                        callback.apply(null);
                    }
                }
        );
    }


    /**
     * Single-asset form, wrapping the source asset in a one-element list.
     */
    public void findReceivePaymentPathway(final double amount, final Asset sourceMaxAsset,
                                          final Asset destinationAsset,
                                          Function<List<TradePath>, Void> callback) {
        findReceivePaymentPathway(amount, Collections.singletonList(sourceMaxAsset), destinationAsset, callback);
    }

    /**
     * Asks Horizon for strict-receive paths that deliver amount of destinationAsset to this wallet
     * from any of the source assets, and wraps each path in a TradePath. At most 100 paths are
     * read; hasMorePages is only logged.
     */
    public void findReceivePaymentPathway(final double amount, final List<Asset> sourceMaxAssets,
                                          final Asset destinationAsset,
                                          final Function<List<TradePath>, Void> callback) {
        Log.d(TAG, String.format("Looking for receive pathways for %f from %s to %s",
                amount, sourceMaxAssets, destinationAsset));
        executor.execute(
                () -> {
                    try {
                        // Locale.ENGLISH keeps a dot as the decimal separator, and 7 decimals
                        // match Stellar's amount precision, so 12.5 becomes "12.5000000".
                        final StrictReceivePathsRequestBuilder builder = getServer()
                                .strictReceivePaths()
                                .sourceAssets(sourceMaxAssets)
                                .destinationAccount(getAccountId())
                                .destinationAsset(destinationAsset)
                                .destinationAmount(String.format(Locale.ENGLISH, "%.7f", amount));
                        builder.limit(100);
                        final Page<PathResponse> response = builder.execute();
                        boolean hasMorePages = response.getRecords().size() == 100;
                        Log.i(TAG, String.format("Received %d possible paths; have more? %b",
                                response.getRecords().size(), hasMorePages));
                        final List<TradePath> paths = new ArrayList<>();
                        for (PathResponse pathResponse : response.getRecords()) {
                            paths.add(new TradePath(pathResponse, true));
                        }
                        callback.apply(paths);
                    } catch (IOException | ErrorResponse error) {
                        Log.e(TAG, "Error while requesting strict receive payment path", error);
                        callback.apply(null);
                    }
                }
        );
    }

    /**
     * Orders by number of holding accounts, ascending; reversed() in findMatchingAssets turns it
     * into descending.
     */
    static class AssetResponseComparator implements Comparator<AssetResponse> {
        @Override
        public int compare(AssetResponse r1, AssetResponse r2) {
            return r1.getNumAccounts() - r2.getNumAccounts();
        }
    }

    /**
     * Lists up to 200 offers, filtered by buying and/or selling asset when given, and sorted
     * cheapest price first.
     */
    public void findOffers(final Asset buying,
                           final Asset selling,
                           final Function<List<OfferResponse>, Void> callback) {
        executor.execute(
                () -> {
                    final Server server = getServer();

                    try {
                        // Setup selling/buying args to request against
                        OffersRequestBuilder request = server
                                .offers();
                        if (buying != null) {
                            request = request.forBuyingAsset(buying);
                        }
                        if (selling != null) {
                            request = request.forSellingAsset(selling);
                        }

                        final org.stellar.sdk.responses.Page<OfferResponse> offers = request.limit(200).execute();

                        final List<OfferResponse> sortedOffers = offers.getRecords();
                        // Sorts the page's own record list in place before passing it on.
                        sortedOffers.sort(new OfferResponseComparator());

                        callback.apply(sortedOffers);
                    } catch (IOException ex) {
                        Log.e(TAG, String.format("Error while searching for offers matching buying: %s & selling: %s",
                                buying, selling), ex);
                        callback.apply(null);
                    }
                }
        );
    }

    /**
     * Parses the XDR with this wallet's network, adds the wallet signature and submits. The
     * callback gets true when the first operation is a successful payment or the transaction as a
     * whole succeeded; otherwise it gets false with a toast. A null from parsing makes signing
     * throw, and the catch turns that into false.
     */
    public void signAndSubmitXdrTransaction(final String xdrTransaction, final Function<Boolean, Void> callback){
        try{
            final Transaction transaction = xdrStringToTransaction(xdrTransaction);
            submitTransaction(
                    signTransaction(transaction),
                    response -> {
                        if (response != null) {
                            final OperationResultTr result = getResultTr(response, "sendPayment");
                            if (result != null) {
                                PaymentResult paymentResult = result.getPaymentResult();
                                // For a first operation that is not a payment, the
                                // transaction-level success check below decides.
                                if (paymentResult != null && paymentResult.getDiscriminant() == PaymentResultCode.PAYMENT_SUCCESS) {
                                    Log.i("StellarClient", "The payment was successful, returning true.");
                                    callback.apply(true);
                                } else if (response.isSuccess()) {
                                    Log.i("StellarClient", "The transaction was successful, returning true.");
                                    callback.apply(true);
                                } else {
                                    handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                                    callback.apply(false);
                                }
                            } else {
                                handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                                callback.apply(false);
                            }
                        } else {
                            handler.onToastStringResource(R.string.stellarGenericResponseFailure);
                            callback.apply(false);
                        }

                        return null;
                    }
            );
        }catch (Exception e){
            Log.e(TAG, "Failed to sign and submit the transaction.", e);
            callback.apply(false);
        }
    }

    /**
     * Orders offers by their price string read as a double, lowest first, so "0.5" sorts before
     * "2".
     */
    static class OfferResponseComparator implements Comparator<OfferResponse> {
        @Override
        public int compare(OfferResponse r1, OfferResponse r2) {
            return Double.compare(Double.parseDouble(r1.getPrice()), Double.parseDouble(r2.getPrice()));
        }
    }
}
