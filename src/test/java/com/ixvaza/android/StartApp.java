/*
 * Runs the app's launch under Robolectric as a program that checks nothing. It starts the local
 * web API and chat servers, builds SplashActivity, and follows up to three activities that are
 * started next. For each screen it prints the class, the title and every visible non-empty text.
 * Each hop polls the current screen for up to 15 seconds for a started intent with a component,
 * then builds that activity from the same intent.
 */
package com.ixvaza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvaza.android.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.webapi.WebApiServer;
import standin.xmpp.ChatServers;

/**
 * Starts the app as its launcher does: SplashActivity under Robolectric (the app's host here) with
 * the web API and chat stand-ins running on this machine, follows the screens it opens, and prints
 * each screen reached with the text it shows. Not part of the test run: README's start command runs
 * it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebApiServer.start(0);
        ChatServers.start();

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        // At most three screens after the splash. The loop stops early when a screen starts
        // nothing within the wait.
        for (int hop = 0; hop < 3; hop++) {
            Intent next = waitForNextScreen(screen, 15000);
            if (next == null) {
                break;
            }
            // The class comes from the intent's component, and the intent itself is passed, so the
            // new screen sees the same extras.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            screen = controller.setup().get();
            // Runs work the screen posted during setup, so texts set later still appear in the
            // printout.
            ShadowLooper.idleMainLooper();
            print(screen);
        }
    }

    private static Intent waitForNextScreen(Activity from, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so a startActivity posted by the screen has happened.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(from).getNextStartedActivity();
            // Intents without a component are taken from the queue and skipped, and polling goes
            // on.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void print(Activity screen) {
        System.out.println("Screen reached: " + screen.getClass().getName()
                + (screen.getTitle() != null ? " (title: " + screen.getTitle() + ")" : ""));
        printTexts(screen.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not printed
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button and EditText count as TextViews. Empty texts are skipped.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children get the same indent as their parent, so the printout is flat.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
