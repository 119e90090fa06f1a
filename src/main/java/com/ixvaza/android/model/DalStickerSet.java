/*
 * Parcelable record of a sticker set: id, name, author, text, locale, price, several flags and an
 * optional linked incentive. Setters fill it and getters read it back; writeToParcel and the
 * private Parcel constructor carry all fifteen fields in one fixed order. The locked state is a
 * Boolean with three values, true, false and unset, which the parcel code keeps apart with a
 * separate byte value for the unset case.
 */
package com.ixvaza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DalStickerSet implements Parcelable {

    /** Beginning of setters */

    public void setLocale(String locale) {
        mLocale = locale;
    }

    /**
     * Accepts null to mean the locked state is unknown; that null survives parceling.
     */
    public void setLocked(Boolean locked) {
        mLocked = locked;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setNew(boolean isNew) {
        mNew = isNew;
    }

    public void setOwned(boolean owned) {
        mOwned = owned;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public void setPromotion(boolean promotion) {
        mPromotion = promotion;
    }

    /** Beginning of getters */

    public String getAuthor() {
        return mAuthor;
    }

    public String getBrief() {
        return mBrief;
    }

    public DalIncentive getIncentive() {
        return mIncentive;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns the incentive id as set, independent of the DalIncentive object from getIncentive;
     * this class does not keep the two in step.
     */
    public int getIncentiveId() {
        return mIncentiveId;
    }

    /**
     * May return null; unboxing it into a boolean without a check throws NullPointerException.
     */
    public Boolean getLocked() {
        return mLocked;
    }

    public String getName() {
        return mName;
    }

    public int getPrice() {
        return mPrice;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public boolean isNew() {
        return mNew;
    }

    public boolean isOwned() {
        return mOwned;
    }

    public boolean isPromotion() {
        return mPromotion;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setBrief(String brief) {
        mBrief = brief;
    }

    public void setCopyright(String copyright) {
        mCopyright = copyright;
    }

    public void setIncentive(DalIncentive dal) {
        mIncentive = dal;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setIncentiveId(int incentiveid) {
        mIncentiveId = incentiveid;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmAuthor:       ").append(mAuthor)
                .append("\nmBrief:        ").append(mBrief)
                .append("\nmCopyright:    ").append(mCopyright)
                .append("\nmHidden:       ").append(mHidden)
                .append("\nmId:           ").append(mId)
                .append("\nmIncentiveId:  ").append(mIncentiveId)
                .append("\nmLocale:       ").append(mLocale)
                .append("\nmLocked:       ").append(mLocked)
                .append("\nmName:         ").append(mName)
                .append("\nmNew:          ").append(mNew)
                .append("\nmOwned:        ").append(mOwned)
                .append("\nmPrice:        ").append(mPrice)
                .append("\nmPromotion:    ").append(mPromotion)
                .append("\nmDescription:  ").append(mDescription)
                .append("\nmDalIncentive: ").append(mIncentive)
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAuthor);
        dest.writeString(mBrief);
        dest.writeString(mCopyright);
        // One byte per plain boolean, 1 for true and 0 for false.
        dest.writeByte((byte) (mHidden ? 1 : 0));
        dest.writeString(mId);
        dest.writeInt(mIncentiveId);
        dest.writeString(mLocale);
        // -1 marks an unset locked state
        dest.writeByte((byte) (mLocked == null ? -1 : mLocked ? 1 : 0));
        dest.writeString(mName);
        dest.writeByte((byte) (mNew ? 1 : 0));
        dest.writeByte((byte) (mOwned ? 1 : 0));
        dest.writeInt(mPrice);
        dest.writeByte((byte) (mPromotion ? 1 : 0));
        dest.writeString(mDescription);
        // The incentive may be null and is written with its class name and flags 0.
        dest.writeParcelable(mIncentive, 0);
    }

    /**
     * Android reads this CREATOR field by name; newArray returns an array of nulls.
     */
    public static final Creator<DalStickerSet> CREATOR = new Creator<DalStickerSet>() {
        @Override
        public DalStickerSet createFromParcel(Parcel in) {
            return new DalStickerSet(in);
        }

        @Override
        public DalStickerSet[] newArray(int size) {
            return new DalStickerSet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private String mAuthor;
    private String mBrief;
    private String mCopyright;
    private boolean mHidden;
    private String mId;
    private int mIncentiveId;
    private String mLocale;
    private Boolean mLocked;
    private String mName;
    private boolean mNew;
    private boolean mOwned;
    private int mPrice;
    private boolean mPromotion;
    private String mDescription;
    private DalIncentive mIncentive;

    /**
     * Reads fields in the exact order of writeToParcel.
     */
    private DalStickerSet(Parcel in) {
        mAuthor = in.readString();
        mBrief = in.readString();
        mCopyright = in.readString();
        mHidden = in.readByte() != 0;
        mId = in.readString();
        mIncentiveId = in.readInt();
        mLocale = in.readString();
        byte locked = in.readByte();
        // A byte of -1 gives null, 0 gives false and any other value gives true, restoring all
        // three states.
        mLocked = locked == -1 ? null : locked != 0;
        mName = in.readString();
        mNew = in.readByte() != 0;
        mOwned = in.readByte() != 0;
        mPrice = in.readInt();
        mPromotion = in.readByte() != 0;
        mDescription = in.readString();
        // DalIncentive's class loader lets the nested parcelable's class be found when it is
        // rebuilt.
        mIncentive = in.readParcelable(DalIncentive.class.getClassLoader());
    }

    /**
     * Leaves mLocked null, so a freshly built set is in the unset state until setLocked is called.
     */
    public DalStickerSet() {
    }
}
