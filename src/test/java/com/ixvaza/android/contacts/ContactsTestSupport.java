package com.ixvaza.android.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import com.ixvaza.android.ui.AppFlow;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Shared by the contacts tests: an empty phone book with READ_CONTACTS granted, the contact
 * singletons reset, the SIP service the call screens bind to, and a wait that runs the main
 * looper while background loads finish.
 */
public final class ContactsTestSupport {

    private ContactsTestSupport() {
    }

    /**
     * Reset the static rows before registering the provider. The manager singletons are dropped so
     * they reload against this empty phone book and the granted permission.
     */
    public static void setUp(Application app) {
        TestContactsProvider.reset();
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContactsManager.destroy();
        ContactManager.resetInstance();
        FavouritesManager.clearInstance();
    }

    /** Screens built on BaseCallActivity bind DalService as they start; the test ends it in its @After. */
    public static void provideSipService(Application app) {
        AppFlow.bindDalService();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Delivers main looper work, such as messages posted by background loads. The sleep
            // below gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        // Fails the test instead of letting it hang.
        throw new AssertionError("condition not met in time");
    }
}
