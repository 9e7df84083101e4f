/*
 * Holds an amount and currency read from the response, and prints the amount to two decimals, e.g.
 * "5.00 USD".
 */
package com.dranoren.digitalwallet.model;

import java.util.Locale;

/**
 * The card balance inside a CardBalanceResponse.
 */
public class CardBalance {
    private float amount;
    private String currency;

    public float getAmount() {
        return amount;
    }

    public String getFormattedAmount() {
        return String.format(Locale.getDefault(), "%.2f %s", amount, currency);
    }
}
