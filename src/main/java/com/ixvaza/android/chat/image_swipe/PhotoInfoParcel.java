package com.ixvaza.android.chat.image_swipe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PhotoInfoParcel is a custom Parcelable wrapper for the ID, incoming flag, text, delivery
 * time and var2 value of a photo message record. It can be put into a Bundle that is
 * supplied as an argument to a Fragment upon its creation.
 */
public class PhotoInfoParcel implements Parcelable {

    /**
     * These represent the fields of this Parcelable wrapper
     */
    private Long mId;   // represents _ID value
    private int mIncoming;
    private String mMsgText;
    private Long mDeliveryTime;
    private String mPhotoLocation;

    public Long getDeliveryTime() {
        return mDeliveryTime;
    }

    public int getIncoming() {
        return mIncoming;
    }

    public String getMsgText() {
        return mMsgText;
    }

    public String getPhotoLocation() {
        return mPhotoLocation;
    }


    public void setDeliveryTime(Long var) {
        this.mDeliveryTime = var;
    }
    public void setMessageId(Long var) {
        this.mId = var;
    }
    public void setIncoming(int var) {
        this.mIncoming = var;
    }
    public void setMsgText(String var) {
        this.mMsgText = var;
    }
    public void setPhotoLocation(String var) { this.mPhotoLocation = var; }

    @Override
    public String toString() {
        return "\nmId: " + mId +
                "\nmIncoming: " + mIncoming +
                "\nmMsgText:      " + mMsgText +
                "\nmDeliveryTime:  " + mDeliveryTime +
                "\nmPhotoLocation: " + mPhotoLocation;
    }

    /**
     * PhotoInfoParcel's describeContents() method
     *
     * @return integer describing contents of the Parcelable wrapper - always zero
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so there is nothing to flag.
        return 0;
    }

    /**
     * Writes PhotoInfoParcel's fields to its Parcel
     *
     * @param dest dest Parcel
     * @param flags additional flags about how the object should be written
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        /**
         * Write the record's fields in the order in which the Parcel constructor reads them
         */
        dest.writeLong(mId);
        dest.writeInt(mIncoming);
        dest.writeString(mMsgText);
        dest.writeLong(mDeliveryTime);
        dest.writeString(mPhotoLocation);
    }

    /**
     * PhotoInfoParcel's private constructor - allows it to read the fields that have
     * been written to it
     *
     * @param in incoming Parcel object
     */
    private PhotoInfoParcel(Parcel in) {
        // Reads must follow the exact order and types of writeToParcel: long, int, string, long,
        // string.
        mId = in.readLong();
        mIncoming = in.readInt();
        mMsgText = in.readString();
        // A delivery time of -1 survives the round trip and is what keeps an incoming photo's
        // progress bar shown.
        mDeliveryTime = in.readLong();
        mPhotoLocation = in.readString();
    }

    /**
     * PhotoInfoParcel's default constructor
     */
    PhotoInfoParcel() {
        // Required empty constructor
    }

    /**
     * The Creator field and its implementation provide the means to create
     * a new PhotoInfoParcel object from a Parcel and to create an array of the
     * PhotoInfoParcel type.
     */
    public static final Creator<PhotoInfoParcel> CREATOR = new Creator<PhotoInfoParcel>() {
        @Override
        public PhotoInfoParcel createFromParcel(Parcel in) {
            return new PhotoInfoParcel(in);
        }
        @Override
        public PhotoInfoParcel[] newArray(int size) {
            return new PhotoInfoParcel[size];
        }
    };
}
