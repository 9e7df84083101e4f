/*
 * Carries only the success flag of an answer, false until it is set.
 */
package com.dranoren.dlt;

/**
 * API answer that only reports whether the request succeeded.
 */
public class SuccessResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
