/*
 * Mutable address that can travel in a Parcel. writeToParcel writes the six strings and then the
 * type's constant name, and the Parcel constructor reads them back in the same order, turning the
 * name back into the enum. CREATOR is what the platform calls to rebuild the object, and
 * getTypeName turns the enum into the form's display text.
 */
package com.dranoren.digitalwallet.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The postal address of a KYC sign-up, carried inside KycPreFill.
 */
public class KycAddress implements Parcelable {
    private String streetAddress1;
    private String streetAddress2;
    private String city;
    private String state;
    private String country;
    private String zipCode;
    private KycAddressType type;

    /**
     * Required by Parcelable: one method defers to the Parcel constructor, the other makes a plain
     * array.
     */
    public final static Parcelable.Creator<KycAddress> CREATOR = new Creator<KycAddress>() {

        @Override
        public KycAddress createFromParcel(Parcel in) {
            return new KycAddress(in);
        }

        @Override
        public KycAddress[] newArray(int size) {
            return (new KycAddress[size]);
        }

    };

    /**
     * Empty address, to be filled through the setters.
     */
    public KycAddress() {
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected KycAddress(Parcel in) {
        this.streetAddress1 = in.readString();
        this.streetAddress2 = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.country = in.readString();
        this.zipCode = in.readString();
        String typeName = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant of
        // KycAddressType.
        this.type = typeName == null ? null : KycAddressType.valueOf(typeName);
    }

    public String getStreetAddress1() {
        return streetAddress1;
    }

    public void setStreetAddress1(String streetAddress1) {
        this.streetAddress1 = streetAddress1;
    }

    public String getStreetAddress2() {
        return streetAddress2;
    }

    public void setStreetAddress2(String streetAddress2) {
        this.streetAddress2 = streetAddress2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setType(KycAddressType type) {
        this.type = type;
    }

    /**
     * The type as offered in the address form, e.g. "Residential"; null when no type is set.
     */
    public String getTypeName() {
        if (type == null) {
            return null;
        }
        // Upper-cases only the first letter and keeps the rest as declared, so a constant written
        // "residential" gives "Residential".
        return type.name().substring(0, 1).toUpperCase() + type.name().substring(1);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A field added to the class must be written here and read in the constructor at the same
        // position, or every later field is read wrong.
        parcel.writeString(streetAddress1);
        parcel.writeString(streetAddress2);
        parcel.writeString(city);
        parcel.writeString(state);
        parcel.writeString(country);
        parcel.writeString(zipCode);
        // A missing type is written as a null string, which the constructor turns back into null.
        parcel.writeString(type == null ? null : type.name());
    }
}
