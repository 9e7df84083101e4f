/*
 * Builds a three-field request map for DID auth calls: a message holding an expiry time, its
 * signature, and the JSON body encrypted to the keys' own public key.
 */
package com.dranoren.dlt;

import android.util.Log;

import com.google.gson.Gson;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DidAuthEncryptedRequest<T> {
    private static final String TAG = "DidAuthEncryptedRequest";

    private final T body;
    private final DidKeys keys;
    /**
     * Static and reassigned by every constructor, so all instances share the most recently
     * obtained Gson.
     */
    private static Gson gson;

    public DidAuthEncryptedRequest(DidKeys keys, T body) {
        this.body = body;
        this.keys = keys;
        gson = DidAuthApi.getGson();
    }

    public Map<String, String> getEncryptedPayload() {
        Map<String, String> body = new HashMap<>();
        // Expiry is 168 days (14515200 seconds) after now, written as plain decimal digits with
        // the root locale so the signed text does not depend on the device locale.
        long expiresAt = Instant.now().getEpochSecond() + TimeUnit.DAYS.toSeconds(168);
        String expiresAtString = String.format(Locale.ROOT, "%d", expiresAt);
        body.put("message", expiresAtString);
        try {
            body.put("signature", CryptoKey.signMessageToHex(expiresAtString, keys));
            String stringifiedBody = gson.toJson(this.body);
            body.put("payload", CryptoKey.anonCrypt(stringifiedBody, keys.getKeys().getPublicKey()));
        } catch (SodiumException e) {
            Log.e(TAG, "While trying to sign the notification auth expiration message.");
            body.put("signature", "");
        }
        return body;
    }
}
