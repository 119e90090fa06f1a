/*
 * Holds the rate entries for one call plus the phone they relate to, and picks a rate by its type
 * label. Rates arrive one at a time through addRate; getPstnRate and getSoftphoneRate search them
 * by label, and getCallbackCallRate and getDialedCallRate delegate to those two. The phone-derived
 * getters all read from the PotsPhone given to setPotsPhone and return null until one is set.
 */
package com.ixvaza.android.model;

import android.content.Context;

import com.ixvaza.android.http.DalWebQuery;

import java.util.ArrayList;
import java.util.List;

public class CallRateSet {

    /** Beginning of getters */

    public CallRate getPstnRate() {
        // Matches "PSTN" without regard to case, so a "pstn" entry also resolves here.
        return findRateByType("PSTN");
    }

    public String getPotsPhoneId() {
        return mPotsPhone == null ? null : mPotsPhone.getCc();
    }

    public String getPotsPhoneNumber() {
        return mPotsPhone == null ? null : mPotsPhone.getDescription();
    }

    public CallRate getSoftphoneRate() {
        return findRateByType("softphone");
    }

    public String getCountryCode() {
        return mPotsPhone == null ? null : mPotsPhone.getE164Code();
    }

    public String getFormattedNumber() {
        return mPotsPhone == null ? null : mPotsPhone.getFormatted();
    }

    public String getNationalNumber() {
        return mPotsPhone == null ? null : mPotsPhone.getNsn();
    }


    /**
     * Callbacks are charged at the PSTN rate.
     */
    public CallRate getCallbackCallRate() {
        return getPstnRate();
    }

    /**
     * A call dialed from the app goes out from the softphone.
     */
    public CallRate getDialedCallRate() {
        return getSoftphoneRate();
    }

    /**
     * Same value as getFormattedNumber, so it is null when no phone is set.
     */
    public String getPhoneNumber() {
        return getFormattedNumber();
    }

    public void setPotsPhone(DalCallDetails.PotsPhone phone) {
        mPotsPhone = phone;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmRates:     ").append(mRates)
                .append("\nmPotsPhone: ").append(mPotsPhone)
                .toString();
    }

    private List<CallRate> mRates;
    private DalCallDetails.PotsPhone mPotsPhone;

    /**
     * Returns the first rate whose type equals the given label ignoring case, or null when no rate
     * was ever added or none match; a rate with a null type never matches, and the label passed in
     * must not be null.
     */
    private CallRate findRateByType(String type) {
        if (null == mRates) {
            return null;
        }
        for (CallRate callRate : mRates) {
            if (type.equalsIgnoreCase(callRate.type)) {
                return callRate;
            }
        }
        return null;
    }

    public void addRate(CallRate callRate) {
        // The list is created on the first add, so findRateByType treats "never added" as its null
        // case.
        if (mRates == null)
            mRates = new ArrayList<CallRate>();
        mRates.add(callRate);
    }

    public static class CallRate {
        private String type;
        private int charge;
        private int maxCallLength;
        private DalWebQuery.ServerError serverException;

        public CallRate(String type, int charge, int maxCallLength,
                        DalWebQuery.ServerError serverException) {
            this.type = type;
            this.charge = charge;
            this.maxCallLength = maxCallLength;
            this.serverException = serverException;
        }

        /**
         * The charge is read as hundredths: a charge of 250 is shown as 2.50 followed by DalRate's
         * fixed mark and suffix string.
         */
        public String formatCharge(Context context) {
            return DalRate.formatPrice(context, charge);
        }

        public String formatChargeAsCoins(Context context) {
            return DalRate.formatCoinCount(context, charge);
        }

        public int getCharge() {
            return charge;
        }


        /**
         * The charge per minute, in hundredths.
         */
        public int getRate() {
            return charge;
        }

        /**
         * Returns the maximum call length given to the constructor, not a charge.
         */
        public int getCredit() {
            return maxCallLength;
        }

        public DalWebQuery.ServerError getResourceDescription() {
            return serverException;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("\nmType:            ").append(type)
                    .append("\nmCharge:          ").append(charge)
                    .append("\nmMaxCallLength:   ").append(maxCallLength)
                    .append("\nmServerException: ").append(serverException)
                    .toString();
        }
    }
}
