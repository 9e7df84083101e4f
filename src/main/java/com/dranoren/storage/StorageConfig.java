/*
 * Value of a storage plan: four private fields set once by the constructor and read through
 * getters, plus a factory for the default plan.
 */
package com.dranoren.storage;

/**
 * A ClearSHARE storage plan, as sent to and returned by the billing API.
 */
public class StorageConfig {
    private String storageClass;
    private String spaceClass;
    private String geo;
    private double size;

    public StorageConfig(String storageClass, String spaceClass, String geo, double size) {
        this.storageClass = storageClass;
        this.spaceClass = spaceClass;
        this.geo = geo;
        this.size = size;
    }

    /**
     * The plan an account is auto-registered with.
     */
    public static StorageConfig getBasicConfig() {
        // Builds a new instance on each call, so callers never share one object: class standard,
        // space basic, geo any, size 1.0.
        return new StorageConfig("standard", "basic", "any", 1.0);
    }

    public String getStorageClass() {
        return storageClass;
    }

    public String getStorageSpace() {
        return spaceClass;
    }

    public String getGeolocation() {
        return geo;
    }

    public double getSize() {
        return size;
    }
}
