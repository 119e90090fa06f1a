package com.ixvaza.android.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A callback call request: the number to connect the callback to, and its rate and credit (the
 * call time limit) from the rate set; -1 when the rate set has none.
 */
public class CallbackCallData implements Parcelable {
    public String remoteNumber;
    /**
     * -1 means the rate set gave none, so check for it before using rate or credit as numbers.
     */
    public int rate = -1;
    public int credit = -1;

    public CallbackCallData() {
    }

    @Override
    public String toString() {
        return "(" + remoteNumber + "," + rate + "," + credit + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the Parcel constructor.
        parcel.writeString(remoteNumber);
        parcel.writeInt(rate);
        parcel.writeInt(credit);
    }

    /**
     * Reads in the order writeToParcel writes: number, rate, credit. A new field has to be added
     * at the same place in both.
     */
    private CallbackCallData(Parcel parcel) {
        remoteNumber = parcel.readString();
        rate = parcel.readInt();
        credit = parcel.readInt();
    }

    public static final Parcelable.Creator<CallbackCallData> CREATOR = new Parcelable.Creator<CallbackCallData>() {
        @Override
        public CallbackCallData createFromParcel(Parcel in) {
            return new CallbackCallData(in);
        }

        @Override
        public CallbackCallData[] newArray(int size) {
            return new CallbackCallData[size];
        }
    };
}
