/*
 * Holds a customer's referral counts, the credit earned from referrals and the list of referred
 * users. The attempted, successful and limit counts are only set and appear in toString;
 * remaining, credit earned and the list have getters.
 */
package com.ixvaza.android.model;

import java.util.List;

public class ReferralStats {

    /** Beginning of getters */

    public int getCreditEarned() {
        return mCreditEarned;
    }

    public List<ReferredUser> getReferred() {
        // Returns the stored list itself, or null if setReferred was never called.
        return mReferred;
    }

    public int getRemaining() {
        // Returned as set; this class does not compute it from the limit and successful counts.
        return mRemaining;
    }

    public void setAttempted(int attempted) {
        mAttempted = attempted;
    }

    public void setCreditEarned(int creditEarned) {
        mCreditEarned = creditEarned;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setReferred(List<ReferredUser> list) {
        mReferred = list;
    }

    public void setRemaining(int remaining) {
        mRemaining = remaining;
    }

    public void setSuccessful(int successful) {
        mSuccessful = successful;
    }

    @Override
    public String toString() {
        // Prints the referred list through each ReferredUser's own toString.
        return new StringBuilder()
                .append("\nmAttempted:       ").append(mAttempted)
                .append("\nmSuccessful:      ").append(mSuccessful)
                .append("\nmRemaining:       ").append(mRemaining)
                .append("\nmLimit:           ").append(mLimit)
                .append("\nmCreditEarned:    ").append(mCreditEarned)
                .append("\nmDalReferredList: ").append(mReferred)
                .toString();
    }

    // total referrals attempted
    private int mAttempted;
    // successful referrals
    private int mSuccessful;
    // amount of successful referrals left before limit
    private int mRemaining;
    // max successful referrals
    private int mLimit;
    // referral credit earned
    private int mCreditEarned;
    // list of referred users and their details
    private List<ReferredUser> mReferred;
}
