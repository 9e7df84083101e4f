/*
 * Room entity for one card transfer: the @Ignore constructor copies a VisaTransferResult into the
 * columns, and the getters format them for display.
 */
package com.dranoren.digitalwallet.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.dranoren.digitalwallet.model.VisaTransferResult;
import com.dranoren.digitalwallet.model.VisaTransferStatus;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

/**
 * A Visa card top-up as the API reported it. The columns are those MIGRATION_2_3 creates; the
 * date is in epoch seconds.
 */
@Entity(tableName = "visa")
public class VisaTransfer {
    @PrimaryKey
    @NonNull
    String accountingId = "";
    @NonNull
    String memo = "";
    @NonNull
    String publicId = "";
    double amount;
    @NonNull
    String currency = "";
    @NonNull
    VisaTransferStatus status = VisaTransferStatus.Undefined;
    @NonNull
    String did = "";
    long date;

    public VisaTransfer() {
    }

    @Ignore
    public VisaTransfer(String did, VisaTransferResult result) {
        this.accountingId = result.getTransaction();
        this.memo = result.getMemo();
        this.publicId = result.getPublicId();
        this.amount = result.getAmountValue();
        this.currency = result.getCurrency();
        this.status = result.getStatus();
        this.did = did;
        // The result's auth date is stored as it comes; the class contract reads it as epoch
        // seconds.
        this.date = result.getAuthDate();
    }

    public String getAccountingId() {
        return accountingId;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getMemo() {
        return memo;
    }

    public VisaTransferStatus getStatus() {
        return status;
    }

    public String getFormattedAmount() {
        // Prints two decimals, then the currency, in the default locale. For example, amount 12.5
        // with currency "EUR" gives "12.50 EUR" in English and "12,50 EUR" in German.
        return String.format(Locale.getDefault(), "%.2f %s", amount, currency);
    }

    public LocalDateTime getCreatedAtLocal() {
        // Converted with the device's current zone, so the shown time follows zone changes.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(date), ZoneId.systemDefault());
    }
}
