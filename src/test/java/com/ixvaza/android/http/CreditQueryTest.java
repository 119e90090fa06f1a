/*
 * Tests the credit-related DalWebQuery calls against a local WebApiServer, with a fresh customer
 * registered before each test. Promo codes are applied and then checked against the promo and
 * credit histories. Check-in is probed once in info mode before a real check-in. A second
 * registration that names this customer as referrer feeds the referral stats. Each QueryResult's
 * data is cast to the type that query returns.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.AppliedCredit;
import com.ixvaza.android.model.CheckInResult;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.model.DalIncentive;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromoCredit;
import com.ixvaza.android.model.ReferralStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.webapi.WebApiServer;

/** Promo codes, credit history, check-in, incentives and referrals. */
@RunWith(RobolectricTestRunner.class)
public class CreditQueryTest {
    private WebApiServer server;
    private DalAccount account;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        account = (DalAccount) DalWebQuery.registerCustomer("fay@example.org", "Fay", "secret1", null, null, null, null, null).data;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void promoCodeAddsCreditAndItsStickerSet() {
        // Codes match regardless of case: bigbonus applies here, and BIGBONUS is then rejected as
        // already held.
        QueryResult promo = DalWebQuery.addPromo(account.getUserName(), account.getPassword(), "bigbonus");
        assertEquals(WebQueryResponse.SUCCESS, promo.response);
        Pair<DalCustomer, DalStickerSet> pair = (Pair<DalCustomer, DalStickerSet>) promo.data;
        // The balance is the sign-up credit plus the promo's 500; a sign-up credit of 100, for
        // example, would give 600.
        assertEquals(WebApiServer.SIGN_UP_CREDIT + 500, pair.first.getBalance());
        assertEquals("Dogs", pair.second.getName());
        assertTrue(pair.second.isOwned());

        assertEquals(WebQueryResponse.SE_ePromotionAlreadyHas,
                DalWebQuery.addPromo(account.getUserName(), account.getPassword(), "BIGBONUS").response);
        assertEquals(WebQueryResponse.SE_ePromotionExpired,
                DalWebQuery.addPromo(account.getUserName(), account.getPassword(), "OLDPROMO").response);
        assertEquals(WebQueryResponse.SE_ePromotionNotFound,
                DalWebQuery.addPromo(account.getUserName(), account.getPassword(), "NOPE").response);

        List<PromoCredit> promos = (List<PromoCredit>) DalWebQuery.getPromoHistory(account.getUserName(), account.getPassword(), null, null, 0).data;
        assertEquals("dogs", promos.get(0).getStickerSetId());
        List<AppliedCredit> credits = (List<AppliedCredit>) DalWebQuery.getCreditHistory(account.getUserName(), account.getPassword(), null, null, null, 0).data;
        // The promo's 500 is the first of two credit entries, and it links back to the dogs
        // sticker set through its type details.
        assertEquals(2, credits.size());
        assertEquals(500, credits.get(0).getAmount());
        assertEquals("dogs", ((PromoCredit) credits.get(0).getTypeDetails()).getStickerSetId());
    }

    @Test
    public void checkInOncePerDay() {
        // Passing true only reads check-in info: it neither succeeds nor starts a streak.
        CheckInResult info = (CheckInResult) DalWebQuery.checkIn(account.getUserName(), account.getPassword(), true).data;
        assertFalse(info.isSuccess());
        assertEquals(0, info.getCheckInStreak());

        QueryResult first = DalWebQuery.checkIn(account.getUserName(), account.getPassword(), null);
        CheckInResult result = (CheckInResult) first.data;
        assertTrue(result.isSuccess());
        assertEquals(1, result.getCheckInStreak());
        // getNextCheckIn is in seconds, so it is compared with the current milliseconds divided by
        // 1000.
        assertTrue(result.getNextCheckIn() > System.currentTimeMillis() / 1000);
        assertEquals(3, result.getCheckInIncentives().size());

        // A second check-in before that time fails and reports the same next time as the first.
        CheckInResult second = (CheckInResult) DalWebQuery.checkIn(account.getUserName(), account.getPassword(), null).data;
        assertFalse(second.isSuccess());
        assertEquals(result.getNextCheckIn(), second.getNextCheckIn());
    }

    @Test
    public void incentivesAndReferrals() {
        // Three incentives come back for these arguments. The first is then fetched on its own and
        // must report the same goal.
        List<DalIncentive> monthly = (List<DalIncentive>) DalWebQuery.getIncentiveList(account.getUserName(), account.getPassword(), false, "m", null).data;
        assertEquals(3, monthly.size());
        DalIncentive one = (DalIncentive) DalWebQuery.getIncentiveInfo(account.getUserName(), account.getPassword(), monthly.get(0).getId(), null).data;
        assertEquals(monthly.get(0).getGoal(), one.getGoal());

        // Gus registers with Fay's display name in the referral code position. This makes Fay the
        // referrer, and she earns REFERRAL_CREDIT.
        DalAccount friend = (DalAccount) DalWebQuery.registerCustomer("gus@example.org", "Gus", "secret1",
                account.getCustomerDisplayName(), null, null, null, null).data;
        ReferralStats stats = (ReferralStats) DalWebQuery.getReferralHistory(account.getUserName(), account.getPassword(), null, null, 0).data;
        assertEquals(1, stats.getReferred().size());
        assertEquals(friend.getCustomerFullName(), stats.getReferred().get(0).getName());
        assertEquals(WebApiServer.REFERRAL_CREDIT, stats.getCreditEarned());
    }
}
