/*
 * setUp logs in the referrer and registers a second customer with the referrer's display name as
 * the code, which gives the referrer one referral. The first test opens ReferralsActivity from the
 * main menu, waits for that one row, and checks the remaining count and the friend's name in the
 * row. The second test gives DalFcmService a messaging-event intent with referral extras. It
 * checks the notification text and that the notification's content intent ends at
 * ReferralsActivity.
 */
package com.ixvaza.android.referrals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.fcm.DalFcmService;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.referrals.ui.ReferralsActivity;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/**
 * From the main menu, the referrals (referral_history) of the account show, with the friend who
 * joined; a referral push shows the notification that opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralsTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreTestSupport.startAndLogIn(RuntimeEnvironment.getApplication(), "referrer@example.org", null);
        // The referrer's display name serves as the referral code, passed as the fourth argument
        // of registerCustomer below.
        String code = DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount().getCustomerDisplayName();
        assertEquals(WebQueryResponse.SUCCESS, DalWebQuery.registerCustomer("friend@example.org", "Friend", "secret1", code,
                "UTC", "android", "device-2", null).response);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    @Test
    public void referralsShowTheFriendWhoJoined() throws Exception {
        final ReferralsActivity activity = StoreTestSupport.openFromMainMenu(R.id.action_referrals, ReferralsActivity.class);
        final ListView list = activity.findViewById(R.id.referredListView);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter() != null && list.getAdapter().getCount() == 1; }
        });
        // After one referral, the remaining count shown is 9.
        assertEquals("9", ((TextView) activity.findViewById(R.id.remainingTextView)).getText().toString());
        // The list is measured and laid out at 480×800 before the adapter is asked for a row view.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Passing a null convertView makes the adapter inflate a new row for position 0.
        assertEquals("Friend", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void aReferralPushShowsANotificationThatOpensReferrals() {
        // The extras are all strings, and the action is the one Firebase messaging services
        // receive.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("poke", "referral")
                .putExtra("referrer_name", "Friend").putExtra("referrals", "1").putExtra("bonus", "50");
        // The intent is delivered through the service's start command, with flags 0 and start id
        // 1, instead of through a real push.
        Robolectric.buildService(DalFcmService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The text is built from the referrer_name, referrals and bonus extras.
        assertEquals("Friend joined with your code. Referrals: 1. Bonus: 50 credits.", shadowOf(shown).getContentText().toString());
        // The content intent may hold several intents; only the last is checked against
        // ReferralsActivity.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(ReferralsActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }
}
