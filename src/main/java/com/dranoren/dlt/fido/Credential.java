package com.dranoren.dlt.fido;

/**
 * A FIDO credential registered at the server: its Base64 id and its public key as text.
 */
public class Credential {
    public final String id;
    public final String publicKey;

    public Credential(String id, String publicKey) {
        this.id = id;
        this.publicKey = publicKey;
    }
}
