/*
 * Robolectric tests of DalMainActivity. One test swaps in an AsyncTask executor that holds
 * background work, so the Chats page's query can only finish after the screen has been paused and
 * stopped. It then restarts the screen, and passing means nothing threw. The other test binds a
 * DalService built in the test and opens the screen with a page index extra. It then puts a
 * pending number into DalSessionManager and checks that a pause and resume moves the pager to the
 * keypad and uses up the number. Each test keeps its controller in the field so tearDown can end
 * the activity.
 */
package com.ixvaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.ui.AccountActivity;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.util.OnCallListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen opens on the page its intent names (a missed call opens the call log), and a
 * number a call screen left in the session goes to the keypad page. Leaving it before the Chats page
 * has loaded is safe.
 */
@RunWith(RobolectricTestRunner.class)
public class DalMainActivityTest {

    /**
     * Set by each test. It stays null if a test fails before building the activity, which is why
     * tearDown checks it.
     */
    private ActivityController<DalMainActivity> controller;

    @After
    public void tearDown() {
        // Finishes the lifecycle so the activity ends destroyed before the next test runs.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void leavingForTheAccountScreenBeforeTheChatsPageHasLoadedDoesNotCrash() {
        // The conversations query is held until the main screen is left.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask body is added to held instead of running, so the conversations query
        // cannot complete while the screen is in front.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            AppFlow.bindDalService();
            controller = Robolectric.buildActivity(DalMainActivity.class).setup();
            // Choosing the account menu item is what leaves the main screen. The next started
            // intent must name AccountActivity.
            shadowOf(controller.get()).clickMenuItem(R.id.action_account);
            assertEquals(AccountActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            // Pause, save state and stop, in the order a move to another activity goes through
            // them.
            controller.pause().saveInstanceState(new Bundle()).stop();
        } finally {
            // Done in finally so that a failed assertion does not leave later tests with
            // AsyncTasks that never run.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held work runs only now, while the activity is stopped. Idling the main looper then
        // delivers whatever those tasks posted back.
        for (Runnable task : held) task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back to the screen after results arrived while it was stopped must not throw.
        controller.restart().resume();
    }

    @Test
    public void opensOnThePageTheIntentNamesAndHandsAPendingNumberToTheKeypad() {
        // The call screens bind to the SIP service, which runs here as it does on a device.
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(app, DalService.class);
        DalService service = Robolectric.buildService(DalService.class, serviceIntent).create().get();
        // Any bindService call for DalService gets this instance's binder, so the call screens
        // connect to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalService.class),
                service.onBind(serviceIntent));

        Intent intent = new Intent(app, DalMainActivity.class);
        // PAGE_CALL_LOG is chosen so the assertion below shows the intent's page was used rather
        // than a default.
        intent.putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CALL_LOG);
        controller = Robolectric.buildActivity(DalMainActivity.class, intent).setup();
        ViewPager pager = controller.get().findViewById(R.id.mainViewPager);
        assertEquals(DalMainActivity.PAGE_CALL_LOG, pager.getCurrentItem());

        DalSessionManager session = DalSessionManager.getInstance(controller.get());
        // Set after the first resume, so only the pause and resume below can pick it up.
        session.pendingCallNumber = "+15551234567";
        session.pendingCallType = OnCallListener.PstnCallType.INTERNET_CALLBACK;
        controller.pause().resume();

        assertEquals(DalMainActivity.PAGE_KEYPAD, pager.getCurrentItem());
        // The number is cleared once it is handed over, so a later resume does not move to the
        // keypad again.
        assertNull(session.pendingCallNumber);
        EditText phoneText = controller.get().findViewById(R.id.phoneText);
        // The keypad field may show formatting, so only digits and '+' are compared. For example,
        // "+1 555-123-4567" reduces to "+15551234567".
        assertEquals("+15551234567", phoneText.getText().toString().replaceAll("[^0-9+]", ""));
    }
}
