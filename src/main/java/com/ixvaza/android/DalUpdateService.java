/*
 * Handles one refresh per intent on the IntentService worker thread. Each run is gated by a stored
 * finish time and an optional wait. The service needs a stored account both before and after the
 * re-login, because a refused login ends the session through DalSessionManager. Only a run that
 * reaches the end records its finish time, which later cancel_if_recent checks read.
 */
package com.ixvaza.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixvaza.android.calllogs.CallHistoryService;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromotedStickers;
import com.ixvaza.android.stickers.StickerStore;

import java.util.List;

/**
 * Refreshes in the background what the account shows: the customer (by logging in again with the
 * stored account, then broadcasting ACTION_ACCOUNT_UPDATED), the call history (through
 * CallHistoryService) and the owned sticker sets. Extras: exclude_customer_login,
 * exclude_call_history, exclude_owned_sticker_list (skip that part), cancel_if_recent (skip the
 * run when one ended less than RECENT_MILLIS ago) and delay_time (milliseconds to wait first).
 */
public class DalUpdateService extends IntentService {

    public static final String ACTION_ACCOUNT_UPDATED = "com.ixvaza.android.ACTION_ACCOUNT_UPDATED";

    private static final String LAST_UPDATE_KEY = "last_account_update_key";
    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms.
     */
    private static final long RECENT_MILLIS = 5 * 60 * 1000;

    public DalUpdateService() {
        super(DalUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = (intent == null) ? null : intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        SharedPreferences prefs = getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong(LAST_UPDATE_KEY, 0);
        long now = System.currentTimeMillis();
        // With no stored time, lastUpdate is 0, so the gap is far above RECENT_MILLIS and the run
        // goes ahead. The now >= lastUpdate test keeps a stored time later than now from
        // cancelling runs.
        if (extras.getBoolean("cancel_if_recent") && now >= lastUpdate && now - lastUpdate < RECENT_MILLIS) {
            return;
        }

        long delay = extras.getLong("delay_time");
        if (delay > 0) {
            try {
                // Sleeps on the service's worker thread, which holds back later queued intents
                // until it wakes. An interrupt abandons the run without recording a finish time.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
        }

        DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        if (sessionManager.getAccount() == null) {
            return;
        }

        if (!extras.getBoolean("exclude_customer_login")) {
            DalWebQuery.QueryResult result = sessionManager.reloginStoredAccount();
            if (result != null && result.response == DalWebQuery.WebQueryResponse.SUCCESS) {
                Intent updated = new Intent(ACTION_ACCOUNT_UPDATED);
                updated.setPackage(getPackageName());
                sendBroadcast(updated);
            }
        }

        // Read again because reloginStoredAccount logs out when the server no longer knows or
        // accepts the account; in that case the rest is skipped and no time is recorded.
        DalAccount account = sessionManager.getAccount();
        if (account == null) {
            return;
        }

        if (!extras.getBoolean("exclude_call_history")) {
            // A start the system refuses is logged and dropped, so this run still goes on and
            // records its time.
            ServiceLauncher.startServiceSafely(this, new Intent(this, CallHistoryService.class));
        }

        if (!extras.getBoolean("exclude_owned_sticker_list")) {
            DalWebQuery.QueryResult result = DalWebQuery.getStickerList(account.getCustomerPassword(),
                    account.getPassword(), null, -1, -1, null, "owned");
            if (result.response == DalWebQuery.WebQueryResponse.SUCCESS && result.data instanceof PromotedStickers) {
                List<DalStickerSet> sets = ((PromotedStickers) result.data).getStickerSets();
                StickerStore.downloadIcons(this, account.getCustomerPassword(), account.getPassword(), sets);
                StickerStore.updateOwnedFromSets(this, account.getCustomerPassword(), sets, true);
            }
        }

        // Written whether or not the sticker or login calls succeeded, since their results do not
        // gate this step.
        prefs.edit().putLong(LAST_UPDATE_KEY, System.currentTimeMillis()).apply();
    }
}
