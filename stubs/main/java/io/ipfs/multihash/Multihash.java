// Stands in for the multihash library: a hash tagged with its function code and length
// (<code><length><digest>), written in base58.
package io.ipfs.multihash;

import io.ipfs.multibase.Base58;

import java.util.Arrays;

public class Multihash {
    public enum Type {
        /**
         * Only sha2_256 is defined in this stub, while the multihash library defines many hash
         * functions, so lookup throws for any other code.
         */
        sha2_256(0x12, 32);

        public final int index;
        public final int length;

        Type(int index, int length) {
            this.index = index;
            this.length = length;
        }

        static Type lookup(int index) {
            for (Type t : values()) {
                if (t.index == index) {
                    return t;
                }
            }
            throw new IllegalStateException("Unknown multihash type: " + index);
        }
    }

    public final Type type;
    private final byte[] hash;

    public Multihash(Type type, byte[] hash) {
        if (hash.length != type.length) {
            throw new IllegalStateException("Incorrect hash length: " + hash.length + " != " + type.length);
        }
        this.type = type;
        this.hash = hash.clone();
    }

    private byte[] toBytes() {
        byte[] res = new byte[hash.length + 2];
        res[0] = (byte) type.index;
        res[1] = (byte) hash.length;
        System.arraycopy(hash, 0, res, 2, hash.length);
        return res;
    }

    public String toBase58() {
        return Base58.encode(toBytes());
    }

    @Override
    public String toString() {
        return toBase58();
    }

    public static Multihash fromBase58(String base58) {
        byte[] raw = Base58.decode(base58);
        Type type = Type.lookup(raw[0] & 0xff);
        if (raw.length != 2 + (raw[1] & 0xff)) {
            throw new IllegalStateException("Incorrect multihash length");
        }
        return new Multihash(type, Arrays.copyOfRange(raw, 2, raw.length));
    }
}
