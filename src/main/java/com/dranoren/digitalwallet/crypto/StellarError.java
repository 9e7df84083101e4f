/*
 * Read-only holder of the error title, the HTTP status code and the detail text, all filled in by
 * deserialization.
 */
package com.dranoren.digitalwallet.crypto;

/**
 * Deserialized from the problem JSON that Horizon returns with an error status.
 */
public class StellarError {
    private String title;
    private int status;
    private String detail;

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
