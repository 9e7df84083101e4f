/*
 * Room entity for one payment row. The constructor that takes a PaymentOperationResponse copies
 * and converts the SDK's fields, and the getters turn them back into typed values. Room builds
 * rows through the no-argument constructor, and the other constructor is marked @Ignore so Room
 * does not pick it.
 */
package com.dranoren.digitalwallet.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.dranoren.digitalwallet.Constants;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.stellar.sdk.Asset;
import org.stellar.sdk.responses.operations.PaymentOperationResponse;

/**
 * A Stellar payment of a wallet, kept in the local database. The id is the transaction hash, the
 * did is the wallet name and the date is in epoch seconds.
 */
@Entity(tableName = "transactions")
public class Transaction {
    @PrimaryKey
    @NonNull
    String id = "";
    @NonNull
    String did = "";
    String currency;
    long date;
    String from;
    String to;
    String amount;
    String assetType;
    String assetIssuer;
    boolean successful;

    public Transaction() {
    }

    @Ignore
    public Transaction(String walletName, PaymentOperationResponse response) {
        this.id = response.getTransactionHash();
        this.did = walletName;
        // The native coin of the Digital World wallet is shown as NATIVE, elsewhere as XLM.
        if ("native".equals(response.getAssetType())) {
            this.currency = Constants.DIGITAL_WORLD_WALLET_NAME.equals(walletName) ? "NATIVE" : Constants.NATIVE_ASSET_CODE;
        } else {
            this.currency = response.getAssetCode();
        }
        // The created-at text is ISO-8601 and is stored as whole epoch seconds, so any fraction of
        // a second is dropped.
        this.date = Instant.parse(response.getCreatedAt()).getEpochSecond();
        this.from = response.getFrom();
        this.to = response.getTo();
        this.amount = response.getAmount();
        this.assetType = response.getAssetType();
        this.assetIssuer = response.getAssetIssuer();
        // The SDK gives a Boolean that may be null, and null counts as not successful.
        this.successful = Boolean.TRUE.equals(response.isTransactionSuccessful());
    }

    public String getTransactionHash() {
        return id;
    }

    public String getAssetCode() {
        return currency;
    }

    public Instant getCreatedAt() {
        return Instant.ofEpochSecond(date);
    }

    public LocalDateTime getCreatedAtLocal() {
        // Uses the device's current zone, so the same row can show a different local time after a
        // zone change.
        return LocalDateTime.ofInstant(getCreatedAt(), ZoneId.systemDefault());
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public BigDecimal getAmountValue() {
        // The amount is kept as the SDK's decimal string, which BigDecimal parses without the
        // rounding a double would add.
        return new BigDecimal(amount);
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * The asset paid, or null when the row carries no asset type.
     */
    public Asset toAsset() {
        // The stored type, code and issuer are handed to Asset.create unchanged.
        return assetType == null ? null : Asset.create(assetType, currency, assetIssuer);
    }
}
