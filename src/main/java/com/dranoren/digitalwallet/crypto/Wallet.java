/*
 * Keeps named wallets as JSON strings in a shared-preferences string set under one key. A static
 * in-memory set is loaded from storage once and then reused. Lookups by default flag or by name
 * add a missing wallet to that set and write the whole set back, so the cache and storage change
 * together.
 */
package com.dranoren.digitalwallet.crypto;

import android.content.Context;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.dlt.SharedPrefs;
import com.google.gson.Gson;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class Wallet implements Comparator<Wallet> {
    // Set of all Wallets Created on This Device
    private final static transient String WALLET_SET_PREFS_KEY = "stellarWallets";
    private final static transient Gson gson = new Gson();
    /**
     * Null until first loaded. Callers receive this same Set instance, so any change they make
     * alters the cache without saving it.
     */
    private static transient Set<Wallet> cachedWallets = null;

    // Wallet Name Field
    private String name;

    private long created;
    private boolean isDefault;

    public Wallet(String name, boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
        // Milliseconds since the epoch at construction. Gson does not run this constructor when
        // reading, so stored values are kept.
        this.created = Instant.now().toEpochMilli();
    }

    public String getName() {
        return name;
    }

    public long getCreated() {
        return created;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static Wallet fromString(String jsonData) {
        return gson.fromJson(jsonData, Wallet.class);
    }

    /**
     * Each wallet becomes one JSON string. Wallets that serialize to identical JSON collapse into
     * one entry of the string set.
     */
    private static Set<String> toStringSet(Set<Wallet> wallets) {
        Set<String> walletStrings = new HashSet<>();

        for (Wallet wallet: wallets) {
            walletStrings.add(wallet.toJson());
        }

        return walletStrings;
    }

    /**
     * Saves to preferences first, then makes the given set the in-memory cache.
     */
    public static void cacheWalletSet(Context appContext, Set<Wallet> wallets) {
        SharedPrefs.getInstance(appContext).saveSet(WALLET_SET_PREFS_KEY,
                toStringSet(wallets));
        cachedWallets = wallets;
    }

    public static Set<Wallet> getCachedWalletSet(Context appContext) {
        if (cachedWallets == null) {
            // Storage is read only while the cache is null. Later calls return the cached set,
            // even if preferences changed in the meantime.
            Set<String> walletSet = SharedPrefs.getInstance(appContext).getSet(WALLET_SET_PREFS_KEY);
            cachedWallets = new HashSet<>();
            if (walletSet != null) {
                for (String walletString: walletSet) {
                    cachedWallets.add(fromString(walletString));
                }
            }
        }

        return cachedWallets;
    }

    public static Wallet getDefaultWallet(Context appContext) {
        Set<Wallet> walletSet = getCachedWalletSet(appContext);

        // An empty set gets one default wallet, named according to isClearDevice, and is saved at
        // once.
        if (walletSet.size() == 0) {
            if (BaseApplication.isClearDevice()) {
                walletSet.add(new Wallet("Default Wallet", true));
            } else {
                walletSet.add(new Wallet("Digital World Wallet", true));
            }
            cacheWalletSet(appContext, walletSet);
        }

        // Returns the first default found in HashSet iteration order, or null if none is flagged.
        for (Wallet wallet: walletSet) {
            if (wallet.isDefault()) {
                return wallet;
            }
        }

        return null;
    }

    public static Wallet getWalletByName(Context appContext, String walletName) {
        Set<Wallet> walletSet = getCachedWalletSet(appContext);

        // Names must match exactly; the comparison is case-sensitive.
        Set<Wallet> possibleWallets = walletSet.stream()
                .filter(w -> w.name.equals(walletName))
                .collect(Collectors.toSet());

        // No wallet found. Lets go ahead and create one.
        if (possibleWallets.size() == 0) {
            // The new wallet is non-default and is saved together with the whole set.
            walletSet.add(new Wallet(walletName, false));
            cacheWalletSet(appContext, walletSet);
        }

        for (Wallet wallet: walletSet) {
            if (wallet.getName().equals(walletName)) {
                return wallet;
            }
        }

        return null;
    }

    @Override
    public int compare(Wallet o1, Wallet o2) {
        // Orders wallets by name alone. The instance it is called on plays no part.
        return o1.name.compareTo(o2.name);
    }
}
