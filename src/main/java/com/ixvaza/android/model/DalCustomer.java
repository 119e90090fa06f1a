/*
 * Serializable record of one customer account: identity, contact details, phone numbers, balances,
 * referral code, check-in state and time zone. Values are filled through setters and read back
 * through getters; the customer class, check-in streak and next check-in time have no getter and
 * show up only through toString. Because it is Java-serialized, its field names and types form
 * part of the stored form.
 */
package com.ixvaza.android.model;

import java.io.Serializable;

public class DalCustomer implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes streams written under the old
     * value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 828978522073340501L;

    /** Beginning of setters */

    public void setName(String name) {
        mName = name;
    }

    /**
     * Stored as a long; this class fixes no unit for it, and it is readable only through toString.
     */
    public void setNextCheckIn(long nextCheckin) {
        mNextCheckIn = nextCheckin;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setNumberPending(String numberpending) {
        mNumberPending = numberpending;
    }

    public void setPurchased(String purchased) {
        mPurchased = purchased;
    }

    public void setReferralCode(String code) {
        mReferralCode = code;
    }

    public void setTimeZone(String timezone) {
        mTimeZone = timezone;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /** Beginning of getters */

    public int getBalance() {
        return mBalance;
    }

    public int getBalancePending() {
        return mBalancePending;
    }

    public String getContactID() {
        return mContactID;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * Returns the value stored by setNumberPending, which is kept apart from the one returned by
     * getNumber.
     */
    public String getCallerId() {
        return mNumberPending;
    }

    public String getPurchased() {
        return mPurchased;
    }

    public String getReferralCode() {
        return mReferralCode;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setBalance(int balance) {
        mBalance = balance;
    }

    @Override
    public String toString() {
        // Lists each field except mConfCode on its own line.
        return new StringBuilder()
                .append("\nmUuid:           ").append(mUuid)
                .append("\nmContactID:      ").append(mContactID)
                .append("\nmEmail:          ").append(mEmail)
                .append("\nmName:           ").append(mName)
                .append("\nmCountry:        ").append(mCountry)
                .append("\nmCustomerClass:  ").append(mCustomerClass)
                .append("\nmNumber:         ").append(mNumber)
                .append("\nmNumberPending:  ").append(mNumberPending)
                .append("\nmBalance:        ").append(mBalance)
                .append("\nmBalancePending: ").append(mBalancePending)
                .append("\nmPurchased:      ").append(mPurchased)
                .append("\nmReferralCode:   ").append(mReferralCode)
                .append("\nmNextCheckIn:    ").append(mNextCheckIn)
                .append("\nmCheckInStreak:  ").append(mCheckInStreak)
                .append("\nmTimeZone:       ").append(mTimeZone)
                .toString();
    }

    public void setBalancePending(int pending) {
        mBalancePending = pending;
    }

    public void setCheckInStreak(int checkins) {
        mCheckInStreak = checkins;
    }

    public void setContactID(String contactid) {
        mContactID = contactid;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setCustomerClass(String customerclass) {
        mCustomerClass = customerclass;
    }

    public void setEmail(String email) {
        // A null email is stored as an empty string, so after any setEmail call getEmail never
        // returns null; before the first call it still returns null.
        mEmail = email == null ? "" : email;
    }

    private String mUuid;
    private String mContactID;
    private String mEmail;
    private String mName;
    private String mCountry;
    private String mCustomerClass;
    private String mNumber;
    private String mNumberPending;
    private int mBalance;
    private int mBalancePending;
    private String mPurchased;
    private String mReferralCode;
    private long mNextCheckIn;
    private int mCheckInStreak;
    private String mTimeZone;
    /**
     * Confirmation code with its own getter and setter; it is serialized with the other fields but
     * left out of toString.
     */
    private String mConfCode;

    public String getConfCode() {
        return mConfCode;
    }

    public void setConfCode(String confCode) {
        mConfCode = confCode;
    }
}
