package com.dranoren.digitalwallet.helper;

import android.os.Handler;
import android.util.Log;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * A class that can accept a function and associated data to execute on
 * a certain number of milliseconds in the future.
 */
public class DelayedRunnable<T> {
    /** Used for logging. */
    private static final String TAG = "DelayedRunnable";
    /** The task queue to run the functions on. */
    private final Handler handler;
    /** The time unit to compute the frequency with. */
    private TimeUnit limitUnits = TimeUnit.MILLISECONDS;
    /** The value to run the task with. */
    private final AtomicReference<T> value;
    /** The last time that the update task was queued. */
    private long lastQueueTime = 0;
    /** The number of "units" (default milliseconds) to wait between updates. */
    private long frequencyLimit;
    /** The synchronizing object. */
    private final Object syncObject = new Object();

    /**
     * The frequencyLimit argument is measured in limitUnits, which defaults to milliseconds.
     */
    public DelayedRunnable(Handler handler, AtomicReference<T> value, long frequencyLimit) {
        this.handler = handler;
        this.value = value;
        this.frequencyLimit = frequencyLimit;
    }

    /**
     * Creates the task queue with the handler to queue the update on and the frequency at which updates are allowed.
     * @param handler The handler to run the method on.
     * @param value Parameter passed into the queued method.
     */
    public DelayedRunnable(Handler handler, AtomicReference<T> value) {
        // The default spacing is 250 ms between queued runs.
        this(handler, value, 250);
    }

    /**
     * Use this method to change the number of units to wait between queued tasks.
     * @param frequencyLimit The number of units (default milliseconds) to wait between tasks.
     */
    public void setFrequencyLimit(long frequencyLimit) {
        this.frequencyLimit = frequencyLimit;
    }

    /**
     * Use this method to set the units used to compute the maximum update frequency.
     * @param limitUnits The units to use to set the task limit.
     */
    public void setLimitUnits(TimeUnit limitUnits) {
        this.limitUnits = limitUnits;
    }

    /**
     * Determines if an update task should be queued based on the current time and frequency limitations.
     * @return True if enough milliseconds have elapsed to allow an update.
     */
    private boolean shouldQueue() {
        // Units are converted to milliseconds, so for example a limit of 2 in SECONDS requires
        // more than 2000 ms since the last queue. The comparison is strict, so exactly the limit
        // does not queue.
        return (Instant.now().toEpochMilli() - this.lastQueueTime) > this.limitUnits.toMillis(this.frequencyLimit);
    }

    /**
     * This method executes the passed in run method in the handler clean-up/task thread.
     * If an update has occurred too recently according to the frequency of frequencyLimit,
     * nothing gets queued and this method returns.
     * @param run The function to run in the future on the handler thread.
     */
    public void execute(Function<T, Void> run) {
        synchronized (this.syncObject) {
            if(shouldQueue()) {
                // The task reads the value when it runs, not when it is queued, so updates made
                // during the delay are picked up. Calls inside the window are dropped rather than
                // deferred.
                this.handler.postDelayed(() -> {
                    Log.d(TAG, "Running delayed function with value " + this.value.get());
                    run.apply(this.value.get());
                }, this.limitUnits.toMillis(this.frequencyLimit));

                // The window is measured from the time of queueing, not from when the task runs.
                this.lastQueueTime = Instant.now().toEpochMilli();
            }
        }
    }
}
