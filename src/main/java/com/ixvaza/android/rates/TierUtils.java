/*
 * Sorts an integer call rate into one of five price tiers using four inclusive upper bounds held
 * in static fields. On the first getTier the bounds are loaded from shared preferences, with
 * defaults 50, 100, 200 and 400. setTiers replaces them and saves them. Every method is
 * synchronized on the class, so classification never sees a half-loaded or half-replaced set of
 * bounds. Example with the defaults: rate 150 gives T2, 400 gives T3 and 401 gives TX.
 */
package com.ixvaza.android.rates;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvaza.android.DalApplication;

import java.util.Collections;
import java.util.List;

public class TierUtils
{
    private static final String PREFS     = "dal_tier_prefs";
    private static final String PREF_KEY0 = "tier0";
    private static final String PREF_KEY1 = "tier1";
    private static final String PREF_KEY2 = "tier2";
    private static final String PREF_KEY3 = "tier3";

    private static int tier0MaxRate;                                     // lowest-priced tier,  max rate included
    private static int tier1MaxRate;                                     // low-priced tier,     max rate included
    private static int tier2MaxRate;                                     // mid-priced tier,     max rate included
    private static int tier3MaxRate;                                     // high-priced tier,    max rate included

    /**
     * Set by either loadTiers or setTiers; once true, preferences are not read again. If setTiers
     * runs before the first getTier, the stored values are never loaded.
     */
    private static boolean tiersLoaded;

    public enum Tier {
        T0,                                                              // fits into [..., tier0MaxRate]
        T1,                                                              // fits into (tier0MaxRate, tier1MaxRate]
        T2,                                                              // fits into (tier1MaxRate, tier2MaxRate]
        T3,                                                              // fits into (tier2MaxRate, tier3MaxRate]
        TX                                                               // fits into (tier3MaxRate, ...)
    }


    /**
     * Bounds are inclusive and checked from the lowest up, so a zero or negative rate falls into
     * T0. The initial T0 is always overwritten by one of the branches.
     */
    public static synchronized Tier getTier(Context context, int rate)
    {
        if (!tiersLoaded) {
            loadTiers(context);
        }

        Tier tier = Tier.T0;

        // The checks rely on the bounds being ascending. setTiers sorts them to keep this true.
        if      (rate <= tier0MaxRate) tier = Tier.T0;
        else if (rate <= tier1MaxRate) tier = Tier.T1;
        else if (rate <= tier2MaxRate) tier = Tier.T2;
        else if (rate <= tier3MaxRate) tier = Tier.T3;
        else                           tier = Tier.TX;

        return tier;
    }


    private static synchronized void loadTiers(Context context)
    {
        long ms = System.currentTimeMillis();

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each key falls back to its own default independently, so a partly written preference
        // file mixes stored and default bounds.
        tier0MaxRate = prefs.getInt(PREF_KEY0, 50);
        tier1MaxRate = prefs.getInt(PREF_KEY1, 100);
        tier2MaxRate = prefs.getInt(PREF_KEY2, 200);
        tier3MaxRate = prefs.getInt(PREF_KEY3, 400);

        tiersLoaded = true;

        boolean debug = DalApplication.DEBUG;
        if (debug) {
            String message = Thread.currentThread() + " TierUtils init() => sT0MaxRate: " + tier0MaxRate + " sT1MaxRate: " + tier1MaxRate + " sT2MaxRate: " + tier2MaxRate + " sT3MaxRate: " + tier3MaxRate;
        }
        if (debug) {
            String message = Thread.currentThread() + " TierUtils init() time: " + (System.currentTimeMillis() - ms) + "ms";
        }
    }


    /**
     * A null list or one with fewer than four entries is ignored and the current bounds stay. The
     * caller's list is sorted in place, and only the four smallest values are used. Example: [300,
     * 20, 90, 150, 999] gives bounds 20, 90, 150 and 300, and 999 is dropped.
     */
    public static synchronized void setTiers(Context context, List<Integer> tiers)
    {
        long ms = System.currentTimeMillis();

        if ((tiers == null) || (tiers.size() < 4)) {
            if (DalApplication.DEBUG) {
                String message = Thread.currentThread() + " TierUtils setTiers() => invalid tiers: " + tiers;
            }
            return;
        }

        Collections.sort(tiers);
        tier0MaxRate = tiers.get(0);
        tier1MaxRate = tiers.get(1);
        tier2MaxRate = tiers.get(2);
        tier3MaxRate = tiers.get(3);

        tiersLoaded = true;

        // save the tiers into preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY0, tier0MaxRate);
        editor.putInt(PREF_KEY1, tier1MaxRate);
        editor.putInt(PREF_KEY2, tier2MaxRate);
        editor.putInt(PREF_KEY3, tier3MaxRate);
        // apply writes in the background; the in-memory bounds above are already in effect, so
        // getTier uses them straight away.
        editor.apply();

        boolean debug = DalApplication.DEBUG;
        if (debug) {
            String message = Thread.currentThread() + " TierUtils setTiers() => sT0MaxRate: " + tier0MaxRate + " sT1MaxRate: " + tier1MaxRate + " sT2MaxRate: " + tier2MaxRate + " sT3MaxRate: " + tier3MaxRate;
        }
        if (debug) {
            String message = Thread.currentThread() + " TierUtils setTiers() time: " + (System.currentTimeMillis() - ms) + "ms";
        }
    }
}
