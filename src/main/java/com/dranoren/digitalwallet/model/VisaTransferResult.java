/*
 * Holds one Visa transfer reply: success flag, status, amount as text, currency, transaction,
 * detail, memo, public id and auth date.
 */
package com.dranoren.digitalwallet.model;

public class VisaTransferResult {
    private boolean success;
    private VisaTransferStatus status;
    private String amount;
    private String currency;
    private String transaction;
    private String detail;
    private String memo;
    private String publicId;
    private long authDate;

    public String getCurrency() {
        return currency;
    }

    public long getAuthDate() {
        return authDate;
    }

    public boolean isSuccess() {
        return success;
    }

    public VisaTransferStatus getStatus() {
        return status;
    }

    /**
     * Parses the amount string on each call, so "12.50" gives 12.5. A null amount throws
     * NullPointerException, and non-numeric text throws NumberFormatException.
     */
    public Double getAmountValue() {
        return Double.parseDouble(amount);
    }

    public String getMemo() {
        return memo;
    }

    public String getAmount() {
        return amount;
    }

    public String getTransaction() {
        return transaction;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getDetail() {
        return detail;
    }
}
