/*
 * Parcelable record of one purchase: the vendor, a status string and the product bought.
 * writeToParcel writes vendor, status, then the nested DalProduct, and the private Parcel
 * constructor reads them in that same order.
 */
package com.ixvaza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DalPurchase implements Parcelable {

    /** Beginning of setters */

    public void setProduct(DalProduct product) {
        mProduct = product;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmVendor:       ").append(mVendor)
                .append("\nmStatus:        ").append(mStatus)
                .append("\nmDalProduct: ").append(mProduct)
                .toString();
    }

    public static final Creator<DalPurchase> CREATOR = new Creator<DalPurchase>() {
        @Override
        public DalPurchase createFromParcel(Parcel in) {
            return new DalPurchase(in);
        }

        @Override
        public DalPurchase[] newArray(int size) {
            return new DalPurchase[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVendor);
        dest.writeString(mStatus);
        // The product may be null; it is written with its class name so the reader can rebuild it
        // through DalProduct's CREATOR.
        dest.writeParcelable(mProduct, 0);
    }

    private String mVendor;
    private String mStatus;
    private DalProduct mProduct;

    private DalPurchase(Parcel in) {
        mVendor = in.readString();
        mStatus = in.readString();
        // DalProduct's class loader is passed so that class can be found when the nested parcel is
        // read.
        mProduct = in.readParcelable(DalProduct.class.getClassLoader());
    }

    public DalPurchase() {
    }
}
