package com.ixvaza.android.model;

import java.util.List;

/**
 * Result of one check-in, with streak and monthly totals. Before the setters run, the numbers are
 * 0 and success is false.
 */
public class CheckInResult {

    /** Beginning of getters */

    public List<DalIncentive> getCheckInIncentives() {
        // Returns the stored list itself, which may be null.
        return mCheckInIncentives;
    }

    public int getCheckInStreak() {
        return mCheckInStreak;
    }

    public int getMonthlyCheckIns() {
        return mMonthlyCheckIns;
    }

    public int getMonthlyEarned() {
        return mMonthlyEarned;
    }

    public long getNextCheckIn() {
        return mNextCheckIn;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setCheckInIncentives(List<DalIncentive> checkInIncentives) {
        mCheckInIncentives = checkInIncentives;
    }

    public void setCheckInStreak(int checkInStreak) {
        mCheckInStreak = checkInStreak;
    }

    public void setMonthlyCheckIns(int monthlyCheckIns) {
        mMonthlyCheckIns = monthlyCheckIns;
    }

    public void setMonthlyEarned(int monthlyEarned) {
        mMonthlyEarned = monthlyEarned;
    }

    public void setNextCheckIn(long nextCheckIn) {
        mNextCheckIn = nextCheckIn;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("\nmNextCheckIn:       ").append(mNextCheckIn)
                .append("\nmCheckInStreak:     ").append(mCheckInStreak)
                .append("\nmSuccess:           ").append(mSuccess)
                .append("\nmMonthlyEarned:     ").append(mMonthlyEarned)
                .append("\nmMonthlyCheckIns:   ").append(mMonthlyCheckIns)
                .append("\nmCheckInIncentives: ").append(mCheckInIncentives)
                .toString();
    }

    /**
     * The next allowed check-in time
     */
    private long mNextCheckIn;
    /**
     * Number of check-ins over consecutive days
     */
    private int mCheckInStreak;
    /**
     * Whether the check-in was successful
     */
    private boolean mSuccess;
    /**
     * Amount of credit gained from checking in so far for the month
     */
    private int mMonthlyEarned;
    /**
     * Count of days checked in during the month
     */
    private int mMonthlyCheckIns;
    /**
     * Info for all available check in type incentives
     */
    private List<DalIncentive> mCheckInIncentives;
}
