/*
 * Carries a file descriptor between the encrypter, the writer and the progress callbacks, and
 * across processes as a Parcelable. Only cid, dag, size and headers cross a parcel, so index is
 * null in the copy.
 */
package com.dranoren.dstorage;

import android.os.Parcel;
import android.os.Parcelable;

import io.ipfs.multihash.Multihash;

import java.util.List;

/**
 * Descriptor of a stored file: the CID of its index block, the CIDs of its data blocks in order
 * and its plaintext size. Right after encryption it also carries the encrypted index block that
 * the writer stores under the file's CID.
 */
public class BlockHashFile implements Parcelable {
    public Multihash cid;
    public String[] dag;
    public long size;
    public byte[] index;
    public List<String> headers;

    /**
     * The last argument is the encrypted index block (byte[]) or the index headers (List).
     */
    @SuppressWarnings("unchecked")
    public BlockHashFile(Multihash cid, String[] dag, long size, Object indexOrHeaders) {
        this.cid = cid;
        this.dag = dag;
        this.size = size;
        // Any other type, null included, leaves both index and headers null.
        if (indexOrHeaders instanceof byte[]) {
            this.index = (byte[]) indexOrHeaders;
        } else if (indexOrHeaders instanceof List) {
            this.headers = (List<String>) indexOrHeaders;
        }
    }

    protected BlockHashFile(Parcel in) {
        // The read order must match writeToParcel: cid as base58, then dag, size and headers.
        cid = Multihash.fromBase58(in.readString());
        dag = in.createStringArray();
        size = in.readLong();
        headers = in.createStringArrayList();
    }

    /**
     * Base58 text of the multihash, the same form writeToParcel sends.
     */
    public String getCid() {
        return cid.toBase58();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid.toBase58());
        dest.writeStringArray(dag);
        dest.writeLong(size);
        // A null headers list is written as a null list and read back as null.
        dest.writeStringList(headers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; Android finds it by this exact name to rebuild instances.
     */
    public static final Creator<BlockHashFile> CREATOR = new Creator<BlockHashFile>() {
        @Override
        public BlockHashFile createFromParcel(Parcel in) {
            return new BlockHashFile(in);
        }

        @Override
        public BlockHashFile[] newArray(int size) {
            return new BlockHashFile[size];
        }
    };
}
