/*
 * Holds a rewards public-key reply (network flag, success flag, key and update time) behind
 * getters. getUpdatedDate turns the fractional-seconds timestamp into a local date-time in the
 * system zone.
 */
package com.dranoren.digitalwallet.api;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class RewardsPublicKeyResponse {
    private boolean testnet;
    private boolean success;
    private String publicKey;
    private double updated;

    public boolean isTestnet() {
        return testnet;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Rounds up to whole milliseconds: 1.2345 s becomes 1234.5 ms, and ceil gives 1235 ms.
     */
    public LocalDateTime getUpdatedDate(){
        // The updated number is a double representing the unix epoch in seconds.
        return Instant.ofEpochMilli((long) Math.ceil(this.updated*1000))
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
}
