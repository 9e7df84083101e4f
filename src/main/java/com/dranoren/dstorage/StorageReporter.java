/*
 * onLoadErrors and onContentErrors map each failed block's key to its error, kept apart from the
 * callbacks that report the overall outcome.
 */
package com.dranoren.dstorage;

import java.util.Map;
import java.util.Set;

/**
 * Outcome of a storage operation; each set holds the keys of the blocks already handled.
 */
public interface StorageReporter {
    void onFailure(Throwable error, Set<String> completed);

    void onSuccess(BlockHashFile file, Set<String> completed);

    void onCancelled(Set<String> completed);

    void onLoadErrors(Map<String, Throwable> errors);

    void onContentErrors(Map<String, Exception> errors);
}
