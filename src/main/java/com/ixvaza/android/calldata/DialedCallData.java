package com.ixvaza.android.calldata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two-string Parcelable pair of the number shown and the number dialed; either field may be null, since it
 * is neither checked nor defaulted.
 */
public class DialedCallData implements Parcelable {
    public String formattedNumber;
    public String dialNumber;

    @Override
    public String toString() {
        return "(" + formattedNumber + "," + dialNumber + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the Parcel constructor: formattedNumber first, then
        // dialNumber.
        parcel.writeString(formattedNumber);
        parcel.writeString(dialNumber);
    }

    public DialedCallData(String formattedNumber, String dialNumber) {
        this.formattedNumber = formattedNumber;
        this.dialNumber = dialNumber;
    }

    private DialedCallData(Parcel parcel) {
        formattedNumber = parcel.readString();
        dialNumber = parcel.readString();
    }

    public static final Parcelable.Creator<DialedCallData> CREATOR = new Parcelable.Creator<DialedCallData>() {
        @Override
        public DialedCallData createFromParcel(Parcel in) {
            return new DialedCallData(in);
        }

        @Override
        public DialedCallData[] newArray(int size) {
            return new DialedCallData[size];
        }
    };
}
