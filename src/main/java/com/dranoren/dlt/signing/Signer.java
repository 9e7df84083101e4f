/*
 * Base for signature algorithms: subclasses name the algorithm, parse a key from text, and sign
 * bytes with it.
 */
package com.dranoren.dlt.signing;

import java.security.GeneralSecurityException;

/**
 * A signature algorithm whose signing keys of type T are read from strings.
 */
public abstract class Signer<T> {

    public abstract String algorithm();

    public abstract T signingKey(String str);

    public abstract byte[] sign(byte[] bytesToSign, T signingKey) throws GeneralSecurityException;
}
