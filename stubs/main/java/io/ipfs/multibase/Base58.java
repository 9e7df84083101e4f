// Stands in for the multibase library's Base58 (Bitcoin alphabet); hands on to bitcoinj's Base58.
package io.ipfs.multibase;

public class Base58 {
    public static String encode(byte[] data) {
        return org.bitcoinj.core.Base58.encode(data);
    }

    public static byte[] decode(String input) {
        return org.bitcoinj.core.Base58.decode(input);
    }
}
