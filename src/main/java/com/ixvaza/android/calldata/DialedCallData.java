package com.ixvaza.android.calldata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two-string Parcelable pair of calling code and region code; either field may be null, since it
 * is neither checked nor defaulted.
 */
public class DialedCallData implements Parcelable {
    public String callingCode;
    public String regionCode;

    @Override
    public String toString() {
        return "(" + callingCode + "," + regionCode + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the Parcel constructor: callingCode first, then
        // regionCode.
        parcel.writeString(callingCode);
        parcel.writeString(regionCode);
    }

    public DialedCallData(String callingCode, String regionCode) {
        this.callingCode = callingCode;
        this.regionCode = regionCode;
    }

    private DialedCallData(Parcel parcel) {
        callingCode = parcel.readString();
        regionCode = parcel.readString();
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
