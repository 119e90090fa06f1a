package com.ixvaza.android.calldata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable data of an app-to-app call: the remote party's name and number as shown, and the
 * username the call is placed to. Any field may be null.
 */
public class P2pCallData implements Parcelable {
    public String remoteName;
    public String remoteNumber;
    public String username;

    @Override
    public String toString() {
        return "(" + remoteName + "," + remoteNumber + "," + username + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the Parcel constructor.
        parcel.writeString(remoteName);
        parcel.writeString(remoteNumber);
        parcel.writeString(username);
    }

    public P2pCallData(String remoteName, String remoteNumber, String username) {
        this.remoteName = remoteName;
        this.remoteNumber = remoteNumber;
        this.username = username;
    }

    /**
     * Same order as writeToParcel: name, number, username. Parcel strings carry null through, so
     * null fields come back null.
     */
    private P2pCallData(Parcel parcel) {
        remoteName = parcel.readString();
        remoteNumber = parcel.readString();
        username = parcel.readString();
    }

    /**
     * Android finds this through a public static field named CREATOR, so it cannot be renamed.
     */
    public static final Parcelable.Creator<P2pCallData> CREATOR = new Parcelable.Creator<P2pCallData>() {
        @Override
        public P2pCallData createFromParcel(Parcel in) {
            return new P2pCallData(in);
        }

        @Override
        public P2pCallData[] newArray(int size) {
            return new P2pCallData[size];
        }
    };
}
