/*
 * Pairs ciphertext with its multihash so that one value can carry both.
 */
package com.dranoren.dstorage;

import io.ipfs.multihash.Multihash;

/**
 * An encrypted block and the CID of its plaintext.
 */
public class EncryptionBlock {
    public byte[] cipher;
    public Multihash cid;

    public EncryptionBlock(byte[] cipher, Multihash cid) {
        this.cipher = cipher;
        this.cid = cid;
    }
}
