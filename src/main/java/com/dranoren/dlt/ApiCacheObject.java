/*
 * Immutable wrapper that pairs a value with the time it was stored and the time it expires. Only
 * the expiry and the value can be read back.
 */
package com.dranoren.dlt;

/**
 * A cached API object with the times it was cached and expires, in epoch millis.
 */
public class ApiCacheObject<T> {
    private final long createdAt;
    private final long expiresAt;
    private final T object;

    public ApiCacheObject(long createdAt, long expiresAt, T object) {
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.object = object;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public T getObject() {
        return object;
    }
}
