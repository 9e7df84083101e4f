/*
 * Wraps one Horizon path response for a path payment and reads its assets and amounts. The isBuy
 * flag decides which amount the shared comparator ranks by, and findCheapestPath uses it to pick
 * one path from many. Asset details come from AssetList by looking up the start and end assets.
 * getAssets lists the source asset, every intermediate hop and the destination asset, in that
 * order.
 */
package com.dranoren.digitalwallet.crypto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.responses.PathResponse;

/**
 * Represents a Strict-Receive or Strict-Send Operation Path.
 */
public class TradePath {
    private final PathResponse response;
    /**
     * True ranks paths by source amount; false ranks them by destination amount.
     */
    private boolean isBuy;

    public TradePath(PathResponse response, boolean isBuy) {
        this.isBuy = isBuy;
        this.response = response;
    }

    /**
     * Only the first argument's isBuy is consulted, so a list should hold paths of one kind. Both
     * branches sort in ascending order.
     */
    public static final Comparator<TradePath> tradePathComparator = (path, path1) -> {
        if (path.isBuy()) {
            return Double.compare(path.getSourceAmount(), path1.getSourceAmount());
        } else {
            return Double.compare(path.getDestinationAmount(), path1.getDestinationAmount());
        }
    };

    public OrgCurrency getStartingCurrency() {
        return AssetList.findAssetDetails(getStartingAsset());
    }

    public OrgCurrency getEndingCurrency() {
        return AssetList.findAssetDetails(getEndingAsset());
    }

    public boolean isStartingNative() {
        return AssetList.isAssetNative(getStartingAsset());
    }

    public boolean isEndingNative() {
        return AssetList.isAssetNative(getEndingAsset());
    }

    public Asset getStartingAsset() {
        return response.getSourceAsset();
    }

    public boolean isBuy() {
        return isBuy;
    }

    public AssetTypeCreditAlphaNum getCustomEndingAsset() {
        // Returns null for the native asset and casts every other asset to a credit type.
        return isEndingNative() ? null : (AssetTypeCreditAlphaNum) getEndingAsset();
    }


    public Asset getEndingAsset() {
        return response.getDestinationAsset();
    }

    public String getStartAssetCode() {
        return getAssetCode(getStartingAsset());
    }

    public String getEndingAssetCode() {
        return getAssetCode(getEndingAsset());
    }

    /**
     * Native assets have no code field, so "XLM" is returned for them. Every other asset is cast
     * to a credit type to read its code.
     */
    public static String getAssetCode(Asset asset) {
        String assetCode;

        if (AssetList.isAssetNative(asset)) {
            assetCode = "XLM";
        } else {
            assetCode = ((AssetTypeCreditAlphaNum) asset).getCode();
        }

        return assetCode;
    }

    public static TradePath findCheapestPath(List<TradePath> possiblePaths) {
        // Returns null for a null or empty list. Otherwise it sorts a copied array and takes the
        // first element. For buy paths with source amounts 10.5 and 9.8, it returns the 9.8 path.
        return possiblePaths == null || possiblePaths.size() == 0 ? null :
                Stream.of(possiblePaths.toArray(new TradePath[0])).sorted(tradePathComparator)
                        .collect(Collectors.toList()).get(0);
    }

    public List<Asset> getAssets() {
        List<Asset> stellarAssets = new ArrayList<>();
        stellarAssets.add(getStartingAsset());
        // Intermediate hops go between source and destination. A response with one hop therefore
        // gives a list of three assets.
        stellarAssets.addAll(response.getPath());
        stellarAssets.add(getEndingAsset());
        return stellarAssets;
    }

    /**
     * Parses the SDK's decimal string into a double, which can lose precision. A malformed amount
     * throws NumberFormatException.
     */
    public double getSourceAmount() { return Double.parseDouble(response.getSourceAmount());
    }

    public String getSourceAmountString() { return response.getSourceAmount(); }

    public String getDestinationAmountString() { return response.getDestinationAmount(); }

    public double getDestinationAmount() { return Double.parseDouble(response.getDestinationAmount()); }

    public List<Asset> getOperationPath() {
        return response.getPath();
    }
}
