/*
 * Holds a KYC status reply: a success flag, an invite state from KycInviteStatus and error text.
 */
package com.dranoren.digitalwallet.model;

public class KycStatus {
    private boolean success;
    private KycInviteStatus status;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public KycInviteStatus getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
