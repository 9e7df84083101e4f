/*
 * Wraps a BNB Smart Chain wallet. Construction points the shared BinanceManager instance and a
 * Web3j client at the configured server, then imports an app key to get the wallet address.
 * getBalance and sendBNB run the manager's calls on an IO thread and report to callbacks on the
 * Android main thread. sendBNB first asks Web3j for a gas price. Both rely on wallet, which the
 * constructor sets.
 */
package com.dranoren.digitalwallet.crypto;

import android.content.Context;
import android.util.Log;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.dlt.SharedPrefs;
import com.trand2.binancesmartchainsdk.BinanceManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.http.HttpService;

public class BinanceSmartChain extends BinanceManager {
    private static final String TAG = "BinanceSmartChain";

    private final BinanceManager binanceManager;
    private final Web3j web3j;

    private String wallet;

    private static final String BSC_URL = "https://bsc-dataseed1.binance.org:443";

    public BinanceSmartChain(Context ctx) {
        super();
        binanceManager = BinanceManager.getInstance();
        binanceManager.init(SharedPrefs.server(ctx, BSC_URL));
        web3j = Web3j.build(new HttpService(SharedPrefs.server(ctx, BSC_URL), false));
        // Called after init so the key import goes through a manager that is already pointed at
        // the server.
        createWalletPrivateKey(ctx);
    }

    public String getWallet() {
        return wallet;
    }

    private void createWalletPrivateKey(Context ctx) {
        String pk = BaseApplication.getInstance().getKeyClient().getAppKeys("bscWallet", 0L).getKeys()
                .getSecretKey().getAsHexString();

        // The first 64 hex characters, i.e. the 32-byte seed of the derived secret, are used as the
        // private key.
        pk = pk.substring(0, 64);
        // blockingGet makes the constructor wait until the import returns. The address it yields
        // gets a 0x prefix.
        wallet = "0x" + binanceManager.importFromPrivateKey(pk, ctx).blockingGet();

        Log.d(TAG, "Binance Wallet Address: " + wallet);
    }

    public void getBalance(Context ctx, Function<String, Void> callbackFn) {
        binanceManager.getBNBBalance(wallet, ctx)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(balance -> {
                    // A null balance and an error both reach the callback as an empty string, so
                    // callers can't tell them apart.
                    if(balance != null) {
                        callbackFn.apply(balance.toPlainString());
                    } else {
                        callbackFn.apply("");
                    }
                }, error -> {
                    callbackFn.apply("");
                    Log.e(TAG, "Error getting balance", error);
                });
    }

    /**
     * The gas price lookup runs on the calling thread before anything is sent. A malformed amount
     * makes the BigDecimal constructor throw NumberFormatException before any transaction starts.
     */
    public void sendBNB(Context ctx, String toAddress, String amount, Function<Boolean, Void> cb) throws ExecutionException, InterruptedException {
        final BigInteger galPrice = getGasPrice();
        final BigDecimal amountOfBNB = new BigDecimal(amount);
        final BigInteger gasLimit = BigInteger.valueOf(71000);

        binanceManager.sendBNB(wallet,
                "BinanceSDK",
                galPrice,
                gasLimit,
                amountOfBNB,
                toAddress,
                ctx)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hash -> {
                    Log.d(TAG, "TX : " + hash);
                    // Only a non-null hash reports true. A null hash leaves cb uncalled.
                    if (hash != null) {
                        cb.apply(true);
                    }
                }, error -> {
                    Log.e(TAG, "Something went wrong sending transaction", error);

                    cb.apply(false);
                });
    }

    /**
     * get() blocks until the node answers. Any exception, including interruption, is printed and
     * replaced by the fixed fallback price in wei below.
     */
    @Override
    public BigInteger getGasPrice() {
        try {
            EthGasPrice ethGasPrice = web3j
                    .ethGasPrice()
                    .sendAsync().get();
            return ethGasPrice.getGasPrice();
        } catch (Exception  e) {
            e.printStackTrace();
        }
        return new BigInteger("30000000000");
    }
}
