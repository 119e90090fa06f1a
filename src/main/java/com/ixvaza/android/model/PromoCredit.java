/*
 * Plain record of a promotional credit: promo id, credit count, description, the time it was
 * applied as a string, and a related sticker set id.
 */
package com.ixvaza.android.model;

public class PromoCredit {

    /** Beginning of getters */

    public String getAppliedOn() {
        return mAppliedOn;
    }

    /**
     * A plain int count; this class applies no unit conversion.
     */
    public int getCredits() {
        return mCredits;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getStickerSetId() {
        return mStickerSetId;
    }

    public void setAppliedOn(String appliedOn) {
        mAppliedOn = appliedOn;
    }

    public void setCredits(int credits) {
        mCredits = credits;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * The promo id has no getter and is seen only through toString.
     */
    public void setPromoId(String promoId) {
        mPromoId = promoId;
    }

    public void setStickerSetId(String stickerSetId) {
        mStickerSetId = stickerSetId;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmAppliedOn:    ").append(mAppliedOn)
                .append("\nmCredits:      ").append(mCredits)
                .append("\nmDescription:  ").append(mDescription)
                .append("\nmPromoId:      ").append(mPromoId)
                .append("\nmStickerSetId: ").append(mStickerSetId)
                .toString();
    }

    private String mPromoId;
    private int mCredits;
    private String mDescription;
    /**
     * Kept as the string it was set with; no date parsing happens here.
     */
    private String mAppliedOn;
    private String mStickerSetId;
}
