/*
 * A RecyclerView adapter that lists Stellar assets in one of three fixed modes. In names and
 * balances modes, rows come from a watch list stored as newline-separated keys in a cache file,
 * merged with the account's non-native balances; each row shows the amount held and a value looked
 * up through OffersQueue. In browse mode, every asset cap is fetched once, then sorted, filtered
 * and shown 20 rows per page. The static methods read the whole watch file, change it and write it
 * back. Dataset refreshes are posted to the main looper, and onRebindPaging runs when the list is
 * empty or its last row is bound.
 */
package com.dranoren.digitalwallet.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.crypto.AssetCap;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OffersQueue;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.IProgressHandler;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.responses.AccountResponse;

public class TokenValueAdapter extends RecyclerView.Adapter<TokenValueAdapter.ViewHolder> {

    /**
     * Key passed to progressHandler.onTaskStarted by both the browse fetch and every sort.
     */
    private static final String RETRIEVE_ASSETS_PAGE_TASK = "assets/all/page";
    private static final String TAG = "TokenValueAdapter";
    /**
     * Lives in the cache directory and holds one asset key per line.
     */
    private static final String STATIC_ASSETS_PREFS_FILE = "watch-list-v2.txt";

    private final Context context;
    private final IAssetSelector selector;
    private final IProgressHandler progressHandler;
    private final Handler uiExecutor;
    private final Runnable onRebindPaging;
    /**
     * Fixed for the adapter's lifetime; it decides whether the browse arrays or assetsList feed
     * the rows.
     */
    private final ListMode mode;

    /**
     * The sorted watch keys left after exclusion, one row each outside browse mode.
     */
    private List<String> assetsList;
    /**
     * The watch list as read from the file; reconcileAssets may add keys to it and save it back.
     */
    private Set<String> staticAssetsSet;
    private List<AccountResponse.Balance> balances;
    private Map<String, AccountResponse.Balance> balanceMap;
    private Set<String> excludeAssets;

    private final OffersQueue offersQueue;
    private String activeWallet;

    // Browse mode vars
    private AssetCap[] allAssets, filteredAssets;
    /**
     * Page is 1-based; pageSize is never changed after the constructor sets it.
     */
    private int page, pageSize;
    /**
     * Values 0 to 3 select named orderings in sort; any other value, including the initial 4, uses
     * the default ordering.
     */
    private int sortOption;
    // /Browse mode vars

    public enum ListMode {
        names,
        balances,
        browse
    }

    /**
     * Leaves the progress handler, exclusions, wallet name and paging callback null.
     */
    public TokenValueAdapter(Context context, AccountResponse.Balance[] balances, IAssetSelector selector, ListMode mode, OffersQueue offersQueue) {
        this(context, balances, selector, mode, null, null, offersQueue, null, null);
    }

    /**
     * Like the shorter constructor but with a progress handler, so the browse fetch and sort can
     * report start.
     */
    public TokenValueAdapter(Context context, AccountResponse.Balance[] balances, IAssetSelector selector, ListMode mode, IProgressHandler progressHandler, OffersQueue offersQueue) {
        this(context, balances, selector, mode, progressHandler, null, offersQueue, null, null);
    }

    public TokenValueAdapter(Context context, AccountResponse.Balance[] balances, IAssetSelector selector, ListMode mode, IProgressHandler progressHandler, Set<String> excludeAssets, OffersQueue offersQueue, String activeWallet, Runnable onRebindPaging) {
        // Browse mode vars
        allAssets = new AssetCap[]{};
        filteredAssets = new AssetCap[]{};
        page = 1;
        pageSize = 20;
        sortOption = 4;

        this.context = context;
        this.excludeAssets = excludeAssets;

        this.selector = selector;
        this.mode = mode;
        this.progressHandler = progressHandler;

        // Bound to the main looper, so every dataset refresh posted from callbacks runs on the UI
        // thread.
        this.uiExecutor = new Handler(context.getMainLooper());

        this.offersQueue = offersQueue;

        this.activeWallet = activeWallet;
        this.onRebindPaging = onRebindPaging;

        if (mode.equals(ListMode.browse)) {
            getAllAssets();
        } else {
            // setStaticAssets must run first, because setBalances reconciles against
            // staticAssetsSet.
            setStaticAssets();
            setBalances(balances);
        }

        // In browse mode this is 0 unless the fetch callback has already run, so the callback
        // fires at once.
        if (getItemCount() == 0 && onRebindPaging != null) {
            onRebindPaging.run();
        }
    }

