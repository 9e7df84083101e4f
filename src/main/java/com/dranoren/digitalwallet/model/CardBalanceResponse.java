/*
 * Holds a card balance reply: a success flag, an error message and the CardBalance payload,
 * exposed read-only.
 */
package com.dranoren.digitalwallet.model;

public class CardBalanceResponse {
    private boolean success;
    private String error;
    private CardBalance data;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public CardBalance getData() {
        return data;
    }
}
