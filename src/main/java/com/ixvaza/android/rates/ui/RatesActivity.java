/*
 * Lists countries with their lowest call rate, grouped into first-letter sections and filtered by
 * a tier radio group and a name-prefix search. The countries, per-country rates and tier ranges
 * arrive from a RatesLoaderFragment through onRatesLoaded. They are then kept in a retained
 * RatesDataFragment tagged "data", so a recreated activity can rebuild the list at once.
 * populateCountryList rebuilds the list and is called on each radio change, search change, search
 * collapse and load completion, using the checked id and the current query. Scroll state is saved
 * per radio id in listViewStates and carried across recreation in the instance bundle. Tapping a
 * country opens CountryRatesActivity with that country's rates.
 */
package com.ixvaza.android.rates.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.model.DalCountry;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.rates.TierUtils;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.SectionedListAdapter;
import com.ixvaza.android.util.AdHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

/**
 * Shows the countries with their call rates, filtered by tier and search query
 */
public class RatesActivity extends CallbackActivity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, RatesLoaderFragment.RatesLoadListener {
    public static final String TAG = RatesActivity.class.getSimpleName();

    // ---------------------------------------------------------------------------------------------
    // Embedded Classes
    // ---------------------------------------------------------------------------------------------

    /**
     * Inner class that represents a fragment that retains the saved rates data
     */
    public static class RatesDataFragment extends Fragment {
        /**
         * Keyed by country name; iteration follows the map's sort order, which the letter sections
         * depend on.
         */
        private SortedMap<String, DalCountry> countries;
        /**
         * Maps a country code to the list of rates passed to CountryRatesActivity.
         */
        private Map<String, List<DalRate>> ratesByCountry;
        /**
         * Maps a country code to a pair whose first value is the country's minimum rate. That
         * value sets the tier and the rate shown in the row.
         */
        private Map<String, Pair<Integer,Integer>> tierRanges;

        public SortedMap<String, DalCountry> getCountries() {
            return countries;
        }

        public Map<String, Pair<Integer,Integer>> getTierRanges() {
            return tierRanges;
        }

        public Map<String, List<DalRate>> getRatesByCountry() {
            return ratesByCountry;
        }

        /**
         * Stores the given references as they are. onRatesLoaded calls this after adding the
         * fragment.
         */
        public void setData(SortedMap<String, DalCountry> countries, Map<String, List<DalRate>> ratesByCountry,
                Map<String, Pair<Integer,Integer>> tierRanges) {
            this.countries = countries;
            this.ratesByCountry = ratesByCountry;
            this.tierRanges = tierRanges;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (DalApplication.DEBUG) {
                String tag = TAG;
            }
            // Retaining the instance keeps the three maps alive across configuration changes, and
            // the activity finds them again by the "data" tag.
            setRetainInstance(true);
        }
    }

    /**
     * Inner class representing Array Adapter for the rate definitions
     */
    private class RateAdapter extends ArrayAdapter<RateItem> {
        /**
         * The same list passed to super, so adapter.add appends here and getView reads it by
         * position.
         */
        private ArrayList<RateItem> rates;

        public RateAdapter(Context context, int textViewResourceId, ArrayList<RateItem> rates) {
            super(context, textViewResourceId, rates);
            this.rates = rates;
        }

        /**
         * Caches a row's four child views in the view tag, so findViewById runs only when a row is
         * first inflated.
         */
        private class RateViewHolder {
            ImageView flagView;
            TextView countryView;
            ImageView tierView;
            TextView minRateView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RateViewHolder holder;
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.rates_row, parent, false);
                holder = new RateViewHolder();

                holder.flagView = (ImageView) view.findViewById(R.id.flagImageView);
                holder.countryView = (TextView) view.findViewById(R.id.countryTextView);
                holder.tierView = (ImageView) view.findViewById(R.id.tierImageView);
                holder.minRateView = (TextView) view.findViewById(R.id.minRateTextView);

                view.setTag(holder);
            } else {
                // Assumes the recycled view was inflated in the branch above and so carries a
                // RateViewHolder tag.
                holder = (RateViewHolder) view.getTag();
            }