    /**
     * Shared by every refresh path, so an empty result always reaches onRebindPaging as well.
     */
    private void notifyRefreshDataset() {
        notifyDataSetChanged();
        if (getItemCount() == 0 && this.onRebindPaging != null) {
            this.onRebindPaging.run();
        }
    }

    private void getAllAssets() {
        // The fetch runs only while nothing is loaded; later calls keep the cached array.
        if (allAssets.length == 0) {
            progressHandler.onTaskStarted(RETRIEVE_ASSETS_PAGE_TASK, context.getString(R.string.browseLoadingAssets));
            BaseApplication.getInstance().getApi().getDigitalWorldAssetCaps(ValueSettingsActivity.isTestNet(context), assetCaps -> {
                allAssets = assetCaps;
                // At this point filteredAssets is still the old empty array, so only allAssets is
                // reordered here.
                this.sort(sortOption);
                // Both fields now point to the same array until filter builds a new one, so a
                // later sort reorders both together.
                filteredAssets = allAssets;
                Log.d(TAG, String.format("Found %d assets for browse list. Binding now.", assetCaps.length));

                uiExecutor.post(this::notifyRefreshDataset);
                return null;
            });
        }
    }

    public int getPage() {
        return page;
    }

    public int getTotalPages() {
        if (mode.equals(ListMode.browse)) {
            Log.d(TAG, String.format("Calculating pages from assets of size %d and page size %d", filteredAssets.length, pageSize));
            // Rounds up: 45 assets at 20 per page gives 3 pages. An empty filter gives 0 pages.
            return (int) Math.ceil(filteredAssets.length / (float) pageSize);
        }
        // -1 marks the non-browse modes, and pageForward then always returns false.
        return -1;
    }

    public boolean pageForward() {
        // At the last page, or with 0 pages (for example page 1 and 0 pages gives 2 > 0), nothing
        // changes and false is returned.
        if (page + 1 <= getTotalPages()) {
            page++;
            uiExecutor.post(this::notifyRefreshDataset);
            return true;
        }
        return false;
    }

    public boolean pageBack() {
        // Stops at page 1, so page never drops below the first page.
        if (page > 1) {
            page--;
            uiExecutor.post(this::notifyRefreshDataset);
            return true;
        }
        return false;
    }

    private void setBalances(AccountResponse.Balance[] balances) {
        // The native check runs first, so the later casts to AssetTypeCreditAlphaNum only see
        // credit assets.
        this.balances = Stream.of(balances)
                .filter(b -> !AssetList.isAssetNative(b.getAsset().get()))
                .filter(b -> !AssetList.isAssetCLEAR(context, (AssetTypeCreditAlphaNum) b.getAsset().get()))
                .filter(b -> !AssetList.isAssetBase(context, (AssetTypeCreditAlphaNum) b.getAsset().get()))
                .collect(Collectors.toList());
        // Rebuilds balanceMap and assetsList from the freshly filtered balances.
        reconcileAssets();
    }

    private void reconcileAssets() {
        boolean shouldSave = false;

        balanceMap = new HashMap<>();
        // Every wallet's balances fill balanceMap; held assets are added to the watch list only
        // for this wallet name.
        for (AccountResponse.Balance balance : balances) {
            // The key includes the network flag, so test and main network entries stay separate in
            // the same file.
            String netKey = AssetList.getNetAssetKey(balance.getAssetCode().get(), balance.getAssetIssuer().get(), ValueSettingsActivity.isTestNet(context));
            if (activeWallet != null && activeWallet.equals("Digital World Wallet") && !staticAssetsSet.contains(netKey)) {
                staticAssetsSet.add(netKey);
                shouldSave = true;
            }
            // Every balance is mapped, but only watched keys become rows, so an unwatched holding
            // in another wallet gets no row.
            balanceMap.put(netKey, balance);
        }

        // The file is rewritten only when a held asset was added to the watch list.
        if (shouldSave) {
            saveWatchedAssets(context, staticAssetsSet);
        }

        // Rows are ordered by the part before the first ':', which onBindViewHolder reads as the
        // asset code. Excluded keys (CODE:ISSUER, without the net part) are removed after sorting.
        assetsList = Stream.of(staticAssetsSet.toArray(new String[]{}))
                .sorted(Comparator.comparing(o -> o.split(":")[0]))
                .filter(o -> excludeAssets == null || !excludeAssets.contains(o.substring(0, o.lastIndexOf(':'))))
                .collect(Collectors.toList());
    }

