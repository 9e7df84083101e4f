/*
 * Fixed list of package names, each read back through getVal.
 */
package com.dranoren.dlt;

/**
 * Package names of the life apps that host the key service.
 */
public enum ClearPackages {
    life("com.dranoren.clearlife"),
    hawaiianlifeFull("com.dranoren.hawaiianlife.full"),
    digitallife("com.dranoren.digitallife");

    private final String val;

    ClearPackages(String val) {
        this.val = val;
    }

    /**
     * The package name string the constant was declared with.
     */
    public String getVal() {
        return val;
    }
}
