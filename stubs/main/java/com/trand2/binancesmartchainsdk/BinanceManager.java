// Stands in for the BNB Smart Chain SDK: balances and BNB transfers, computed by the chain's
// JSON-RPC node (through web3j) at the address given to init().
package com.trand2.binancesmartchainsdk;

import android.content.Context;

import io.reactivex.Single;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

public class BinanceManager {
    private static final BinanceManager instance = new BinanceManager();

    private static Web3j web3j;
    /** Imported keys by address, lower case without 0x. */
    private static final Map<String, Credentials> wallets = new HashMap<>();

    public BinanceManager() {
    }

    public static BinanceManager getInstance() {
        return instance;
    }

    public void init(String nodeUrl) {
        web3j = Web3j.build(new HttpService(nodeUrl, false));
    }

    /**
     * Emits the wallet address of the key, without the 0x prefix.
     */
    public Single<String> importFromPrivateKey(String privateKey, Context context) {
        return Single.fromCallable(() -> {
            Credentials credentials = Credentials.create(privateKey);
            String address = Numeric.cleanHexPrefix(credentials.getAddress()).toLowerCase();
            synchronized (wallets) {
                wallets.put(address, credentials);
            }
            return address;
        });
    }

    /**
     * Emits the balance in BNB.
     */
    public Single<BigDecimal> getBNBBalance(String address, Context context) {
        return Single.fromCallable(() -> {
            BigInteger wei = web3j.ethGetBalance(address, DefaultBlockParameterName.LATEST).send().getBalance();
            return Convert.fromWei(new BigDecimal(wei), Convert.Unit.ETHER);
        });
    }

    public BigInteger getGasPrice() {
        try {
            return web3j.ethGasPrice().send().getGasPrice();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a transfer of the amount (in BNB) from an imported wallet and sends it; emits the
     * transaction hash. The password names the imported key's store and is not checked here.
     */
    public Single<String> sendBNB(String fromAddress, String password, BigInteger gasPrice, BigInteger gasLimit,
                                  BigDecimal amount, String toAddress, Context context) {
        return Single.fromCallable(() -> {
            Credentials credentials;
            synchronized (wallets) {
                credentials = wallets.get(Numeric.cleanHexPrefix(fromAddress).toLowerCase());
            }
            if (credentials == null) {
                throw new IllegalArgumentException("Wallet not imported: " + fromAddress);
            }
            BigInteger nonce = web3j.ethGetTransactionCount(credentials.getAddress(), DefaultBlockParameterName.PENDING)
                    .send().getTransactionCount();
            long chainId = web3j.ethChainId().send().getChainId().longValue();
            RawTransaction tx = RawTransaction.createEtherTransaction(nonce, gasPrice, gasLimit, toAddress,
                    Convert.toWei(amount, Convert.Unit.ETHER).toBigIntegerExact());
            String signed = Numeric.toHexString(TransactionEncoder.signMessage(tx, chainId, credentials));
            EthSendTransaction sent = web3j.ethSendRawTransaction(signed).send();
            if (sent.hasError()) {
                throw new IllegalStateException(sent.getError().getMessage());
            }
            return sent.getTransactionHash();
        });
    }
}
