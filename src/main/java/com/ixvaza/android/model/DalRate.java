/*
 * Serializable per-country rate holding a country code, description, blocked flag and a charge in
 * hundredths, plus static formatters that CallRateSet.CallRate also calls.
 */
package com.ixvaza.android.model;

import android.content.Context;

import com.ixvaza.android.R;

import java.io.Serializable;
import java.text.DecimalFormat;

public class DalRate implements Serializable {

    /**
     * Fixed serialization version; changing it stops data written under the old value from being
     * read.
     */
    private static final long serialVersionUID = -8855780554080725073L;

    /**
     * Amounts are divided by 100 before formatting with two decimals, so 5 becomes 0.05 and 1234
     * becomes 12.34.
     */
    public static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.00");

    public static String formatPrice(Context context, int amount) {
        return PRICE_FORMAT.format(amount / 100.0d) + " Ð"
                + context.getString(R.string.rate_unit_suffix_text);
    }

    public static String formatCoinCount(Context context, int amount) {
        // Picks the singular coin string only when amount is exactly 100, that is 1.00; 0, 50 or
        // 200 get the plural.
        return PRICE_FORMAT.format(amount / 100.0d) + " "
                + context.getString(amount == 100 ? R.string.dii_coin : R.string.dii_coins)
                + context.getString(R.string.rate_unit_suffix_text);
    }

    public String getFormattedRate(Context context){
        return formatPrice(context, mCharge);
    }

    public String getCountryCode() {
        return mCc;
    }

    public int getRate() {
        return mCharge;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public void setCharge(int charge) {
        mCharge = charge;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\n          mCc: ").append(mCc)
                .append("\n mDescription: ").append(mDescription)
                .append("\n     mBlocked: ").append(mBlocked)
                .append("\n      mCharge: ").append(mCharge)
                .toString();
    }

    /**
     * Code and description start empty rather than null, so their getters return an empty string
     * until set otherwise.
     */
    private String mCc = "";
    private String mDescription = "";
    private boolean mBlocked = false;
    private int mCharge;
}
