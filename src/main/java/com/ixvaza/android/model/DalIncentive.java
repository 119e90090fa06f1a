/*
 * Parcelable record of one incentive: its description, goal and progress, credit value, badge
 * image, message, conditions, flags and an optional linked sticker set. Setters fill it from
 * parsed data and getters expose it, several under other names than their fields, such as
 * getImageUrl for the badge and both getPoints and getCredit for the credit. writeToParcel and the
 * private Parcel constructor carry the fifteen fields in one order and must stay in step.
 */
package com.ixvaza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DalIncentive implements Parcelable {

    /** Beginning of setters */

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public void setStickerSetId(String stickersetid) {
        mStickerSetId = stickersetid;
    }

    public void setType(String type) {
        mType = type;
    }

    /** Beginning of getters */

    public String getImageUrl() {
        // Returns mBadge, as stored by setBadge.
        return mBadge;
    }

    public String getConditions() {
        return mConditions;
    }

    public int getPoints() {
        // Same value as getCredit.
        return mCredit;
    }

    public DalStickerSet getStickerSet() {
        return mStickerSet;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getGoal() {
        return mGoal;
    }

    public int getId() {
        return mId;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Returns the id given to setStickerSetId, which is held apart from the DalStickerSet returned
     * by getStickerSet.
     */
    public String getStickerId() {
        return mStickerSetId;
    }

    public String getType() {
        return mType;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setAwarded(boolean awarded) {
        mAwarded = awarded;
    }

    public void setBadge(String badge) {
        mBadge = badge;
    }

    public void setConditions(String conditions) {
        mConditions = conditions;
    }

    public void setCredit(int credit) {
        mCredit = credit;
    }

    public void setStickerSet(DalStickerSet dal) {
        mStickerSet = dal;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setEvent(String event) {
        mEvent = event;
    }

    public void setExpires(String expires) {
        mExpires = expires;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmDescription:   ").append(mDescription)
                .append("\nmEvent:         ").append(mEvent)
                .append("\nmGoal:          ").append(mGoal)
                .append("\nmId:            ").append(mId)
                .append("\nmType:          ").append(mType)
                .append("\nmBadge:         ").append(mBadge)
                .append("\nmCredit:        ").append(mCredit)
                .append("\nmExpires:       ").append(mExpires)
                .append("\nmProgress:      ").append(mProgress)
                .append("\nmStickerSetId:  ").append(mStickerSetId)
                .append("\nmAwarded:       ").append(mAwarded)
                .append("\nmMessage:       ").append(mMessage)
                .append("\nmConditions:    ").append(mConditions)
                .append("\nmDalStickerSet: ").append(mStickerSet)
                .append("\nmHidden:        ").append(mHidden)
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDescription);
        dest.writeString(mEvent);
        dest.writeInt(mGoal);
        dest.writeInt(mId);
        dest.writeString(mType);
        dest.writeString(mBadge);
        dest.writeInt(mCredit);
        dest.writeString(mExpires);
        dest.writeInt(mProgress);
        dest.writeString(mStickerSetId);
        // Booleans go out as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (mAwarded ? 1 : 0));
        dest.writeString(mMessage);
        dest.writeString(mConditions);
        // The nested sticker set may be null and is written with its class name and flags 0; the
        // reader needs DalStickerSet's class loader to rebuild it.
        dest.writeParcelable(mStickerSet, 0);
        dest.writeByte((byte) (mHidden ? 1 : 0));
    }

    public void setGoal(int goal) {
        mGoal = goal;
    }

    /**
     * Android looks up this CREATOR field by name to rebuild instances and arrays; newArray
     * returns an array of nulls of the given size.
     */
    public static final Creator<DalIncentive> CREATOR = new Creator<DalIncentive>() {
        @Override
        public DalIncentive createFromParcel(Parcel in) {
            return new DalIncentive(in);
        }

        @Override
        public DalIncentive[] newArray(int size) {
            return new DalIncentive[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are carried in the parcel.
        return 0;
    }

    private String mDescription;
    private String mEvent;
    private int mGoal;
    private int mId;
    private String mType;
    private String mBadge;
    private int mCredit;
    private String mExpires;
    private int mProgress;
    private String mStickerSetId;
    private boolean mAwarded;
    private String mMessage;
    private String mConditions;
    private DalStickerSet mStickerSet;
    private boolean mHidden;

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    private DalIncentive(Parcel in) {
        mDescription = in.readString();
        mEvent = in.readString();
        mGoal = in.readInt();
        mId = in.readInt();
        mType = in.readString();
        mBadge = in.readString();
        mCredit = in.readInt();
        mExpires = in.readString();
        mProgress = in.readInt();
        mStickerSetId = in.readString();
        mAwarded = in.readByte() != 0;
        mMessage = in.readString();
        mConditions = in.readString();
        // Passing DalStickerSet's own class loader lets the nested object's class be found when it
        // is rebuilt.
        mStickerSet = in.readParcelable(DalStickerSet.class.getClassLoader());
        mHidden = in.readByte() != 0;
    }

    /**
     * Leaves every field at its Java default: null strings and sticker set, zero ints and false
     * flags.
     */
    public DalIncentive() {
    }

    public int getCredit() {
        return mCredit;
    }
}