            RateItem rate = rates.get(position);
            if (rate != null) {
                String countryCode = rate.getCountryCode();
                // "do" cannot be used as a resource name, so its flag is stored as "do_"
                if (countryCode.equals("do")) {
                    countryCode = countryCode + "_";
                }
                // When no drawable matches the code, the flag is hidden but keeps its space.
                int resId = getResources().getIdentifier(countryCode, "drawable", getPackageName());
                if (resId != 0) {
                    holder.flagView.setImageResource(resId);
                    holder.flagView.setVisibility(View.VISIBLE);
                } else {
                    holder.flagView.setVisibility(View.INVISIBLE);
                }

                holder.countryView.setText(rate.getCountryName());

                TierUtils.Tier tier = rate.getTier();
                // The tier was worked out in populateCountryList. Each case sets visibility, so a
                // recycled row never shows a stale ribbon, and TX hides it.
                switch (tier) {
                    case T0:
                        holder.tierView.setVisibility(View.VISIBLE);
                        holder.tierView.setImageResource(R.drawable.blue_ribbon);
                        break;
                    case T1:
                        holder.tierView.setVisibility(View.VISIBLE);
                        holder.tierView.setImageResource(R.drawable.red_ribbon);
                        break;
                    case T2:
                        holder.tierView.setVisibility(View.VISIBLE);
                        holder.tierView.setImageResource(R.drawable.yellow_ribbon);
                        break;
                    case T3:
                        holder.tierView.setVisibility(View.VISIBLE);
                        holder.tierView.setImageResource(R.drawable.green_ribbon);
                        break;
                    case TX:
                        holder.tierView.setVisibility(View.INVISIBLE);
                        break;
                }

                StringBuilder sb = new StringBuilder();
                DecimalFormat formatter = DalRate.PRICE_FORMAT;
                // The minimum rate is held in cents and converted to whole units before
                // formatting; for example, 250 becomes 2.5.
                double centsToDollars = (double) rate.getMinRate() / 100.0D;
                String minRate = formatter.format(centsToDollars) + " Ð";      // Append symbol to rate string
                sb.append(minRate);

                String s = sb.toString();
                // Set through EmojiSpans so the appended symbol is rendered the same way as on the
                // country screen.
                EmojiSpans.setEmojiText(RatesActivity.this, holder.minRateView, s);
            }
            return view;
        }
    }

    /**
     * Inner class that represents an item of the list of rates
     */
    private class RateItem {
        private String countryCode;
        private String countryName;
        private TierUtils.Tier tier;
        private int minRate;

        /**
         * rateRange must be non-null; populateCountryList skips countries without one before
         * building an item.
         */
        public RateItem(String countryCode, String countryName, TierUtils.Tier tier, Pair<Integer, Integer> rateRange) {
            this.countryCode = countryCode;
            this.countryName = countryName;
            this.tier = tier;
            this.minRate = rateRange.first;

            int maxRate = rateRange.second;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryName() {
            return countryName;
        }

        public int getMinRate() {
            return minRate;
        }

        public TierUtils.Tier getTier() {
            return tier;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Instance Variables
    // ---------------------------------------------------------------------------------------------

    private Map<String, Pair<Integer,Integer>> tierRanges;
    private SortedMap<String, DalCountry> countries;
    private Map<String, List<DalRate>> ratesByCountry;

    /**
     * Maps a radio button id to the saved list state, so switching back to a tier restores where
     * the user was in that list.
     */
    private Map<Integer, Parcelable> listViewStates;
    /**
     * -1 means no list has been built in this instance yet, so there is no state to save.
     */
    private int lastCheckedId;
    /**
     * A null or blank query applies no name filter.
     */
    private String searchQuery;

    private RadioGroup ratesRadioGroup;
    private ListView countriesListView;       // Total list of tiered countries and their rates
    private ViewGroup progressLayout;

    private AdView adView;      // Bottom ad banner view

    // ---------------------------------------------------------------------------------------------
    // Private Methods
    // ---------------------------------------------------------------------------------------------

    @Override
    public void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Does nothing until both countries and tierRanges are set. Otherwise it rebuilds every
	 * section for the given tier and query, attaches the result, and restores the scroll state
	 * saved for that tier.
	 */
	private void populateCountryList(int checkedId, String searchQuery) {
		SortedMap<String, DalCountry> localCountries = countries;
		Map<String, Pair<Integer, Integer>> localTierRanges = tierRanges;
		long time = System.currentTimeMillis();

		if (localCountries != null && localTierRanges != null) {
			// The adapter already on the list is reused with its sections cleared. A new one is
			// made when none is attached, which includes after an empty result set it to null.
			SectionedListAdapter listAdapter = (SectionedListAdapter) countriesListView.getAdapter();
			if (listAdapter == null) {
				listAdapter = new SectionedListAdapter(this);
			} else {
                listAdapter.clearSections();
			}

            // Save away the list state for later restoration
            int lastId = this.lastCheckedId;
            if (lastId != -1) {
                Parcelable listState = countriesListView.onSaveInstanceState();
                listViewStates.put(lastId, listState);
            }

            RateAdapter rateAdapter = null;
            String lastSection = "";
			// Sorted keys place names with the same first letter next to each other, so one pass
			// builds each section once. For example, Albania, Algeria and Belgium give section A
			// with two rows and section B with one.
			for (String country : localCountries.keySet()) {
				DalCountry dalCountry = localCountries.get(country);
				String countryCode = dalCountry.getCountryCode();        // Country code
                // Blank names or codes are skipped. This also ensures substring(0, 1) below has a
                // character to take.
                if (country == null || country.equals("") || countryCode == null || countryCode.equals("")) {
                    continue;
                }
                boolean excluded = false;
                // If search query is not empty, make sure we're only returning those that search
                // query matches
                if (searchQuery != null) {
                    // Case-insensitive prefix match on the trimmed query. For example, "ge" keeps
                    // Germany but drops Algeria, and an all-space query keeps every country.
                    String querySubstr = searchQuery.trim().toLowerCase(Locale.US);
                    if (querySubstr.length() > 0 &&
                        !country.toLowerCase(Locale.US).startsWith(querySubstr))
                    {
                        excluded = true;
                    }
                }
                if (excluded) {
                    continue;
                }

                // A country with no tier range entry is left out whatever the filter.
                Pair<Integer,Integer> tierRangeInfo = localTierRanges.get(countryCode);
				if (tierRangeInfo == null) {
					continue;
				}
				boolean addEntry = false;
				TierUtils.Tier tier = TierUtils.getTier(RatesActivity.this, tierRangeInfo.first);

				// Any id that is not one of the four tier buttons, including -1 when none is
				// checked, shows every country.
				switch (checkedId) {
				case R.id.t0RadioButton:
					addEntry = (tier == TierUtils.Tier.T0);
					break;
				case R.id.t1RadioButton:
					addEntry = (tier == TierUtils.Tier.T1);
					break;
				case R.id.t2RadioButton:
					addEntry = (tier == TierUtils.Tier.T2);
					break;
				case R.id.t3RadioButton:
					addEntry = (tier == TierUtils.Tier.T3);
					break;
				default:
					addEntry = true;
					break;
				}

				if (addEntry) {
                    RateItem rd = new RateItem(countryCode, country, tier, tierRangeInfo);
					// Countries are grouped into sections by their first letter
					String section = country.substring(0, 1).toUpperCase(Locale.getDefault());
					// A new section and adapter start whenever the first letter changes.
					// rateAdapter is non-null by the time add runs, because lastSection starts as
					// "" and cannot equal any letter.
					if (!section.equals(lastSection)) {
                        lastSection = section;
                        rateAdapter = new RateAdapter(this, R.layout.rates_row, new ArrayList<RateItem>());
                        listAdapter.addSection(section, rateAdapter);
					}
                    rateAdapter.add(rd);
				}
			}
            // With no matching rows, the adapter is detached instead of showing an empty sectioned
            // list.
            listAdapter = listAdapter.getCount() == 0 ? null : listAdapter;
			countriesListView.setAdapter(listAdapter);

            // Restore the list view to the 'remembered' previous country ranking
            Parcelable listState = listViewStates.get(checkedId);
            if (listState != null) {
                countriesListView.onRestoreInstanceState(listState);
            }

            // Recorded so the next rebuild, or onSaveInstanceState, stores the scroll state under
            // this tier.
            lastCheckedId = checkedId;
		}
		if (DalApplication.DEBUG) { String msg = "populateCountryList() time: " + (System.currentTimeMillis() - time); }
	}

    // ---------------------------------------------------------------------------------------------
    // Overridden Methods
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (DalApplication.DEBUG) { String msg = "onCheckedChanged() - checkedId: " + checkedId; }
        // The current search query is kept, so a tier change does not clear the name filter.
        populateCountryList(checkedId, searchQuery);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rates_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.rates);

        ratesRadioGroup = (RadioGroup) findViewById(R.id.ratesRadioGroup);
        ratesRadioGroup.setOnCheckedChangeListener(this);
        countriesListView = (ListView) findViewById(R.id.countriesListView);
        countriesListView.setOnItemClickListener(this);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);

        // Restores the per-tier scroll states, progress visibility and search query. Progress
        // defaults to INVISIBLE when no value was saved.
        if (savedInstanceState != null) {
            listViewStates = (Map<Integer, Parcelable>) savedInstanceState.getSerializable("listViewStates");
            int vis = savedInstanceState.getInt("progressVisibility", View.INVISIBLE);
            progressLayout.setVisibility(vis);
            searchQuery = savedInstanceState.getString("searchQuery");
        }
        if (listViewStates == null) {
            listViewStates = new HashMap<Integer, Parcelable>();
        }
        // Reset on every creation, so the first rebuild saves nothing under a stale id.
        lastCheckedId = -1;

        // Configure the ad view
        adView = AdHelper.createBannerAd(this);
        if (adView != null) {
            LinearLayout activityLayout = (LinearLayout) findViewById(R.id.ratesActivityLayout);
            activityLayout.addView(adView);

            AdRequest adRequest = AdHelper.createAdRequest(this);
            adView.loadAd(adRequest);
        }

        // Get call rates for each country
        FragmentManager fm = getSupportFragmentManager();
        // A data fragment left by an earlier instance means the list can be shown at once, without
        // waiting for a load.
        RatesDataFragment dataFragment = (RatesDataFragment) fm.findFragmentByTag("data");

        // Did we have some rates data stashed away?
        if (dataFragment != null) {
            countries = dataFragment.getCountries();
            ratesByCountry = dataFragment.getRatesByCountry();
            tierRanges = dataFragment.getTierRanges();

            populateCountryList(ratesRadioGroup.getCheckedRadioButtonId(), searchQuery);
        }

        DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        // A loader fragment already registered under the tag is reused instead of adding a second
        // one. commitAllowingStateLoss lets the add go through even when state has already been
        // saved.
        if (countries == null || sessionManager.isCountryListCached() || ratesByCountry == null || sessionManager.isRateListCached()) {
            // If not, start a background task to load them
            RatesLoaderFragment taskFragment = (RatesLoaderFragment) fm.findFragmentByTag("load-rates-task");

            if (taskFragment == null) {
                taskFragment = new RatesLoaderFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(taskFragment, "load-rates-task");
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rates_activity_actions, menu);

        // Assumes the menu item's action view is a SearchView. Each text change or submit stores
        // the query and rebuilds the list with the checked tier.
        final MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getString(R.string.country_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (DalApplication.DEBUG) {
                    String tag = TAG;
                    String msg = "onQueryTextChange() => newText: " + newText;
                }
                searchQuery = newText;
                int checkedId = RatesActivity.this.ratesRadioGroup.getCheckedRadioButtonId();
                populateCountryList(checkedId, searchQuery);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (DalApplication.DEBUG) {
                    String tag = TAG;
                    String msg = "onQueryTextSubmit() => query: " + query;
                }
                searchQuery = query;
                int checkedId = RatesActivity.this.ratesRadioGroup.getCheckedRadioButtonId();
                populateCountryList(checkedId, searchQuery);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (DalApplication.DEBUG) {
                    String tag = TAG;
                }
                // Collapsing resets the query to empty, which populateCountryList treats as no
                // filter, so every country in the tier shows again.
                searchQuery = "";
                int checkedId = RatesActivity.this.ratesRadioGroup.getCheckedRadioButtonId();
                populateCountryList(checkedId, searchQuery);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (DalApplication.DEBUG) {
                    String tag = TAG;
                }
                return true;
            }
        });

        // After recreation, a saved non-empty query reopens the search view with that text. The
        // query is not submitted, and focus is cleared.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            String restoreQuery = searchQuery;
            MenuItemCompat.expandActionView(item);
            if (DalApplication.DEBUG) {
                String msg = "Restoring search view query text: " + restoreQuery;
            }

            searchView.setQuery(restoreQuery, false);
            searchView.clearFocus();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Destroy the banner ad
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Invoked when a country from the list was selected
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (DalApplication.DEBUG) { String msg = "onItemClick() - position: " + position; }
        if (DalApplication.DEBUG) { String msg = "onItemClick() - id: " + id; }

        // The adapter is null when the last rebuild found no rows, so a click does nothing then.
        SectionedListAdapter listAdapter = (SectionedListAdapter) countriesListView.getAdapter();
        if (listAdapter != null) {
            Object item = listAdapter.getItem(position);
            // Only RateItem entries open the detail screen; any other item at that position is
            // ignored.
            if (item != null && item instanceof RateItem) {
                RateItem rd = (RateItem) item;
                if (DalApplication.DEBUG) { String msg = "onItemClick() - rd.getCc(): " + rd.getCountryCode(); }
                if (DalApplication.DEBUG) { String msg = "onItemClick() - rd.getCountry(): " + rd.getCountryName(); }
                if (ratesByCountry != null) {
                    List<DalRate> countryRates = ratesByCountry.get(rd.getCountryCode());
                    if (countryRates != null) {
                        Intent countryRates2Intent = new Intent(this, CountryRatesActivity.class);
                        // The cast lets the list go into the intent as a Serializable extra.
                        // CountryRatesActivity reads it back under the same key, so the map must
                        // hold ArrayList values.
                        countryRates2Intent.putExtra("country_rate_list", (ArrayList<DalRate>) countryRates);
                        startActivity(countryRates2Intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            // The banner pauses and resumes together with the activity.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save away the list state for later restoration
        int lastId = this.lastCheckedId;
        if (lastId != -1) {
            Parcelable listState = countriesListView.onSaveInstanceState();
            listViewStates.put(lastId, listState);
        }

        // The cast holds because the map is the HashMap created in onCreate or restored from an
        // earlier bundle.
        outState.putSerializable("listViewStates", (Serializable) listViewStates);
        // Saved so a recreated activity shows the progress view again while a load is still
        // running.
        outState.putInt("progressVisibility", progressLayout.getVisibility());
        outState.putString("searchQuery", searchQuery);

        boolean debug = DalApplication.DEBUG;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRatesLoaded(RatesLoaderFragment.RatesLoadResult result) {
        // Hides progress, stores the results, rebuilds the list, removes the finished loader, then
        // keeps the data in the retained fragment for later recreations.
        progressLayout.setVisibility(View.GONE);

        countries = result.countries;
        ratesByCountry = result.ratesByCountry;
        tierRanges = result.tierRanges;

        populateCountryList(ratesRadioGroup.getCheckedRadioButtonId(), searchQuery);

        FragmentManager fm = getSupportFragmentManager();
        RatesLoaderFragment taskFragment = (RatesLoaderFragment) fm.findFragmentByTag("load-rates-task");
        if (taskFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            // Removing the loader lets onCreate start a new one later when the reload condition
            // holds.
            ft.commit();
        }

        RatesDataFragment dataFragment = (RatesDataFragment) fm.findFragmentByTag("data");
        if (dataFragment == null) {
            dataFragment = new RatesDataFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dataFragment, "data");
            ft.commit();
        }
        // setData stores the maps as they are, and the retained fragment carries them to the next
        // instance of the activity.
        dataFragment.setData(countries, ratesByCountry, tierRanges);
    }
}
