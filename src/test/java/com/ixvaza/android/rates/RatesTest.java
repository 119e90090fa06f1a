/*
 * Logs in, opens RatesActivity from the main menu, and waits until nine country rows are listed.
 * It then checks the T2 tier filter. After clearing the filter, it searches "ger" through the
 * action bar's SearchView and clicks the single match. CountryRatesActivity is built from the
 * captured intent, and the test counts its rate rows. countryRows skips String items, which the
 * adapters use as section headers, so the counts ignore headers.
 */
package com.ixvaza.android.rates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;

import com.ixvaza.android.R;
import com.ixvaza.android.rates.ui.CountryRatesActivity;
import com.ixvaza.android.rates.ui.RatesActivity;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/** The rates screen (country_list, rate_list) by tier and search, and a country's rates. */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreTestSupport.startAndLogIn(RuntimeEnvironment.getApplication(), "rates@example.org", null);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    /** Positions of the country rows (section headers left out). */
    private static List<Integer> countryRows(ListView list) {
        // A missing adapter gives an empty list, so a wait for nine rows keeps polling until the
        // data arrives.
        List<Integer> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (!(adapter.getItem(i) instanceof String)) rows.add(i);
        }
        return rows;
    }

    @Test
    public void ratesByTierAndSearchOpenACountrysRates() throws Exception {
        final RatesActivity activity = StoreTestSupport.openFromMainMenu(R.id.action_rates, RatesActivity.class);
        final ListView list = activity.findViewById(R.id.countriesListView);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return countryRows(list).size() == 9; }
        });

        // Tier bounds of the stand-in are 2, 5, 10, 20: only the Dominican Republic starts in T2.
        ((RadioGroup) activity.findViewById(R.id.ratesRadioGroup)).check(R.id.t2RadioButton);
        assertEquals(1, countryRows(list).size());
        // With bounds 2, 5, 10 and 20, a rate of 9 is above 5 and at most 10, so it falls in T2.
        assertEquals(TierUtils.Tier.T2, TierUtils.getTier(activity, 9));

        ((RadioGroup) activity.findViewById(R.id.ratesRadioGroup)).clearCheck();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // false means the query is only typed, not submitted, so the list filters as the text
        // changes.
        search.setQuery("ger", false);
        List<Integer> rows = countryRows(list);
        assertEquals(1, rows.size());

        // Clicks use adapter positions, which count headers too, so the row's own position is
        // passed rather than 0.
        shadowOf(list).performItemClick(rows.get(0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CountryRatesActivity.class.getName(), opened.getComponent().getClassName());

        CountryRatesActivity country = Robolectric.buildActivity(CountryRatesActivity.class, opened).setup().get();
        ListView rates = country.findViewById(R.id.countryRatesListView);
        // Landline and mobile, below the header
        assertEquals(2, countryRows(rates).size());
    }
}
