package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.sip.SipTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives the app the way a user does under Robolectric: activities are opened with the intents the
 * app itself started, the main looper runs while worker threads talk to the web API stand-in.
 */
public final class AppFlow {

    private AppFlow() {
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // 20 s deadline with 20 ms sleeps between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs what worker threads posted back to the main thread before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        // The message names what was awaited, so a timeout shows which step hung.
        fail("timed out waiting for " + what);
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStarted() throws Exception {
        final AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so it is kept here; each call
        // yields the next start, in order.
        idleUntil("an activity start", () -> {
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }

    /** Opens the next activity the app started, which must be of the given class. */
    public static <T extends Activity> T follow(Class<T> expected) throws Exception {
        Intent intent = nextStarted();
        // Unlike followTo, nothing is skipped: the very next start must be of this class.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Opened with the app's own intent, so its extras reach the screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Skips other starts until one of the given class, and opens it. */
    public static <T extends Activity> T followTo(Class<T> expected) throws Exception {
        Intent intent = nextStarted();
        // Skipped starts are gone; if no start of this class ever comes, nextStarted times out and
        // fails.
        while (!expected.getName().equals(intent.getComponent().getClassName())) {
            intent = nextStarted();
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /**
     * Static, so it outlives a test; each test gets a new Application, which is how a leftover
     * service is recognized.
     */
    private static ServiceController<DalService> dalService;

    /**
     * Screens built on BaseCallActivity bind DalService as they start. As on a device, the app has
     * one DalService: a second call in the same test binds the same one.
     */
    public static ServiceController<DalService> bindDalService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Rebuilt when there is none or it belongs to an earlier test's application.
        if (dalService == null || dalService.get().getApplication() != app) {
            // One an earlier test left (its app is gone) stops observing the shared SIP stack.
            SipTestSupport.forgetObservers(app);
            dalService = Robolectric.buildService(DalService.class).create();
        }
        // The binder is registered with the shadow application, so a screen's bindService receives
        // this same service.
        android.os.IBinder binder = dalService.get().onBind(new Intent(app, DalService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, DalService.class), binder);
        return dalService;
    }

    /**
     * Destroys this test's DalService, as the system does once no screen binds it: SIP and chat are
     * shut down and it stops observing the SIP stack that outlives the test.
     */
    public static void unbindDalService() {
        // Only this test's service is destroyed; one an earlier test left is just dropped.
        if (dalService != null && dalService.get().getApplication() == RuntimeEnvironment.getApplication()) {
            dalService.destroy();
        }
        // Always cleared, so the next bind builds a new service.
        dalService = null;
    }

    /**
     * The Play services meta-data the play-services-basement AAR's manifest adds to the app when
     * Android's manifest merger runs; this build does not merge AAR manifests, so it is put in here
     * when the app's manifest lacks it (the login options check Play services with it).
     */
    public static void playServicesMetaData() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The manifest may declare no meta-data at all, which leaves this null.
        if (info.metaData == null) {
            info.metaData = new android.os.Bundle();
        }
        // A value the manifest already gives is kept.
        if (!info.metaData.containsKey("com.google.android.gms.version")) {
            info.metaData.putInt("com.google.android.gms.version",
                    app.getResources().getInteger(com.ixvaza.android.R.integer.google_play_services_version));
        }
    }

    /** Starts the app from its launcher screen and opens the screen the splash routes to. */
    public static <T extends Activity> T start(Class<T> expected) throws Exception {
        // Meta-data and service come first: the splash routes as it starts.
        playServicesMetaData();
        bindDalService();
        open(SplashActivity.class);
        return follow(expected);
    }

    /** Waits until a showing dialog (AlertDialog or a dialog fragment's) shows the text. */
    public static void awaitDialogShowing(final String expected) throws Exception {
        idleUntil("a dialog showing \"" + expected + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs already dismissed; only showing ones count.
                if (dialog.isShowing()) {
                    StringBuilder text = new StringBuilder();
                    // Covers every TextView in the window, buttons included.
                    collectText(dialog.getWindow().getDecorView(), text);
                    if (text.toString().contains(expected)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The dialog fragment shown under the tag, waiting for it. */
    public static DialogFragment dialogFragment(final FragmentActivity activity, final String tag) throws Exception {
        idleUntil("dialog fragment " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The fragment under the tag must be a DialogFragment, or the cast fails.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // A newline after each text, so a search text without newlines never matches across
            // two views.
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** All text of a list's rows. */
    public static String listText(ListView listView) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds every row fresh, including rows not on screen.
            collectText(adapter.getView(i, null, listView), text);
        }
        return text.toString();
    }

    /** Taps the first row of the list that shows the text. */
    public static void clickRow(ListView listView, String rowText) {
        ListAdapter adapter = listView.getAdapter();
        // The first row whose text contains rowText wins, so a text that is part of an earlier
        // row's text hits that row.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            StringBuilder text = new StringBuilder();
            collectText(row, text);
            if (text.toString().contains(rowText)) {
                // Runs the list's item click listener as a tap does.
                listView.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // Lists all rows so a failure shows what the list did show.
        fail("no row shows " + rowText + " in:\n" + text(listView));
    }

    private static String text(ListView listView) {
        return listText(listView);
    }

    public static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Logs the customer in the way the login screen does, so the session holds the account. */
    public static DalAccount logIn(String email, String password) throws Exception {
        final AtomicReference<DalWebQuery.QueryResult> result = new AtomicReference<>();
        DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).asyncLogin(email, password, null,
                DalAccount.Type.DAL_AUTH, result::set);
        // The callback fills result while the main looper runs.
        idleUntil("login", () -> result.get() != null);
        assertEquals(DalWebQuery.WebQueryResponse.SUCCESS, result.get().response);
        DalAccount account = DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        assertNotNull(account);
        return account;
    }

    /** Registers a customer with the web API stand-in directly. */
    public static void register(String email, String name, String password) {
        assertEquals(DalWebQuery.WebQueryResponse.SUCCESS,
                DalWebQuery.registerCustomer(email, name, password, null, "UTC", "android", "device-1", null).response);
    }

    /**
     * A customer with a confirmed caller ID, logged in again by the app's start, which routes to the
     * main screen.
     */
    public static void startLoggedIn(standin.webapi.WebApiServer server, String email, String password) throws Exception {
        register(email, "Ann", password);
        // Set before the login, so the account the session loads already has the caller ID.
        server.setCallerId(email, "15145550100");
        // The session holds the account before the splash opens, so the splash routes to the main
        // screen.
        logIn(email, password);
        playServicesMetaData();
        bindDalService();
        open(SplashActivity.class);
        // The main screen's start is consumed but not opened; tests then open screens directly.
        assertEquals(DalMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Opens a screen the way the main screen's menu does. */
    public static <T extends Activity> T openFromMain(Class<T> screen) {
        // Opened directly, with no intent from the main screen.
        return open(screen);
    }

    /** Taps the positive button of the dialog fragment shown under the tag. */
    public static void confirmDialog(FragmentActivity activity, String tag) throws Exception {
        DialogFragment fragment = dialogFragment(activity, tag);
        // The dialog exists only after the fragment has been added and shown, so both are waited
        // for.
        idleUntil("dialog of " + tag, () -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) fragment.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as the dismiss and its follow-up.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
