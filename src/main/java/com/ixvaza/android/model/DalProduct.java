/*
 * Parcelable record of a purchasable product: its id, vendor, description, price, credit count and
 * bonus credits. Setters fill it, and writeToParcel with the private Parcel constructor carry the
 * six fields in one fixed order; there are no getters, so outside code sees the values only
 * through toString.
 */
package com.ixvaza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DalProduct implements Parcelable {

    /** Beginning of setters */

    public void setBonusCredits(int bonuscredits) {
        mBonusCredits = bonuscredits;
    }

    public void setCredits(int credits) {
        mCredits = credits;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public void setProductId(String productid) {
        mProductId = productid;
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmBonusCredits: ").append(mBonusCredits)
                .append("\nmCredits:      ").append(mCredits)
                .append("\nmDescription:  ").append(mDescription)
                .append("\nmPrice:        ").append(mPrice)
                .append("\nmProductId:    ").append(mProductId)
                .append("\nmVendor:       ").append(mVendor)
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence int, int, string, int, string, string is the parcel layout; the private
        // constructor reads the same sequence, so both must change together.
        dest.writeInt(mBonusCredits);
        dest.writeInt(mCredits);
        dest.writeString(mDescription);
        dest.writeInt(mPrice);
        dest.writeString(mProductId);
        dest.writeString(mVendor);
    }

    /**
     * Android looks up CREATOR by name to rebuild instances; newArray returns an array of nulls.
     */
    public static final Creator<DalProduct> CREATOR = new Creator<DalProduct>() {
        @Override
        public DalProduct createFromParcel(Parcel in) {
            return new DalProduct(in);
        }

        @Override
        public DalProduct[] newArray(int size) {
            return new DalProduct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private int mBonusCredits;
    private int mCredits;
    private String mDescription;
    private int mPrice;
    private String mProductId;
    private String mVendor;

    /**
     * Reads back in the order writeToParcel wrote; swapping two reads would hand fields each
     * other's values or misread the stream.
     */
    private DalProduct(Parcel in) {
        mBonusCredits = in.readInt();
        mCredits = in.readInt();
        mDescription = in.readString();
        mPrice = in.readInt();
        mProductId = in.readString();
        mVendor = in.readString();
    }

    public DalProduct() {
    }
}
