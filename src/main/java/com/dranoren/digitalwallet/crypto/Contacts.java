package com.dranoren.digitalwallet.crypto;

public class Contacts {
    /**
     * Always returns null for every key.
     */
    public static String findContactByPublicKey(String publicKey) {
        // Contact lookup is not implemented; no contact is ever found.
        return null;
    }
}
