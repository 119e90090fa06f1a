package com.ixvaza.android.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.checkin.ui.CheckInActivity;
import com.ixvaza.android.stickers.StoreTestSupport;
import com.ixvaza.android.ui.custom.IxvazaCheckbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/**
 * A check-in (check_in) succeeds, a second one the same day is refused with the next time,
 * the daily reminder is scheduled and its notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private WebApiServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The app's workers stamp check-ins with the JVM clock; the framework's "today" follows
        // Robolectric's clock, so the two are set alike.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Starts the web API server and logs in a customer before each test.
        server = StoreTestSupport.startAndLogIn(context, "checkin@example.org", null);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    @Test
    public void checkInThenTooEarlyThenReminder() throws Exception {
        final CheckInActivity activity = StoreTestSupport.openFromMainMenu(R.id.action_check_in, CheckInActivity.class);
        final Button checkIn = activity.findViewById(R.id.checkInButton);
        // The screen is ready once the check-in status has loaded: the button is enabled and the
        // progress bar is gone.
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return checkIn.isEnabled() && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE; }
        });

        checkIn.performClick();
        final String success = context.getString(R.string.check_in_success);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return success.equals(ShadowToast.getTextOfLatestToast()); }
        });
        // CheckInManager is keyed by this account value, and every check below uses the same key.
        String login = DalSessionManager.getInstance(context).getAccount().getCustomerPassword();
        assertTrue(CheckInManager.hasCheckedInToday(context, login));

        // A second check-in the same day: the server's refusal tells the next time.
        checkIn.setEnabled(true);
        // The button is enabled again so the second click is not ignored and reaches the server.
        checkIn.performClick();
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The refusal appears as a dialog fragment with this tag, not as a toast.
                return activity.getSupportFragmentManager().findFragmentByTag("basic_msg_dialog_fragment") != null;
            }
        });

        // The daily reminder: scheduled as an alarm, and its notification shows when it fires on a
        // day without a check-in.
        ((IxvazaCheckbox) activity.findViewById(R.id.checkInReminder)).setChecked(true);
        // Checking the box schedules the alarm at once, with no wait.
        assertTrue(CheckInManager.hasReminderScheduled(context, login));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // A last check-in at time 0 means none today, so the receiver has reason to notify.
        CheckInManager.saveLastCheckIn(context, login, 0);
        new CheckInReminderBroadcastReceiver().onReceive(context, new Intent());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification; a repeat or a missing one fails.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
