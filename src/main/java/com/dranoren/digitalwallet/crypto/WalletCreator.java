/*
 * Asks Stellar's public friendbot service to fund a key pair's account on the test network and
 * logs its reply. Every error is caught and logged, so the caller gets no signal of success or
 * failure.
 */
package com.dranoren.digitalwallet.crypto;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

import org.stellar.sdk.KeyPair;

public class WalletCreator {
    private static final String TAG = "WalletCreator";

    public static void createTestNetAccount(KeyPair keypair) {
        String testNetUrl = String.format("https://friendbot.stellar.org/?addr=%s",keypair.getAccountId());
        String response;

        try {
            InputStream inputStream = new URL(testNetUrl).openStream();
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // response as one token.
            response = new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
        } catch (MalformedURLException mue) {
            Log.e(TAG, "URL for creating friendbot account is malformed...", mue);
            response = null;
        } catch (IOException ioe) {
            Log.e(TAG, "I/O error while creating testnet account for " + keypair.getAccountId());
            response = null;
        }
        // Runs on every path; after a failure it logs "null" as the response.
        Log.i(TAG, "Response from friend-bot is " + response);
    }
}
