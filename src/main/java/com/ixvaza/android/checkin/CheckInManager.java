/*
 * Schedules, cancels and records daily check-in reminders, with per-login values kept in one
 * SharedPreferences file. setReminder works out the next trigger time from a CheckInResult, sets a
 * daily repeating alarm aimed at CheckInReminderBroadcastReceiver, and saves that time under the
 * login. saveLastCheckIn stores when a check-in happened, and hasCheckedInToday compares it
 * against today. clearReminder reverses setReminder by cancelling the alarm and deleting the saved
 * trigger. There is a single alarm for the whole app; only the saved values are kept per login.
 */
package com.ixvaza.android.checkin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.model.CheckInResult;
import com.ixvaza.android.model.DalIncentive;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CheckInManager {
    /**
     * Each key is a prefix plus the login, so every login has its own entries; a missing entry is
     * read back as -1.
     */
    private static final String PREFS = "dal_check_in_prefs";
    private static final String PREF_KEY_LAST_CHECK_IN_TIME_PREFIX = "last_check_in_";
    private static final String PREF_KEY_CHECK_IN_REMINDER_TIME_PREFIX = "check_in_reminder_trigger_";

    /**
     * Both set and cancel build the same intent with this request code, so they resolve to the
     * same PendingIntent.
     */
    private static final int ALARM_REQUEST_CODE = 0;
    private static final int REMINDER_TIME_HOUR_OF_DAY = 11; // 24-hour

    public static void cancelReminderAlarm(Context context) {
        Intent intent = new Intent(context, CheckInReminderBroadcastReceiver.class);

        // An alarm is matched by an equal intent and request code, so this cancels whatever
        // setReminderAlarm scheduled, whichever login set it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Both steps are needed: cancelling only the alarm would leave hasReminderScheduled returning
     * true.
     */
    public static void clearReminder(Context context, String login) {
        cancelReminderAlarm(context);
        removeReminderTrigger(context, login);
    }

    /**
     * Returns the epoch millis of the next reminder: 11:00 on the 1st of next month once the
     * monthly goal is met, otherwise 11:00 today or tomorrow.
     */
    private static long calculateNextCheckIn(CheckInResult result) {
        boolean monthlyGoalReached = false;

        List<DalIncentive> incentives = result.getCheckInIncentives();

        if (incentives != null && incentives.size() > 0 && incentives.size() > 0) {
            final int monthlyCheckIns = result.getMonthlyCheckIns();

            // The monthly goal is the goal of the last incentive in the list; for example, with
            // goals 5, 10, 20 and 20 check-ins, the goal counts as reached.
            monthlyGoalReached = monthlyCheckIns >= (incentives.get(incentives.size() - 1).getGoal());
        }

        if (DalApplication.DEBUG) {
            String message = "Monthly goal reached: " + monthlyGoalReached;
        }

        Calendar calendar = Calendar.getInstance();

        if (DalApplication.DEBUG) {
            String message = "Current date and time: "
                    + new Date(calendar.getTimeInMillis());
        }

        // If the monthly goal has been reached, next check-in trigger should be set to same time for the 1st of the next month.
        if (monthlyGoalReached) {
            // Set to 1st day of next month
            calendar.add(Calendar.MONTH, 1);

            // Adding the month first and then setting day 1 avoids month-length overflow: Jan 31
            // plus one month clamps to Feb 28 or 29, and setting the day then gives Feb 1.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            // If past 11am, set alarm to next day
            if (calendar.get(Calendar.HOUR_OF_DAY) >= REMINDER_TIME_HOUR_OF_DAY) {
                // At 14:30 this moves to tomorrow 11:00, at 09:15 it stays at today 11:00, and at
                // 11:00 exactly the hour already counts as past.
                calendar.add(Calendar.DATE, 1);
            }
        }

        // Only hour, minute and second are reset here; milliseconds keep their current value.
        calendar.set(Calendar.HOUR_OF_DAY, REMINDER_TIME_HOUR_OF_DAY);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        if (DalApplication.DEBUG) {
            String message = "Calculated trigger date and time: "
                    + new Date(calendar.getTimeInMillis());
        }

        return calendar.getTimeInMillis();
    }

    public static long getReminderTriggerTime(Context context, String login) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Returns -1 when no reminder is saved for this login.
        long triggerTimeMillis = prefs.getLong(PREF_KEY_CHECK_IN_REMINDER_TIME_PREFIX + login, -1);

        if (DalApplication.DEBUG) {
            String message = "Check-in reminder trigger time " + triggerTimeMillis + " retrieved for key " + PREF_KEY_CHECK_IN_REMINDER_TIME_PREFIX + login;
        }

        return triggerTimeMillis;
    }

    public static boolean hasCheckedInToday(Context context, String login) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        long lastCheckInTimeMillis = prefs.getLong(PREF_KEY_LAST_CHECK_IN_TIME_PREFIX + login, -1);

        if (DalApplication.DEBUG) {
            String retrievedMessage = "Last check-in time " + lastCheckInTimeMillis + " retrieved with key " + PREF_KEY_LAST_CHECK_IN_TIME_PREFIX + login;

            String dateMessage = "Last check-in time " +  new Date(lastCheckInTimeMillis);
        }

        boolean hasCheckedInToday = false;

        // A value of -1 means no check-in was ever saved; DateUtils.isToday checks against the
        // device's current date and time zone.
        if (lastCheckInTimeMillis >= 0) {
            hasCheckedInToday = DateUtils.isToday(lastCheckInTimeMillis);
        }

        if (DalApplication.DEBUG) {
            String message = "Has checked in today: " + hasCheckedInToday;
        }

        return hasCheckedInToday;
    }

    public static boolean hasReminderScheduled(Context context, String login) {
        // Reflects only the saved preference, not whether AlarmManager still holds the alarm.
        return getReminderTriggerTime(context, login) >= 0;
    }

    private static void removeReminderTrigger(Context context, String login) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(PREF_KEY_CHECK_IN_REMINDER_TIME_PREFIX + login);

        // apply updates the in-memory prefs at once and writes to disk in the background, so a
        // read right after it already sees the removal.
        editor.apply();

        if (DalApplication.DEBUG) {
            String message = "Check-in reminder trigger time removed for key " + PREF_KEY_CHECK_IN_REMINDER_TIME_PREFIX + login;
        }
    }

    private static void saveReminderTrigger(Context context, String login, long triggerTimeMillis) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(PREF_KEY_CHECK_IN_REMINDER_TIME_PREFIX + login, triggerTimeMillis);

        editor.apply();

        if (DalApplication.DEBUG) {
            String message = "Check-in reminder trigger time set to " + new Date(triggerTimeMillis) +  " for key " + PREF_KEY_CHECK_IN_REMINDER_TIME_PREFIX + login;
        }
    }

    public static void saveLastCheckIn(Context context, String login, long timestamp) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(PREF_KEY_LAST_CHECK_IN_TIME_PREFIX + login, timestamp);

        editor.apply();

        if (DalApplication.DEBUG) {
            String message = "Last check-in time " + new Date(timestamp) + " saved with key " + PREF_KEY_LAST_CHECK_IN_TIME_PREFIX + login;
        }
    }

    /**
     * The saved trigger is the first firing time only; the alarm repeats every day after it.
     */
    public static void setReminder(Context context, String login, CheckInResult result) {
        long triggerTimeMillis = calculateNextCheckIn(result);

        setReminderAlarm(context, triggerTimeMillis);

        saveReminderTrigger(context, login, triggerTimeMillis);
    }

    public static void setReminderAlarm(Context context, long triggerTimeMillis) {
        Intent intent = new Intent(context, CheckInReminderBroadcastReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long repeatInterval = AlarmManager.INTERVAL_DAY;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Calling setRepeating again overwrites previous scheduling
        alarmManager.setRepeating(AlarmManager.RTC, triggerTimeMillis,
                repeatInterval, pendingIntent);

        if (DalApplication.DEBUG) {
            String message = "Check-in reminder alarm set for " + new Date(triggerTimeMillis)
                    + " repeating every " + repeatInterval + " ms.";
        }
    }
}
