package com.dranoren.digitalwallet.crypto;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

import org.stellar.sdk.Asset;
import org.stellar.sdk.responses.AccountResponse;

/**
 * Runs one path search at a time and spaces them at least rate milliseconds apart. The next item
 * is started only from the result callback, so the queue stalls if a search never calls back.
 */
public class OffersQueue {
    private final StellarClient wallet;
    private final Asset reference;
    private final long rate;
    private final Queue<Pair<Boolean, AccountResponse.Balance>> queue;
    /**
     * Callbacks are keyed by asset, so a second request for the same asset replaces the first
     * callback, and both results go to the newer one.
     */
    private final Map<String, Function<Double, Void>> callbacks;
    private final Object syncRunning = new Object();
    private boolean running;
    private static final String TAG = "OffersQueue";
    private long lastExecutorRunTime = 0L;
    private final Handler executor;
    private static HandlerThread offersThread;

    /**
     * Creates a queue of requests to find the best trade path/offer for listed assets in the given Stellar wallet.
     * Equivalent to calling OffersQueue(wallet, reference, 1000).
     *
     * @param wallet Stellar wallet in use.
     * @param reference Reference asset (a conversion rate from any asset to a reference asset).
     */
    public OffersQueue(StellarClient wallet, Asset reference) {
        this(wallet, reference, 1000);
    }

    /**
     * Creates a queue of requests to find the best trade path/offer for listed assets in the given Stellar wallet.
     *
     * @param wallet Stellar wallet in use.
     * @param reference Reference asset (a conversion rate from any asset to a reference asset).
     * @param rate Minimum number of milliseconds between consecutive requests.
     */
    public OffersQueue(StellarClient wallet, Asset reference, long rate) {
        this.wallet = wallet;
        this.reference = reference;
        this.rate = rate;
        this.queue = new LinkedList<>();
        this.callbacks = new HashMap<>();

        // If the current thread has no Looper, use a started background thread shared by all queues, with its own Looper (so that a handler can exist independent of UI threads).
        Looper looper = Looper.myLooper();
        if (looper == null) {
            synchronized (OffersQueue.class) {
                if (offersThread == null) {
                    offersThread = new HandlerThread(TAG);
                    offersThread.start();
                }
            }
            looper = offersThread.getLooper();
        }
        executor = new Handler(looper);
    }

    /**
     * Enqueus a best offer search for a given balance.
     *
     * @param balance Balance to search for.
     * @param callback A callback that will receive the best offer to obtain reference asset. The bet can be null if
     *                 no rate was available.
     * @param staticAmount If true, the path is searched from the reference asset to the balance's asset and the
     *                     resulting rate is inverted.
     */
    public void getBestOffer(
            AccountResponse.Balance balance,
            Function<Double, Void> callback,
            boolean staticAmount) {
        getBestOffer(balance, callback, 0L, staticAmount);
    }

    /**
     * Enqueus a best offer search for a given balance.
     *
     * @param balance Balance to search for.
     * @param callback A callback that will receive the best offer to obtain reference asset. The bet can be null if
     *                 no rate was available.
     * @param startDelayMillis How many milliseconds to delay request start at least.
     * @param staticAmount If true, the path is searched from the reference asset to the balance's asset and the
     *                     resulting rate is inverted.
     */
    public void getBestOffer(
            AccountResponse.Balance balance,
            Function<Double, Void> callback,
            long startDelayMillis,
            boolean staticAmount) {
        // Queue the balance and register its callback.
        this.queue.add(new Pair<>(staticAmount, balance));
        // The queue and map are unsynchronized and are shared with the search callbacks, so they
        // must all be used from one thread.
        this.callbacks.put(AssetList.getAssetKey(balance.getAsset().get()), callback);

        Log.d(TAG, String.format("Added %s to offers queue with callback %s", balance, callback));
        start(startDelayMillis);
    }

    private void start(long delay) {
        synchronized (syncRunning) {
            // If a search is already running, the new item just waits; its startDelayMillis is
            // ignored when it is dequeued later with delay 0.
            if (!running)
                processNext(delay);
            else
                Log.d(TAG, "Not starting another offer find request due to rate limit.");
        }
    }

    private void processNext(long delay) {
        synchronized (syncRunning) {
            running = true;
        }

        // If no delay was given, compute based on queue limits.
        if (delay <= 0) {
            // Example: last run at t=5000 with rate 1000 and now t=5400 gives a delay of 600 ms; a
            // negative result becomes 100 ms.
            delay = lastExecutorRunTime + this.rate - java.time.Instant.now().toEpochMilli();
            if (delay < 0)
                delay = 100;
        }

        // Get the balance from the queue.
        Pair<Boolean, AccountResponse.Balance> item = this.queue.remove();
        AccountResponse.Balance balance = item.second;
        boolean staticAmount = item.first;
        Log.d(TAG, String.format("Processing balance %s in offers queue with delay %d on %s; viaBuy=%b",
                balance.getAsset().get(), delay, executor, staticAmount));

        // Schedule the payment path search on the wallet.
        Asset sourceAsset = staticAmount ? reference : balance.getAsset().get();
        Asset destinationAsset = staticAmount ? balance.getAsset().get() : reference;
        executor.postDelayed(() -> wallet.findReceivePaymentPathway(
                1.0, sourceAsset, destinationAsset, paths -> sortTradePaths(
                        balance.getAsset().get(), paths, staticAmount)), delay);
        // This records the time the search was scheduled, not when it runs, so the spacing is
        // measured between postings.
        lastExecutorRunTime = Instant.now().toEpochMilli();
    }

    private Void sortTradePaths(Asset asset, List<TradePath> paths, boolean staticAmount) {
        TradePath bestPath = TradePath.findCheapestPath(paths);
        String assetKey = AssetList.getAssetKey(asset);
        Log.d(TAG, String.format("Offer get completed for %s, found %s", assetKey, bestPath));
        Function<Double, Void> callback = callbacks.getOrDefault(assetKey, null);
        if (callback != null) {
            if (bestPath == null)
                callback.apply(null);
            else {
                // The search uses a source amount of 1.0, so this is units of destination per unit
                // of source.
                double rate = bestPath.getDestinationAmount() / bestPath.getSourceAmount();
                // For staticAmount the search runs from the reference asset to the balance's
                // asset, so the rate is inverted to still be reference per balance unit. For
                // example, 4 units per reference becomes 0.25.
                callback.apply(staticAmount ? 1 / rate : rate);
            }
        } else
            Log.d(TAG, "No callback registered for offer finder and " + assetKey);

        // Process next queue item if available.
        synchronized (syncRunning) {
            this.running = false;
            // The next item is taken while the lock is held; processNext takes the same lock
            // again, which Java allows because the lock is reentrant.
            if (this.queue.size() > 0)
                processNext(0);
        }

        return null;
    }
}
