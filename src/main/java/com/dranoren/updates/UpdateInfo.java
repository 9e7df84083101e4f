/*
 * Holds one package's update details and passes them between processes as a Parcelable.
 * writeToParcel and the Parcel constructor must list the same fields in the same order, with
 * availability last, or every later field is misread. Availability is the only field that can
 * change after construction.
 */
package com.dranoren.updates;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The latest version of a package as the updates repository's version file describes it (read
 * with Gson), with the availability the update service works out for the asking app.
 * Availability: 0 unknown, 1 no update, 2 update available, 3 installing, 4 no unmetered network.
 */
public class UpdateInfo implements Parcelable {
    private String packageName;
    private String versionName;
    private long versionCode;
    private int importance;
    private long minimumVersionCode;
    private long minimumServiceVersionCode;
    private long fileSize;
    private int availability;

    /**
     * Availability is not a parameter; it stays 0 until setAvailability or the Parcel constructor
     * sets it.
     */
    public UpdateInfo(String packageName, String versionName, long versionCode, int importance,
                      long minimumVersionCode, long minimumServiceVersionCode, long fileSize) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.importance = importance;
        this.minimumVersionCode = minimumVersionCode;
        this.minimumServiceVersionCode = minimumServiceVersionCode;
        this.fileSize = fileSize;
    }

    protected UpdateInfo(Parcel in) {
        // Java evaluates the arguments left to right, so the reads follow writeToParcel's order:
        // packageName, versionName, versionCode, importance, the two minimums, then fileSize.
        this(in.readString(), in.readString(), in.readLong(), in.readInt(), in.readLong(), in.readLong(), in.readLong());
        availability = in.readInt();
    }

    /**
     * Used by IAppUpdateCallback.Stub to rebuild an UpdateInfo from an incoming transaction.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeLong(versionCode);
        dest.writeInt(importance);
        dest.writeLong(minimumVersionCode);
        dest.writeLong(minimumServiceVersionCode);
        dest.writeLong(fileSize);
        dest.writeInt(availability);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public int getImportance() {
        return importance;
    }

    public long getMinimumVersionCode() {
        return minimumVersionCode;
    }

    public long getMinimumServiceVersionCode() {
        return minimumServiceVersionCode;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getAvailability() {
        return availability;
    }

    /**
     * Accepts any int; the meanings of 0 to 4 are not checked here.
     */
    public void setAvailability(int availability) {
        this.availability = availability;
    }
}
