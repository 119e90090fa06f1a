/*
 * Holds one referred user's name, two progress flags for a completed call and a sent message, and
 * the amount awarded for that referral, each through a plain getter and setter pair.
 */
package com.ixvaza.android.model;

public class ReferredUser {

    /** Beginning of getters/setters */

    public int getAmountAwarded() {
        return mAmountAwarded;
    }

    public String getName() {
        return mName;
    }

    /**
     * False until setCallComplete(true) is called; the message flag likewise starts false and the
     * award starts at zero.
     */
    public boolean isCallComplete() {
        return mCallComplete;
    }

    public boolean isMsgSent() {
        return mMsgSent;
    }

    public void setAmountAwarded(int awarded) {
        mAmountAwarded = awarded;
    }

    public void setCallComplete(boolean complete) {
        mCallComplete = complete;
    }

    public void setMsgSent(boolean sent) {
        mMsgSent = sent;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        // Each field goes on its own line, prefixed by its field name.
        return new StringBuilder()
                .append("\nmName:           ").append(mName)
                .append("\nmCallComplete:   ").append(mCallComplete)
                .append("\nmMsgSent:        ").append(mMsgSent)
                .append("\nmAmountAwarded: ").append(mAmountAwarded)
                .toString();
    }

    // name of the user
    private String mName;
    // if the user called
    private boolean mCallComplete;
    // if the user sent a message
    private boolean mMsgSent;
    // award amount for this referral
    private int mAmountAwarded;
}
