package com.ixvaza.android.model;

/**
 * Describes a credit and some details on its type
 * <p/>
 * Use {@link #getDescription()} to show information about the credit to the user
 * Use {@link #getAppliedOn()} to tell the time the credit was applied to the account
 * Use {@link #getAmount()} to show how much credit the event was worth
 */
public class AppliedCredit {
    /**
     * credit description
     */
    private String description;
    /**
     * sticker set id, the DalStickerSet id
     */
    private String stickerSetId;
    /**
     * credit type
     */
    private String type;
    /**
     * more details on the type
     */
    private Object typeDetails;
    /**
     * credit amount
     */
    private int amount;
    /**
     * date and time when this credit was applied
     */
    private String appliedOn;

    /**
     * The amount of the credit, as a plain int with no unit applied here.
     */
    public int getAmount() {
        return amount;
    }

    public String getAppliedOn() {
        return appliedOn;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An untyped Object, so callers must check its runtime type before casting.
     */
    public Object getTypeDetails() {
        return typeDetails;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setAppliedOn(String appliedOn) {
        this.appliedOn = appliedOn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The sticker set id and the type have no getters. They appear only in toString.
     */
    public void setStickerSetId(String stickerSetId) {
        this.stickerSetId = stickerSetId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeDetails(Object typeDetails) {
        this.typeDetails = typeDetails;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmAmount:       ").append(amount)
                .append("\nmAppliedOn:    ").append(appliedOn)
                .append("\nmDescription:  ").append(description)
                .append("\nmStickerSetId: ").append(stickerSetId)
                .append("\nmType:         ").append(type)
                .append("\nmTypeDetails:         ").append(typeDetails)
                .toString();
    }
}
