/*
 * Records per-block progress for one file run and publishes the latest result for each block as a
 * list. A block's first result stamps its start time relative to the run start. Each later result
 * for the same block gets that start offset and the time elapsed since the block began. setStarted
 * resets the run, and getResults must be called before appendResult, which posts to the LiveData
 * without creating it.
 */
package com.dranoren.storage.provider;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dranoren.dstorage.ProgressResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
    Tracks block progress results together with their start and run times.
 */
public class ProgressViewModel extends ViewModel {

    private static final String TAG = "ProgressViewModel";
    // Each block's results uses a specific key by index in the file being processed

    private Map<Integer, ProgressResult> resultCache = new HashMap<>();
    private Map<Integer, Long> blockStarts = new HashMap<>();
    private Map<Integer, Long> runTimes = new HashMap<>();
    /**
     * Epoch milliseconds. Block start offsets are measured from this value until setStarted resets
     * it.
     */
    private long started = Instant.now().toEpochMilli(); // set when total file processing begins

    /**
     * Clears all three maps, so the next result for any index is treated as that block's first.
     */
    public void setStarted() {
        started = Instant.now().toEpochMilli();
        resultCache.clear();
        blockStarts.clear();
        runTimes.clear();
    }

    private MutableLiveData<List<ProgressResult>> results; // mutable results, which are appended to the list

    public LiveData<List<ProgressResult>> getResults() {
        if (results == null) {
            results = new MutableLiveData<>();
        }
        return results;
    }

    /**
     * Returns 0 for a block that has no recorded start yet; getRuntime does the same for one with
     * no runtime.
     */
    public Long getStarted(int blockIndex) {
        return blockStarts.getOrDefault(blockIndex, Long.valueOf(0));
    }

    public Long getRuntime(int blockIndex) {
        return runTimes.getOrDefault(blockIndex, Long.valueOf(0));
    }

    /**
     * Example: with started at 1000, the first result for block 0 arriving at 1200 records a start
     * of 1200 and an offset of 200. A second result arriving at 1500 gets offset 200 and runtime
     * 300.
     */
    public void appendResult(ProgressResult result) {
        // Cache the most recent blocks and append start/runtime data
        Integer blockIndex = result.getBlockIndex();
        Long timestamp = Instant.now().toEpochMilli();
        if (resultCache.containsKey(blockIndex)) {
            Long blockStart = blockStarts.getOrDefault(blockIndex, Long.valueOf(started));
            runTimes.put(blockIndex, timestamp - blockStart);
            Log.d(TAG, String.format("Setting block start and runtime to %d and %d for index %d", blockStart, timestamp-blockStart, blockIndex));
            result.setStarted(blockStart - started);
            result.setRuntime(timestamp-blockStart);
        } else {
            Log.d(TAG, String.format("Setting block start to %d for index %d", timestamp-started, blockIndex));
            blockStarts.put(blockIndex, timestamp);
            result.setStarted(timestamp - started);
        }
        resultCache.put(result.getBlockIndex(), result);
        List<ProgressResult> resultList = new ArrayList<>();
        // Reads indexes 0 to size-1, so the list follows block order when indexes run contiguously
        // from 0.
        for (int i = 0; i < resultCache.size(); i++) {
            resultList.add(resultCache.get(i));
        }
        // postValue lets progress arrive on a background thread; observers see the newest list on
        // the main thread.
        results.postValue(resultList);
    }
}
