/*
 * Builds the client data JSON from challenge, origin and ceremony type, and hashes it with
 * SHA-256.
 */
package com.dranoren.dlt.fido;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The WebAuthn client data of a ceremony; the authenticator signs its SHA-256 and the server gets
 * its JSON.
 */
class ClientData {
    enum KeyType { create, get }

    private final String challenge;
    private final String origin;
    private final KeyType type;

    /**
     * @param origin host of the relying party; the origin is its https URL.
     */
    ClientData(String challenge, String origin, KeyType type) {
        this.challenge = challenge;
        this.origin = origin;
        this.type = type;
    }

    String toJson() {
        // LinkedHashMap keeps type, challenge, origin in that order, so equal inputs always give
        // equal JSON and hash.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "webauthn." + type.name());
        data.put("challenge", challenge);
        data.put("origin", "https://" + origin);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(data);
    }

    byte[] getHash() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(toJson().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
