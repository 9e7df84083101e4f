/*
 * Keeps the process-wide wallet set and a static map from wallet name to StellarClient. Each
 * wallet's client is created once, handed back through a callback and reused after that.
 * getCachedClient reads the map without creating anything.
 */
package com.dranoren.digitalwallet.crypto;

import android.content.Context;

import com.dranoren.digitalwallet.helper.IProgressHandler;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class WalletCache {
    private static Set<Wallet> wallets;
    private static WalletCache mInstance;
    /**
     * Keyed by wallet name, and only non-null clients are stored.
     */
    private final static Map<String, StellarClient> cryptoCache = new HashMap<>();

    /**
     * The first instance created becomes the singleton and loads the wallet set. Later
     * constructions change neither field.
     */
    public WalletCache(Context appContext) {
        if (mInstance == null) {
            mInstance = this;
            wallets = Wallet.getCachedWalletSet(appContext);
        }
    }

    public Set<Wallet> getWallets() {
        return wallets;
    }

    public static void getClient(String walletName,
                                 IStellarRemoteErrorHandler errorHandler,
                                 IProgressHandler progressHandler,
                         boolean autoCreate,
                                 Function<StellarClient, Void> callback)
            throws SodiumException {
        // On a cache hit the callback runs at once on the calling thread with the stored client.
        if (cryptoCache.containsKey(walletName)) {
            callback.apply(cryptoCache.get(walletName));
        } else {
            // On a miss the StellarClient constructor is given a callback. A client it delivers is
            // cached before being forwarded; a null is forwarded without caching, so the next call
            // tries again.
            new StellarClient(walletName, errorHandler, progressHandler, autoCreate,
                    stellarClient -> {
                        if (stellarClient != null) {
                            cryptoCache.put(walletName, stellarClient);
                        }

                        callback.apply(stellarClient);
                        return null;
                    });
        }
    }

    public static StellarClient getCachedClient(String walletName) {
        if (cryptoCache.containsKey(walletName)) {
            return cryptoCache.get(walletName);
        }

        return null;
    }

    /**
     * Synchronized on the class, so two threads cannot both create the singleton through this
     * method.
     */
    public static synchronized WalletCache getInstance(Context appContext) {
        if (mInstance == null) {
            mInstance = new WalletCache(appContext);
        }

        return mInstance;
    }
}
