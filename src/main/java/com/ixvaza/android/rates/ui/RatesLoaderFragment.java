/*
 * Loads the country list from the session manager and the rate table from a web query off the main
 * thread. It stores the table's tiers through TierUtils and works out the lowest and highest rate
 * for each country. The fragment is retained, so the task started once in onCreate survives
 * activity recreation. Its result goes to the attached RatesLoadListener, or is kept until the
 * next onAttach when none is attached.
 */
package com.ixvaza.android.rates.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalCountry;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.model.RateTable;
import com.ixvaza.android.rates.TierUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Retained headless fragment loading the countries (country_list) and their rates (rate_list),
 * which also sets the rate tiers, and handing them to the activity.
 */
public class RatesLoaderFragment extends Fragment {

    /**
     * Implemented by the activity hosting the loader.
     */
    public interface RatesLoadListener {
        void showProgress();

        void onRatesLoaded(RatesLoadResult result);
    }

    /**
     * The loaded data; a field is null when its part could not be loaded.
     */
    public static class RatesLoadResult {
        public SortedMap<String, DalCountry> countries;          // countries by name
        public Map<String, List<DalRate>> ratesByCountry;         // rates by country code
        public Map<String, Pair<Integer, Integer>> tierRanges;    // lowest and highest rate by country code
    }

    /**
     * Holds the application context rather than the activity, so the retained fragment keeps no
     * destroyed activity alive.
     */
    private Context context;
    private RatesLoadListener listener;
    /**
     * Set only when the task finishes while no listener is attached; it is never cleared, so every
     * later attach receives it again.
     */
    private RatesLoadResult loadedResult;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (RatesLoadListener) activity;
        context = activity.getApplicationContext();
        // A result that arrived while no activity was attached is handed over now.
        if (loadedResult != null) {
            listener.onRatesLoaded(loadedResult);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not created again when its activity is recreated, so the load
        // runs once and is not restarted by a new activity.
        setRetainInstance(true);
        new LoadTask().execute();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    private class LoadTask extends AsyncTask<Void, Void, RatesLoadResult> {

        @Override
        protected void onPreExecute() {
            // onAttach runs before onCreate, so the host activity is normally attached already and
            // can show its progress.
            if (listener != null) {
                listener.showProgress();
            }
        }

        @Override
        protected RatesLoadResult doInBackground(Void... voids) {
            RatesLoadResult result = new RatesLoadResult();
            // Countries are filled whatever the rate query returns; a failed answer, or one that
            // is not a RateTable, leaves only ratesByCountry and tierRanges null.
            result.countries = DalSessionManager.getInstance(context).getCountryList();

            QueryResult queryResult = DalWebQuery.getRateList();
            if (WebQueryResponse.SUCCESS.equals(queryResult.response) && queryResult.data instanceof RateTable) {
                RateTable rateTable = (RateTable) queryResult.data;
                TierUtils.setTiers(context, rateTable.tiers);
                result.ratesByCountry = rateTable.rateMap;
                result.tierRanges = new HashMap<>();
                for (Map.Entry<String, List<DalRate>> entry : rateTable.rateMap.entrySet()) {
                    // Starting from the extreme values lets the first rate set both bounds; for
                    // example, rates 12, 7 and 30 give the pair (7, 30).
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    for (DalRate rate : entry.getValue()) {
                        min = Math.min(min, rate.getRate());
                        max = Math.max(max, rate.getRate());
                    }
                    // An empty list would leave min at MAX_VALUE and max at MIN_VALUE, so such a
                    // country gets no range entry.
                    if (!entry.getValue().isEmpty()) {
                        result.tierRanges.put(entry.getKey(), new Pair<>(min, max));
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(RatesLoadResult result) {
            if (listener != null) {
                listener.onRatesLoaded(result);
            } else {
                loadedResult = result;
            }
        }
    }
}
