package com.dranoren.digitalwallet.crypto;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.dlt.SharedPrefs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.AssetTypeCreditAlphaNum12;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.Network;
import org.stellar.sdk.responses.AccountResponse;
import org.stellar.sdk.responses.AssetResponse;

/**
 * Holds the asset list plus its hash and update time; the static members act as a process-wide
 * cache shared by every instance.
 */
public class AssetList {
    private List<StellarToml> assets;

    private String hash;

    private float updated;


    private static final String CLEAR_MAINNET_ISSUER = "GB6ROSEWBGPBTW5KKHDNG2PZD6GZUYCAU2ATBVWCYPJFNVQ2CFLBBSII";
    private static final String CLEAR_TESTNET_ISSUER = "GANNEQVIVHUJSOFYQTXLCGSLPEWWWKRIHZPT4SDAHJ6UK5Q4L43UMIGL";

    /**
     * Chosen once at class load from the current network setting, so switching networks later does
     * not change this value or clearAsset.
     */
    public static String CLEAR_ISSUER = ValueSettingsActivity.isTestNet(BaseApplication.getInstance()) ? CLEAR_TESTNET_ISSUER : CLEAR_MAINNET_ISSUER;
    public static final transient AssetTypeNative nativeAsset = new AssetTypeNative();
    public static final transient AssetTypeCreditAlphaNum12 clearAsset = new AssetTypeCreditAlphaNum12("CLEAR", CLEAR_ISSUER);

    private static final transient String FIRST_ASSET_LOAD_PREFS_KEY = "firstAssetLoadTime";

    /**
     * Used when rendering assets from both the Stellar ledger and the assets list we keep locally.
     * This field holds the information about the CLEAR asset loaded directly from the server.
     */
    private static transient StellarToml clear;

    private static final transient String TAG = "AssetList";