    /**
     * Reads the file on every call, so it reflects the latest saved toggle.
     */
    public static boolean isAssetWatched(Context appContext, String issuer, String code) {
        Set<String> set = getExistingWatchSet(appContext);
        String netKey = AssetList.getNetAssetKey(code, issuer, ValueSettingsActivity.isTestNet(appContext));
        return set.contains(netKey);
    }

    private static Set<String> getExistingWatchSet(Context appContext) {
        return getWatchedAssets(appContext);
    }

    /**
     * Reads, flips and rewrites the whole set; an existing adapter shows the change only after
     * refresh reloads the file.
     */
    public static void toggleStaticAsset(Context appContext, String issuer, String code) {
        Set<String> set = getExistingWatchSet(appContext);

        String netKey = AssetList.getNetAssetKey(code, issuer, ValueSettingsActivity.isTestNet(appContext));
        if (set.contains(netKey)) {
            set.remove(netKey);
        } else {
            set.add(netKey);
        }

        Log.i(TAG, "Saving watched assets list as " + set);

        saveWatchedAssets(appContext, set);
    }

    private static File getWatchedAssetsFile(Context context) {
        // Files in the cache directory may be cleared by the system, which leaves an empty watch
        // list.
        return new File(context.getCacheDir(), STATIC_ASSETS_PREFS_FILE);
    }

