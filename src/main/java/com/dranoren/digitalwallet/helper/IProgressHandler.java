package com.dranoren.digitalwallet.helper;

import androidx.annotation.NonNull;

/**
 * The interface to implement for objects that can process task progress updates.
 * This can be considered as context related to all of the tasks named by the
 * instance of this interface.
 */
public interface IProgressHandler {
    /**
     * Defines the behaviors for the start of the task.
     * @param name The name of the task to set the behavior for.
     * @param behaviors The behaviors for the callback to take.
     */
    void setStartedBehavior(String name, @NonNull ProgressBehavior behaviors);

    /**
     * Adds the callback to invoke when the task is started.
     * @param handler The callback to run when the task starts.
     */
    void addStartedCallback(String name, Runnable handler);

    /**
     * Defines the behaviors for the progress of the task.
     * @param name The name of the task to set the behavior for.
     * @param behaviors The behaviors for the callback to take.
     */
    void setProgressBehavior(String name, @NonNull ProgressBehavior behaviors);

    /**
     * Adds the callback to invoke when the task is making progress.
     * @param handler The callback to run when the task is making progress.
     */
    void addProgressCallback(String name, Runnable handler);

    /**
     * Defines the behaviors for the completion of the task.
     * @param name The name of the task to check the behavior for.
     * @param behaviors The behaviors for the callback to take.
     */
    void setCompletedBehavior(String name, @NonNull ProgressBehavior behaviors);

    /**
     * Adds the callback to invoke when the task has completed.
     * @param handler The callback to run when the task has completed.
     */
    void addCompletedCallback(String name, Runnable handler);

    /**
     * Defines the behaviors for the failure of the task.
     * @param name The name of the task to check the behavior for.
     * @param behaviors The behaviors for the callback to take.
     */
    void setFailedBehavior(String name, @NonNull ProgressBehavior behaviors);

    /**
     * Adds the callback to invoke when the task fails.
     * @param handler The callback to run when the task fails.
     */
    void addFailedCallback(String name, Runnable handler);

    /**
     * Returns the completion percentage for this task.
     * A percentage of 100.0 or over should indicate it's complete.
     * @param name The task name to retrieve the percent complete of.
     * @return The percentage of completion for this task.
     */
    float getPercentComplete(String name);

    /**
     * Returns the description for this task.
     * @param name The name of the task.
     * @return The description for the task.
     */
    String getDescription(String name);

    /**
     * Reports that the named task failed with the given error, to be surfaced per the failed
     * behaviour.
     */
    void onTaskFailure(String taskName, Throwable error);

    /**
     * Marks the named task as started and supplies the description later returned by
     * getDescription.
     */
    void onTaskStarted(String taskName, String description);

    /**
     * Reports progress for the named task. A value of 100.0 or more means it is complete.
     */
    void onTaskProgress(String taskName, float percentComplete);

    /**
     * Reports that the named task finished, triggering its completed behaviour and callbacks.
     */
    void onTaskCompleted(String taskName);
}