    private static transient final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Uri.class,
            new GsonUriAdapter()).create();
    /**
     * In-memory copy of the asset list; getAssetsList returns it first and never reloads while it
     * is set.
     */
    private static transient AssetList assetCache = null;

    /**
     * Filled from assetCache on the first lookup and cleared when a new list is installed, so the
     * next lookup rebuilds it.
     */
    private static transient final Map<String, OrgCurrency> currencyMap = new HashMap<>();

    // Start out with null reference so we can quickly return it if we need to ensure we have the instance.
    private static AssetList mInstance = null;

    /**
     * Only the first instance becomes the singleton and starts the CLEAR load; later constructions
     * leave mInstance and clear untouched.
     */
    public AssetList() {
        if (mInstance == null) {
            mInstance = this;
            BaseApplication.getInstance().getApi().getClearStellar(false, c -> {
                clear = c;
                if (clear != null) {
                    // Called once here so the CLEAR lookup in findAssetDetails finds its map
                    // already built.
                    clear.getAssetDetailsMap(); // Initialize cached map of OrgCurrency for easy search.
                    Log.i(TAG, "Loaded CLEAR asset information directly from server.");
                } else {
                    Log.w(TAG, "Direct load of CLEAR asset information failed.");
                }
                return null;
            });
        }
    }

    public static synchronized AssetList getInstance() {
        if (mInstance == null) {
            new AssetList();
        }
        return mInstance;
    }

    public static String autoFormatDecimals(String s) {
        if (s == null) {
            return "0.00";
        }
        // Throws NumberFormatException if the text is not a number.
        return autoFormatDecimals(Double.parseDouble(s), 1);
    }

    public static String autoFormatDecimals(double d) {
        return autoFormatDecimals(d, 1);
    }

    /**
     * Picks decimals from magnitude: 5 minus the rounded base-10 log, so 0.0123 gives 5 - (-2) = 7
     * places and 250 gives 3. Zero, negatives and results below 0 fall back to 5 places.
     */
    public static String autoFormatDecimals(double d, double multiplier) {
        d = d * multiplier;
        long decimalsLong = d > 0 ? 5 - Math.round(Math.log10(d)) : 5;
        if (decimalsLong < 0) {
            decimalsLong = 5;
        }
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        if (d == 0) {
            format.applyPattern("0.00");
            return format.format(d);
        }
        // With decimalsLong at most 5, values below 1 show at most five zeros; for example 0.5
        // gives log10 of about -0.3, rounded to 0, so 5 places.
        if (d < 1 && decimalsLong <= 5) {
            StringBuilder sb = new StringBuilder("0.");
            for (int i = 0; i < decimalsLong; i++) {
                sb.append("0");
            }
            format.applyPattern(sb.toString());
            return format.format(d);
        } else if (d > 1) {
            format.applyPattern("#,###,###,###.00");
            return format.format(d);
        } else {
            // Reached for exactly 1, for negatives, and for values under 1 needing more than 5
            // places.
            return String.format(Locale.getDefault(),
                    "%." + String.format(Locale.getDefault(), "%df", decimalsLong), d);
        }
    }

    /**
     * Search the full list of assets for a specific asset key
     *
     * @param key The asset key (<CODE>:<ISSUER>) to search for.
     * @return The matching asset or null if not found.
     */
    public static OrgCurrency getAssetByAssetKey(String key) {
        // Strip Issuer ID and Asset Code from key and search for that.
        String[] keySplit = key.split(":");
        // Keys without a colon throw ArrayIndexOutOfBoundsException on keySplit[1].
        String code = keySplit[0];
        return findAssetDetails(keySplit[1], code);
    }

    public static String getNetAssetKey(String code, String issuer, boolean testnet) {
        return String.format("%s:%s:%b", code, issuer, testnet);
    }

    public static String getAssetKey(String code, String issuer) {
        return String.format("%s:%s", code, issuer);
    }

    public static String getAssetCode(Asset asset) {
        if (asset == null) {
            // A null asset stands for the card balance rather than a ledger asset.
            return "CLEARVISA";
        } else if (isAssetNative(asset)) {
            return "XLM";
        }

        // Any non-native asset is assumed to be a credit asset; other types throw
        // ClassCastException.
        AssetTypeCreditAlphaNum referenceAsset = (AssetTypeCreditAlphaNum) asset;
        return referenceAsset.getCode();
    }

    /**
     * Build asset key. Convert Asset type to a string reference.
     * @param referenceAsset Stellar asset
     * @return Asset key used in our system
     */
    public static String getAssetKey(Asset referenceAsset) {
        if (referenceAsset == null) {
            // Matches the null case in getAssetCode, keeping the code and key in step.
            return "CLEAR:VISA";
        } else if (isAssetNative(referenceAsset)) {
            return "XLM";
        }

        AssetTypeCreditAlphaNum asset = (AssetTypeCreditAlphaNum) referenceAsset;
        return getAssetKey(asset.getCode(), asset.getIssuer());
    }

    public static List<AccountResponse.Balance> filterClearBalances(AccountResponse.Balance[] b) {
        return filterBalances(b, CLEAR_ISSUER, "CLEAR");
    }

    public static List<AccountResponse.Balance> filterBalances(AccountResponse.Balance[] b, String assetIssuer,
                                                                     String assetCode) {
        // Keeps only balances whose issuer and code both match; native balances have no issuer and
        // are dropped.
        return Stream.of(b)
                .filter(balance -> balance.getAssetIssuer() != null &&
                        balance.getAssetIssuer().isPresent() &&
                        balance.getAssetIssuer().get() != null &&
                        balance.getAssetIssuer().get().equals(assetIssuer) &&
                        balance.getAssetCode().get().equals(assetCode))
                .collect(Collectors.toList());
    }

    public float getUpdated() {
        return updated;
    }

    public List<StellarToml> getAssets() {
        return assets;
    }

    public String getHash() {
        return hash;
    }

    public static OrgCurrency findAssetDetails(AssetResponse asset) {
        return findAssetDetails(asset.getAssetIssuer(), asset.getAssetCode());
    }

    public static OrgCurrency findAssetDetails(Asset asset) {
        // Native assets have no issuer or details entry, so null is returned.
        if (!isAssetNative(asset)) {
            AssetTypeCreditAlphaNum referenceAsset = (AssetTypeCreditAlphaNum) asset;
            return findAssetDetails(referenceAsset.getIssuer(), referenceAsset.getCode());
        }
        return null;
    }

    /**
     * Lookup asset details from the current assets list (assets.json)
     *
     * @param issuer Issuer ID
     * @param code   Asset Code
     * @return Asset details or null if not found
     */
    public static OrgCurrency findAssetDetails(String issuer, String code) {
        // CLEAR is answered from the server-loaded record when it exists, bypassing the cached
        // list.
        if (issuer.equals(CLEAR_ISSUER) && code.equals("CLEAR") && clear != null) {
            // Use the CLEAR asset details loaded directly from the server. Uses the internal cache of the class.
            Log.d(TAG, "Request asset details for CLEAR.");
            return clear.findAssetDetails(issuer, code);
        }

        AssetList assets = AssetList.getInstance().tryCachedAssetGet();
        if (assets == null) {
            Log.w(TAG, "No in-memory cache of assets to search; returning null.");
            return null;
        }

        // Built lazily from the list cached at the first call after each list update; an empty
        // list leaves the map empty and it is rebuilt on every call.
        if (currencyMap.size() == 0) {
            List<StellarToml> a = assets.getAssets();
            for (StellarToml toml : a) {
                currencyMap.putAll(toml.getAssetDetailsMap());
            }
        }

        Log.d(TAG, String.format("Currency map has been initialized with %d assets. Searching for %s:%s",
                currencyMap.size(), code, issuer));

        // Keys are CODE:ISSUER, the same form getAssetKey(code, issuer) builds when filling the
        // map.
        return currencyMap.getOrDefault(getAssetKey(code, issuer), null);
    }

    /**
     * Fuzzy search for assets based on community assets list.
     *
     * @param query Term to search for assets with.
     * @param limit Maximum number of results.
     * @return Matching assets or null if there is no in-memory cache of assets.
     */
    public static List<StellarToml> searchAssets(String query, long limit) {
        AssetList assets = AssetList.getInstance().tryCachedAssetGet();
        if (assets == null) {
            Log.w(TAG, "No in-memory cache of assets to search; returning null.");
            return null;
        }

        // Filters lazily and stops after limit matches, so list order decides which matches are
        // kept.
        return assets.getAssets().stream()
                .filter(t -> t.searchCurrencies(query) || t.searchDocumentation(query))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get asset list cached in-memory. Returns null if there is no in-memory cached asset list.
     *
     * @return A non-null cache of assets or null
     */
    public AssetList tryCachedAssetGet() {
        return assetCache;
    }

    /**
     * Checks to see if this is the first time we loaded assets from the API. This will return false
     * for new installs and false for when no assets have been fetched yet.
     *
     * @param ctx Application context
     * @return True if the first asset load has finished.
     */
    private static boolean isAssetsFirstLoadDone(Context ctx) {
        SharedPrefs prefs = SharedPrefs.getInstance(ctx);
        // Zero means no timestamp has been stored yet.
        return prefs.getLong(FIRST_ASSET_LOAD_PREFS_KEY) > 0;
    }

    /**
     * Save check for first asset load. Only done if time for first asset load is 0 (not set).
     *
     * @param ctx Application context
     */
    private static void saveAssetsFirstLoadDone(Context ctx) {
        SharedPrefs prefs = SharedPrefs.getInstance(ctx);
        // Initialize only if 0 and do not override by subsequent calls.
        if (prefs.getLong(FIRST_ASSET_LOAD_PREFS_KEY) == 0) {
            prefs.saveLong(FIRST_ASSET_LOAD_PREFS_KEY, Instant.now().toEpochMilli());
        }
    }


    /**
     * Retrieve asset list from one of the following: memory, cached file on disk, remote api.
     *
     * @param ctx        Application context
     * @param callbackFn Callback function to receive the asset list or null.
     */
    public void getAssetsList(Context ctx, Function<AssetList, Void> callbackFn) {
        // Order of sources: memory, then disk file, then the bundled raw resource only before any
        // successful remote load, then the remote API.
        if (assetCache != null) {
            Log.d(TAG, "We have an in-memory cache of the assets to return.");
            callbackFn.apply(assetCache);
            return;
        }

        // Freshly retrieved cached assets list.
        boolean isTestNet = StellarClient.getNetwork().equals(Network.TESTNET);
        File assetsFile = getAssetsCacheFile(ctx, isTestNet);
        Log.d(TAG, "Cached assets file target is " + assetsFile);

        // Call back if we have a cached copy either on disk or as !this.firstLoad.
        // Assume all false until proven otherwise.
        boolean calledBack = false;

        if (assetsFile.exists()) {
            AssetList assetCache1 = getCachedAssets(ctx, isTestNet);
            if (assetCache1 != null) {
                Log.i(TAG, "Cached assets were available from file.");
                assetCache = assetCache1;
                callbackFn.apply(assetCache);
                calledBack = true;
            }
        } else if (!AssetList.isAssetsFirstLoadDone(ctx)) {
            Log.d(TAG, "Cached asset file does not exist and this is the first load.");
            byte[] assetFileJson = null;
            try {
                assetFileJson = BaseApplication.getResource(R.raw.stellar_orgs, ctx);
                String json = new String(assetFileJson, StandardCharsets.UTF_8);
                AssetList o = gson.fromJson(json, AssetList.class);
                assetCache = o;
                callbackFn.apply(assetCache);
                calledBack = true;
            } catch (IOException e) {
                Log.e(TAG, "Error loading RAW resources from JSON for first load.");
            }
        }

        // Copied to a final local so the lambdas below can capture it.
        final boolean finalCalledBack = calledBack;

        if (assetCache != null) {
            // verify hash and get new assets -- one http request executed while on-device cache is usable.
            BaseApplication.getInstance().getApi().getDwAssetsHash(isTestNet, ah -> {
                if (ah != null) {
                    // A refresh runs only when the server hash differs; a failed hash request
                    // keeps the current cache.
                    if (!ah.getHash().equals(assetCache.getHash())) {
                        updateAssetsList(ctx, isTestNet, finalCalledBack, callbackFn);
                    }
                }

                return null;
            });
        } else {
            // With nothing local the remote list is the only source, and the callback then fires
            // once with it or with null.
            updateAssetsList(ctx, isTestNet, finalCalledBack, callbackFn);
        }
    }

    private void updateAssetsList(Context ctx, boolean isTestNet, boolean calledBack,
                                  Function<AssetList, Void> callbackFn) {
        // Load the asset list over HTTP from the remote API.
        Log.i(TAG, "Retrieving assets from remote API.");
        BaseApplication.getInstance().getApi().getDigitalWorldAssetsList(isTestNet, assetCache -> {

            if (assetCache != null) {
                Log.i(TAG, String.format(
                        "Received valid asset list from remote API with %d assets. Caching it now.", assetCache.getAssets().size()));
                cacheAssets(ctx, assetCache, isTestNet);

                // Save flag that first asset load has been done.
                AssetList.saveAssetsFirstLoadDone(ctx);
            } else {
                Log.w(TAG, "Error retrieving asset list from remote API. callback(null)");
            }
            // Assigned only when non-null, so a failed fetch keeps any previous in-memory cache.
            if (assetCache != null) {
                AssetList.assetCache = assetCache;
                currencyMap.clear();
            }

            // Only if not already called back on client to respect FIFO order.
            if (!calledBack) {
                callbackFn.apply(assetCache);
            }

            return null;
        });
    }

    private static void cacheAssets(Context ctx, AssetList assets, boolean isTestNet) {
        File assetsFile = getAssetsCacheFile(ctx, isTestNet);
        String json = gson.toJson(assets);
        try {
            Files.write(assetsFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Error caching assets to file as JSON", e);
        }
    }

    private AssetList getCachedAssets(Context ctx, boolean isTestNet) {
        File assetsFile = getAssetsCacheFile(ctx, isTestNet);
        Log.d(TAG, "Cached assets file target is " + assetsFile);

        if (assetsFile.exists()) {
            // Read in asset list.
            try {
                String json = new String(java.nio.file.Files.readAllBytes(assetsFile.toPath()), StandardCharsets.UTF_8);
                // Malformed JSON makes Gson throw an unchecked exception, handled by this catch.
                return gson.fromJson(json, AssetList.class);
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "Error reading cached Stellar assets file; deleting existing file and returning null.", e);
                boolean deleteResult = assetsFile.delete();
                if (!deleteResult) {
                    Log.w(TAG, "Error deleting cached assets file after failed file read.");
                }
                return null;
            }
        } else {
            Log.d(TAG, "Cached asset file does not exist, returning null");
            return null;
        }
    }

    public static boolean isAssetCLEAR(Context ctx, AssetTypeCreditAlphaNum asset) {
        // Reads the network at call time, unlike the static CLEAR_ISSUER fixed at class load.
        String CLEAR_ISSUER = ValueSettingsActivity.isTestNet(ctx) ? CLEAR_TESTNET_ISSUER : CLEAR_MAINNET_ISSUER;
        return asset.getIssuer() != null && asset.getIssuer().equals(CLEAR_ISSUER) &&
                asset.getCode().equals("CLEAR");
    }

    public static boolean isAssetBase(Context ctx, AssetTypeCreditAlphaNum asset) {
        String BASE_ISSUER = ctx.getString(R.string.baseAssetIssuer);
        String BASE_CODE = ctx.getString(R.string.baseAssetCode);

        return asset.getIssuer() != null && asset.getIssuer().equals(BASE_ISSUER) &&
                asset.getCode().equals(BASE_CODE);
    }

    public static boolean isAssetNative(Asset asset) {
        return asset.getType().equals(nativeAsset.getType());
    }

    public static String formatAssetBalance(Asset asset, double balance) {
        if (isAssetNative(asset)) {
            // Native balances always show 7 decimals.
            return String.format(Locale.ENGLISH, "%.7f", balance);
        } else {
            AssetTypeCreditAlphaNum aAsset = (AssetTypeCreditAlphaNum) asset;
            return formatAssetBalance(aAsset, balance);
        }
    }


    public static String formatAssetBalance(AssetTypeCreditAlphaNum asset, double balance) {
        // Falls back to 7 decimals when the asset is null or has no details.
        OrgCurrency currency = asset != null ? AssetList.findAssetDetails(asset.getIssuer(), asset.getCode()) : null;
        String pattern;
        if (currency != null) {
            pattern = "%." + String.format(Locale.ENGLISH, "%df", currency.getDisplayDecimals());
        } else {
            pattern = "%.7f";
        }
        return String.format(Locale.ENGLISH, pattern, balance);
    }

    /**
     * Get assets cache file
     *
     * @param appContext App context reference
     * @param testnet    True if we should get the assets file for testnet.
     * @return Asset list file reference
     */
    private static File getAssetsCacheFile(Context appContext, boolean testnet) {
        // Separate files per network, so testnet and mainnet lists never overwrite each other.
        String name = testnet ? "assets-test.json" : "assets-main.json";
        return new File(appContext.getCacheDir(), name);
    }
}
