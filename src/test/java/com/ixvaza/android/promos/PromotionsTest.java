/*
 * Logs in through StoreTestSupport, opens PromotionsActivity from the main menu, and redeems codes
 * by filling the field and pressing the button. The valid code WELCOME must show the success toast
 * and leave one history row. An unknown code must open the basic message dialog with the not-found
 * message. Each outcome arrives asynchronously, so the test polls for it with waitFor.
 */
package com.ixvaza.android.promos;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixvaza.android.R;
import com.ixvaza.android.promos.ui.PromotionsActivity;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/**
 * From the main menu, a promo code is redeemed (promo_add), a wrong one is refused, the history
 * lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreTestSupport.startAndLogIn(RuntimeEnvironment.getApplication(), "promo@example.org", null);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    /**
     * Fills the code field and presses redeem, in that order, so the click sees the new text.
     */
    private static void redeem(PromotionsActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.promoCodeEditText)).setText(code);
        ((Button) activity.findViewById(R.id.redeemButton)).performClick();
    }

    @Test
    public void codeIsRedeemedWrongCodeRefusedAndHistoryListsIt() throws Exception {
        final PromotionsActivity activity = StoreTestSupport.openFromMainMenu(R.id.action_promotions, PromotionsActivity.class);

        redeem(activity, "WELCOME");
        // The expected toast text is read from resources, so a change of wording does not break
        // the test.
        final String success = RuntimeEnvironment.getApplication().getString(R.string.promo_add_success);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            // Only the most recent toast is compared, and it is checked again on every poll until
            // it matches.
            public Boolean call() { return success.equals(ShadowToast.getTextOfLatestToast()); }
        });
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The history fragment is found by its "promo_history" tag, and the test waits for
                // exactly one row after a single redeem.
                Fragment history = activity.getSupportFragmentManager().findFragmentByTag("promo_history");
                ListView list = history.getView().findViewById(R.id.historyListView);
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });

        redeem(activity, "NOSUCHCODE");
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("basic_msg_dialog_fragment") != null;
            }
        });
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("basic_msg_dialog_fragment");
        // The dialog's "msg" argument holds the string resource id, so it is compared as a boxed
        // int with R.string.promo_add_not_found.
        assertEquals(R.string.promo_add_not_found, error.getArguments().getSerializable("msg"));
    }
}