    private static void saveWatchedAssets(Context context, Set<String> set) {
        File watchedAssetsFile = getWatchedAssetsFile(context);
        // One key per line with no trailing newline; the order follows the set's iteration and is
        // arbitrary.
        String joined = String.join("\n", set.toArray(new String[]{}));
        try {
            Files.write(watchedAssetsFile.toPath(), joined.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // A failed write is only logged, so the in-memory set and the file can differ.
            Log.e(TAG, "Error writing watched assets to disk.", ex);
        }
    }

    private static Set<String> getWatchedAssets(Context context) {
        File watchedAssetsFile = getWatchedAssetsFile(context);
        if (!watchedAssetsFile.exists()) {
            // A missing file means nothing is watched yet.
            return new HashSet<>();
        }
        try {
            byte[] allBytes = Files.readAllBytes(watchedAssetsFile.toPath());
            String joined = new String(allBytes, StandardCharsets.UTF_8);
            String[] split = joined.split("\n");
            // A file with no content, or one whose first line has no ':', is read as an empty
            // watch list.
            if (split.length > 0 && split[0].contains(":")) {
                // A new mutable set is returned, which callers change and save back.
                return new HashSet<>(Arrays.asList(split));
            } else {
                return new HashSet<>();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error reading watched assets from disk.", ex);
            return new HashSet<>();
        }
    }

    /**
     * Adding a key that is already present leaves the set unchanged, though the file is still
     * rewritten.
     */
    public static void addStaticAsset(Context appContext, String issuer, String code) {
        Set<String> set = getExistingWatchSet(appContext);

        String netKey = AssetList.getNetAssetKey(code, issuer, ValueSettingsActivity.isTestNet(appContext));
        set.add(netKey);

        Log.i(TAG, "Saving watched assets list as " + set);

        saveWatchedAssets(appContext, set);
    }

    private void setStaticAssets() {
        staticAssetsSet = getWatchedAssets(context.getApplicationContext());
        Log.i(TAG, "Watched assets list from shared prefs is " + staticAssetsSet);
    }

    /**
     * Reloads the watch file before reconciling, so toggles made elsewhere appear on the next
     * refresh.
     */
    public void refresh(AccountResponse.Balance[] balances, Set<String> excludeAssets) {
        this.excludeAssets = excludeAssets;
        setStaticAssets();
        setBalances(balances);
        uiExecutor.post(this::notifyRefreshDataset);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.token_value_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int rawPosition) {

        OrgCurrency ocDetail;
        if (mode.equals(ListMode.browse)) {
            // Page-relative position mapped to the absolute index: position 3 on page 2 with 20
            // per page reads index 23.
            AssetCap assetCap = filteredAssets[rawPosition + ((page - 1) * pageSize)];
            ocDetail = AssetList.findAssetDetails(assetCap.getIssuer(), assetCap.getCode());

            // This code-plus-type label is the same text that filter matches against.
            holder.lblAssetName.setText(String.format("%s %s", assetCap.getCode().toUpperCase(), (ocDetail != null && ocDetail.getType() != null) ? ocDetail.getType() : ""));
            holder.lblBalance.setText(StellarClient.prettyPrintAccountId(assetCap.getIssuer()));
            holder.lblUSDValue.setText(String.format(Locale.getDefault(), "%d Accounts", assetCap.getAccounts()));

            holder.issuer = assetCap.getIssuer();
            holder.code = assetCap.getCode();
        } else {
            String assetPair = assetsList.get(rawPosition);
            // Part 0 is the code and part 1 is the issuer, so findAssetDetails below gets them in
            // issuer, code order.
            String[] assetPairParts = assetPair.split(":");
            bindBalanceViewHolder(holder, rawPosition, assetPair, assetPairParts);
            ocDetail = AssetList.findAssetDetails(assetPairParts[1], assetPairParts[0]);
        }

        // If an image exists, use it
        if (ocDetail != null && ocDetail.getImage() != null) {
            Log.d(TAG, "Attempting asset image load from " + ocDetail.getImage());
            Picasso.get().load(ocDetail.getImage())
                    .transform(new RoundedTransformationBuilder().cornerRadius(100).build())
                    .placeholder(R.drawable.ic_refresh)
                    .error(R.drawable.ic_error)
                    .into(holder.imgLogo);
            // Padding and background are changed only for rows that have an image.
            holder.imgLogo.setPadding(0, 0, 0, 0);
            holder.imgLogo.setBackgroundColor(context.getColor(R.color.tokenValueRowGray));
        }

        // Runs each time the last row is bound, so scrolling back to it runs the callback again.
        if (rawPosition == getItemCount() - 1 && this.onRebindPaging != null) {
            this.onRebindPaging.run();
        }
    }

    private void bindBalanceViewHolder(ViewHolder holder, int rawPosition, String assetPair, String[] assetPairParts) {
        AccountResponse.Balance balance;
        // Watched keys with a balance show the amount and an offer-based value; the rest show
        // zero.
        if (balanceMap.containsKey(assetPair)) {
            balance = balanceMap.get(assetPair);
            OrgCurrency ocDetail = AssetList.findAssetDetails(balance.getAssetIssuer().get(), balance.getAssetCode().get());
            holder.lblAssetName.setText(String.format("%s %s", balance.getAssetCode().get().toUpperCase(), (ocDetail != null && ocDetail.getType() != null) ? ocDetail.getType() : ""));
            holder.lblBalance.setText(AssetList.autoFormatDecimals(balance.getBalance()));

            // Placeholder text and spinner stay until the offer callback posts its result.
            holder.lblUSDValue.setText(R.string.walletFindingOffers);
            holder.progressOffers.setVisibility(View.VISIBLE);

            if (offersQueue != null) {
                offersQueue.getBestOffer(balance, price -> {
                    uiExecutor.post(() -> {
                        holder.progressOffers.setVisibility(View.GONE);
                        if (price != null) {
                            // Price times the held amount: a price of 0.5 and a balance of "10"
                            // give 5.0 before formatting.
                            String usdValue = AssetList.autoFormatDecimals(price * Double.parseDouble(balance.getBalance()));
                            holder.lblUSDValue.setText(String.format("%s %s", usdValue, ValueSettingsActivity.getChosenBaseAssetCode(context)));
                        } else {
                            holder.lblUSDValue.setText(R.string.accountNoOffers);
                        }
                    });
                    return null;
                }, true);
            }

        } else {
            // With no balance, only the code from the key can be shown.
            holder.lblAssetName.setText(assetPairParts[0].toUpperCase());
            holder.lblBalance.setText(context.getString(R.string.walletZeroBalance));
            holder.lblUSDValue.setText(R.string.walletZeroBalance);
        }

        holder.issuer = assetPairParts[1];
        holder.code = assetPairParts[0];

        // Browse rows never reach this method, so only the two non-browse modes are handled;
        // INVISIBLE keeps the layout space.
        switch (mode) {
            case names:
                holder.lblBalance.setVisibility(View.INVISIBLE);
                holder.lblUSDValue.setVisibility(View.INVISIBLE);
                break;
            case balances:
                holder.lblBalance.setVisibility(View.VISIBLE);
                holder.lblUSDValue.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (mode.equals(ListMode.browse)) {
            // A full page while assets follow it; the last page holds the rest.
            if ((page * pageSize) < filteredAssets.length) {
                return pageSize;
            } else {
                // With 45 assets, page 3 gives 60 < 45 false, so 45 - 40 = 5 rows, while page 1
                // gives a full 20.
                return filteredAssets.length - (page - 1) * pageSize;
            }
        }

        return assetsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblAssetName;
        private final TextView lblBalance;
        private final TextView lblUSDValue;
        private final ImageView imgLogo;
        private final ProgressBar progressOffers;
        /**
         * Rewritten on every bind; the click listener reads them at click time, so it reports the
         * row currently shown.
         */
        private String issuer, code;

        public ViewHolder(View itemView) {
            super(itemView);

            lblAssetName = itemView.findViewById(R.id.lblAssetName);
            lblBalance = itemView.findViewById(R.id.lblBalance);
            lblUSDValue = itemView.findViewById(R.id.lblUSDValue);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            progressOffers = itemView.findViewById(R.id.progressOffers);
            itemView.setOnClickListener((view) -> selector.onAssetSelected(issuer, code));
        }
    }

    /*
        region Browse mode code
    */
    public void filter(String term) {
        // Scans allAssets, so matches keep the current sort order.
        List<AssetCap> filteredList = new ArrayList<>();

        for (AssetCap assetCap : allAssets) {
            OrgCurrency ocDetail = AssetList.findAssetDetails(assetCap.getIssuer(), assetCap.getCode());
            String label = String.format("%s %s", assetCap.getCode().toUpperCase(), (ocDetail != null && ocDetail.getType() != null) ? ocDetail.getType() : "");
            // Case-insensitive substring match on the displayed label; an empty term keeps every
            // asset.
            if (label.toLowerCase().contains(term.toLowerCase())) {
                filteredList.add(assetCap);
            }
        }

        // The filter starts again from the first page, so a narrower result is not left beyond
        // its last page.
        page = 1;
        filteredAssets = filteredList.toArray(new AssetCap[]{});

        uiExecutor.post(this::notifyRefreshDataset);
    }

    public void sort(int sortOption) {

        progressHandler.onTaskStarted(RETRIEVE_ASSETS_PAGE_TASK, context.getString(R.string.browseLoadingAssets));
        // Stored so that getAllAssets can apply the same order to a later fetch.
        this.sortOption = sortOption;

        Comparator<AssetCap> comparator;
        switch (sortOption) {
            case 0:
                comparator = Comparator.comparing(AssetCap::getCode);
                break;
            case 1:
                comparator = Comparator.comparing(AssetCap::getCode).reversed();
                break;
            case 2:
                comparator = Comparator.comparing((AssetCap assetCap) -> {
                    OrgCurrency ocDetail = AssetList.findAssetDetails(assetCap.getIssuer(), assetCap.getCode());
                    return ocDetail != null && ocDetail.getType() != null ? ocDetail.getType() : "";
                }).thenComparing(AssetCap::getCode);
                break;
            case 3:
                // Most accounts first; ties are broken by code in ascending order.
                comparator = Comparator.comparingLong(AssetCap::getAccounts).reversed().thenComparing(AssetCap::getCode);
                break;
            default:
                // Assets typed Dollar come first, then the rest by type and, within a type, by
                // code; with Dollar USD, untyped XYZ and Euro EUR, the order is USD, XYZ, EUR.
                comparator = (a, b) -> {
                    OrgCurrency aDetail = AssetList.findAssetDetails(a.getIssuer(), a.getCode());
                    String aType = aDetail != null && aDetail.getType() != null ? aDetail.getType() : "";
                    OrgCurrency bDetail = AssetList.findAssetDetails(b.getIssuer(), b.getCode());
                    String bType = bDetail != null && bDetail.getType() != null ? bDetail.getType() : "";
                    if (aType.equals("Dollar") && !bType.equals("Dollar")) {
                        return -1;
                    } else if (!aType.equals("Dollar") && bType.equals("Dollar")) {
                        return 1;
                    } else if (aType.equals(bType)) {
                        return a.getCode().compareTo(b.getCode());
                    } else {
                        return aType.compareTo(bType);
                    }
                };
        }

        Arrays.sort(allAssets, comparator);
        // When both fields share one array, this sorts it a second time with no further effect.
        Arrays.sort(filteredAssets, comparator);

        uiExecutor.post(this::notifyRefreshDataset);
    }

    /**
     * Returns the last option passed to sort, or 4 if sort was never called.
     */
    public int getSelectedSortOption() {
        return sortOption;
    }
    /*
        endregion Browse mode code
    */

}
