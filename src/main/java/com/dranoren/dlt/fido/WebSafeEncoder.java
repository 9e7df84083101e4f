/*
 * Uses '-' and '_' instead of '+' and '/', and drops '=' padding, so the output fits in URLs.
 */
package com.dranoren.dlt.fido;

import java.util.Base64;

/**
 * Web-safe Base64 (URL alphabet, no padding), as WebAuthn encodes challenges.
 */
class WebSafeEncoder {

    static String webSafeBase64Encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
