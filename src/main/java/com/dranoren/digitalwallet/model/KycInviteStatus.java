/*
 * Enumerates invite states; KycStatus carries one of these values.
 */
package com.dranoren.digitalwallet.model;

public enum KycInviteStatus {
    Undefined,
    Pending,
    Used,
    Expired,
    Cancelled,
    ResentPending,
    New
}
