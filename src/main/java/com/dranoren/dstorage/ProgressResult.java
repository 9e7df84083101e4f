/*
 * Snapshot of one block's progress, parcelled so the storage service can send it to client apps.
 * Instances are built with the block counts and filled in later through the setters. Only the
 * error's message crosses a parcel, not the throwable.
 */
package com.dranoren.dstorage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of one block of a file being stored, read or deleted. -1 stands for an unknown value.
 */
public class ProgressResult implements Parcelable {
    private String cid;
    private int blockIndex;
    private long contentLength;
    private int blocksDone;
    private int totalBlocks;
    private String blockError;
    /**
     * started and runtime are 0 until their setters are called; the constructor leaves them and
     * blockError unset.
     */
    private long started;
    private long runtime;

    public ProgressResult(String cid, int blockIndex, long contentLength, int blocksDone, int totalBlocks) {
        this.cid = cid;
        this.blockIndex = blockIndex;
        this.contentLength = contentLength;
        this.blocksDone = blocksDone;
        this.totalBlocks = totalBlocks;
    }

    protected ProgressResult(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so changing one side
        // alone shifts every later field.
        cid = in.readString();
        blockIndex = in.readInt();
        contentLength = in.readLong();
        blocksDone = in.readInt();
        totalBlocks = in.readInt();
        blockError = in.readString();
        started = in.readLong();
        runtime = in.readLong();
    }

    public String getCid() {
        return cid;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    /**
     * Percentage of the blocks done, 0 while the total is unknown.
     */
    public float getTotalPercentDone() {
        // A total of zero or below, including the -1 unknown value, returns early and avoids
        // dividing by zero.
        if (totalBlocks <= 0) {
            return 0f;
        }
        // Float division keeps fractions, and the cap holds the result at 100 when more blocks are
        // reported done than the total. For example, 3 of 8 gives 37.5, and 9 of 8 gives 100.
        return Math.min(100f, 100f * blocksDone / totalBlocks);
    }

    public void setBlockError(Throwable error) {
        // error must be non-null; its message, which may itself be null, is all that is kept.
        this.blockError = error.getMessage();
    }

    public void setBlocksDone(int blocksDone) {
        this.blocksDone = blocksDone;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public void setRuntime(long runtime) {
        this.runtime = runtime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid);
        dest.writeInt(blockIndex);
        dest.writeLong(contentLength);
        dest.writeInt(blocksDone);
        dest.writeInt(totalBlocks);
        dest.writeString(blockError);
        dest.writeLong(started);
        dest.writeLong(runtime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProgressResult> CREATOR = new Creator<ProgressResult>() {
        @Override
        public ProgressResult createFromParcel(Parcel in) {
            return new ProgressResult(in);
        }

        @Override
        public ProgressResult[] newArray(int size) {
            return new ProgressResult[size];
        }
    };
}
