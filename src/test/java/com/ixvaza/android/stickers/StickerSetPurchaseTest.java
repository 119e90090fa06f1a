/*
 * Buys sticker sets from their details screen for a logged-in customer against WebApiServer. buy()
 * opens StickerSetDetailsActivity with a set that carries only an id, waits until the name arrives
 * from the server, then presses download and confirms. It then finds the StickerSetService intent
 * among the started services and runs that service by hand. The tests read the outcome from the
 * latest toast and from StickerStore; the second one lowers the balance first.
 */
package com.ixvaza.android.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.stickers.ui.StickerSetDetailsActivity;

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
 * A set's details come from sticker_info; buying it with credit (sticker_purchase) and
 * downloading it (sticker_get) make it owned and downloaded, so the chat's sticker tabs show it;
 * without enough credit the server's refusal is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerSetPurchaseTest {

    /**
     * Used both to sign up and to set the same customer's balance on the server.
     */
    private static final String EMAIL = "buyer@example.org";
    private WebApiServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Null means no referral code at sign-up.
        server = StoreTestSupport.startAndLogIn(context, EMAIL, null);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    /** Opens the set's details, waits for them and confirms the purchase dialog. */
    private StickerSetDetailsActivity buy(String setId, final String name) throws Exception {
        // Only the id is set; everything else on the screen is loaded from the server.
        DalStickerSet set = new DalStickerSet();
        set.setId(setId);
        Intent intent = new Intent(context, StickerSetDetailsActivity.class).putExtra("sticker_set", set);
        final StickerSetDetailsActivity activity = Robolectric.buildActivity(StickerSetDetailsActivity.class, intent).setup().get();
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The name appears only after the details load, so it marks that the screen is
                // ready.
                return name.equals(((TextView) activity.findViewById(R.id.setNameTextView)).getText().toString());
            }
        });
        // A priced set without an incentive shows no "Unlock this set by completing" line.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.setInfoTextView).getVisibility());

        ((Button) activity.findViewById(R.id.downloadButton)).performClick();
        // Runs the main looper so the confirmation dialog is committed before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmation_dialog_fragment");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed purchase start its service.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The purchase and download run in StickerSetService.
        Intent service = shadowOf(context).getNextStartedService();
        // Skips any other service started earlier until the StickerSetService intent is found.
        while (service != null && !StickerSetService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(context).getNextStartedService();
        }
        assertEquals(setId, service.getStringExtra("sticker_set"));
        assertTrue(service.getBooleanExtra("purchase_first", false));
        // Robolectric does not run started services by itself, so the service is built and given
        // the command here.
        Robolectric.buildService(StickerSetService.class, service).create().startCommand(0, 1);
        return activity;
    }

    @Test
    public void setIsBoughtWithCreditDownloadedAndShownInChat() throws Exception {
        buy("dogs", "Dogs");
        // The key StickerStore keeps this account's owned sets under.
        final String userId = DalSessionManager.getInstance(context).getAccount().getCustomerPassword();
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The service tells the user once the set is stored.
                return StickerStore.getDownloadedSetIds(context).contains("dogs")
                        && context.getString(R.string.sticker_set_retrieval_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Owned and shown in the chat's sticker tabs.
        assertTrue(StickerStore.findOwnedSet("dogs", StickerStore.getOwnedSets(context, userId)).owned);
    }

    @Test
    public void purchaseWithoutCreditShowsTheServersRefusal() throws Exception {
        // The test relies on a balance of 100 being too little for fruit, so the server refuses
        // the purchase.
        server.setBalance(EMAIL, 100);
        buy("fruit", "Fruit");
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return context.getString(R.string.sticker_set_purchase_error_insufficient_credit).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused purchase leaves nothing downloaded.
        assertFalse(StickerStore.getDownloadedSetIds(context).contains("fruit"));
    }
}
