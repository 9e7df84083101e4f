/*
 * Enumerates transfer states; VisaTransferResult carries one of these values.
 */
package com.dranoren.digitalwallet.model;

public enum VisaTransferStatus {
    Undefined,
    Pending,
    Complete,
    Failed,
    Canceled,
    Scheduled,
    ReviewRequired,
    Expired
}
