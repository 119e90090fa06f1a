/*
 * Builds CheckInResult values from a monthly count and one incentive whose goal is the target,
 * sets reminders for two logins and reads back the stored trigger times. Below the goal the
 * reminder falls at 11:00 within the next day; at the goal it moves to the 1st of next month.
 * Clearing one login's reminder leaves the other's in place.
 */
package com.ixvaza.android.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvaza.android.model.CheckInResult;
import com.ixvaza.android.model.DalIncentive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The reminder's time: 11:00, the next such time, or the 1st of next month once the monthly goal is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckInManagerTest {

    /**
     * The only incentive carries the goal, so whatever goal comparison is made reads it from this
     * one-element list.
     */
    private static CheckInResult result(int monthlyCheckIns, int lastGoal) {
        DalIncentive incentive = new DalIncentive();
        incentive.setGoal(lastGoal);
        List<DalIncentive> incentives = new ArrayList<>();
        incentives.add(incentive);
        CheckInResult result = new CheckInResult();
        result.setMonthlyCheckIns(monthlyCheckIns);
        result.setCheckInIncentives(incentives);
        return result;
    }

    @Test
    public void reminderIsTheNextElevenOClockOrTheFirstOfNextMonth() {
        Application context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();

        // 3 of 20 check-ins leaves the goal unreached, so the next 11:00 is expected.
        CheckInManager.setReminder(context, "u1", result(3, 20));
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(CheckInManager.getReminderTriggerTime(context, "u1"));
        assertEquals(11, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        // The lower bound allows a second of slack. The upper bound is one day, since the next
        // 11:00 is at most 24 hours away.
        assertTrue(trigger.getTimeInMillis() > now - 1000);
        assertTrue(trigger.getTimeInMillis() <= now + 24L * 3600 * 1000);

        // 20 of 20 check-ins reaches the goal, so the reminder should move to next month.
        CheckInManager.setReminder(context, "u2", result(20, 20));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.setTimeInMillis(CheckInManager.getReminderTriggerTime(context, "u2"));
        Calendar expected = Calendar.getInstance();
        // Adding one MONTH rolls December into January of the next year, so comparing only the
        // month still holds at year end.
        expected.add(Calendar.MONTH, 1);
        assertEquals(1, nextMonth.get(Calendar.DAY_OF_MONTH));
        assertEquals(expected.get(Calendar.MONTH), nextMonth.get(Calendar.MONTH));

        // Reminders are kept per login, so clearing u1 must leave u2 scheduled.
        CheckInManager.clearReminder(context, "u1");
        assertFalse(CheckInManager.hasReminderScheduled(context, "u1"));
        assertTrue(CheckInManager.hasReminderScheduled(context, "u2"));
    }
}
