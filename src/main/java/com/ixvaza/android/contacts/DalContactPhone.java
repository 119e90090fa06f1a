/*
 * Holds one phone entry of a DalContact: description, number, abbreviation and whether it is the
 * caller-ID number. All four are set in the constructor, and there are no setters.
 * DalContact.getCallerIdNumber uses the flag to pick its number. DalContacts writes the flag as a
 * caller_id attribute and only matches caller IDs against flagged phones.
 */
package com.ixvaza.android.contacts;

import java.io.Serializable;

public class DalContactPhone implements Serializable {

    private static final long serialVersionUID = -4530971765983162974L;

    private String mDescription;
    private String mNumber;
    private String mAbbr;
    private boolean mIsCallerId;

    public DalContactPhone(final String description,
                           final String number,
                           final String abbr,
                           final boolean isCallerId) {
        this.mDescription = description;
        this.mNumber = number;
        this.mAbbr = abbr;
        this.mIsCallerId = isCallerId;
    }

    public String getAbbr() {
        return mAbbr;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getNumber() {
        return mNumber;
    }

    public boolean isCallerId() {
        return mIsCallerId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Each line is indented so the entries nest under mPhoneNumbers in DalContact.toString.
        sb.append("\n   mDescription: ").append(mDescription);
        sb.append("\n   mNumber:      ").append(mNumber);
        sb.append("\n   mAbbr:        ").append(mAbbr);
        sb.append("\n   mIsCallerId:  ").append(mIsCallerId);
        return sb.toString();
    }

}
