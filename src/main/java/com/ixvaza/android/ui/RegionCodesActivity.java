/*
 * Lets the user pick a country from a list grouped by the first letter of its name, and hands the
 * chosen country code and dialing code back to the caller as the activity result. The country map
 * comes from DalSessionManager, fetched by LoadCountriesTask off the main thread, and is kept both
 * per instance and in a static soft cache shared by later instances. onResume decides between
 * loading, reusing the cache or redisplaying this instance's map. displayCountryCodes turns the
 * map into one section per letter and scrolls to the entry matching the initial_cc extra.
 */
package com.ixvaza.android.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;
import com.ixvaza.android.model.DalCountry;
import com.ixvaza.android.ui.util.SectionedListAdapter;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;

public class RegionCodesActivity extends CallbackActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = RegionCodesActivity.class.getSimpleName();

    //The countries map is lazy loaded when it is first needed.
    //As long as it is not null, the country list view is initialised in onResume()
    protected SortedMap<String, DalCountry> countriesMap;

    protected ListView countryListView;
    /**
     * Holds one CountryEntryAdapter per initial letter; it is the adapter the ListView shows and
     * the one onItemClick reads from.
     */
    protected SectionedListAdapter countryAdapter;
    /**
     * Stays null when the extra is absent; equalsIgnoreCase then never matches, so the list opens
     * at position 0.
     */
    private String initialCountryCode;

    //Cached countries map, which may be cleared when memory is required
    private static SoftReference<SortedMap<String,DalCountry>> cachedCountries;

    //Show progress dialog to indicate country codes are loading
    private ProgressDialog progressDialog;

    /**
     * Builds the views and reads the extra but loads no data; onResume, which follows onCreate,
     * starts the load or the display.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.region_codes_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.region_codes);

        countryListView = (ListView) findViewById(R.id.countryCodesListView);
        countryListView.setOnItemClickListener(this);
        countryListView.setFastScrollEnabled(true);
        countryAdapter = new SectionedListAdapter(this);

        Bundle activityBundle = getIntent().getExtras();
        if (activityBundle != null) {
            initialCountryCode = activityBundle.getString("initial_cc");
        }
    }

    /**
     * Runs on the background thread of LoadCountriesTask; synchronized with displayCountryCodes
     * so the map is not replaced while the list is being built. The new map also goes into the
     * static soft cache so later instances can skip the load.
     */
    protected synchronized void updateCountries() {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " updateCountries()";
        }
        countriesMap = DalSessionManager.getInstance(this).getCountryList();
        cachedCountries = new SoftReference<SortedMap<String,DalCountry>>(countriesMap);
    }

    /**
     * Rebuilds every section from countriesMap and attaches them to the list; it is called on the
     * main thread from onResume or onPostExecute. Position example: Albania, Algeria, Belgium give
     * header A at 0, Albania 1, Algeria 2, header B 3, Belgium 4, so an initial code matching
     * Belgium selects position 4.
     */
    protected synchronized void displayCountryCodes() {
        if (countryAdapter == null) {
            return; // the adapter is needed to put the sections in; without it there is nothing to display
        }

        String sectionLetter = "";
        ArrayAdapter sectionAdapter = null;
        int initialPosition = 0; // list position of the initial country, selected on display
        int itemInd = 0;

        // Clearing first lets each onResume rebuild the sections instead of adding a second copy
        // of them.
        countryAdapter.clearSections();

        if (countriesMap != null) {
            if (DalApplication.DEBUG) {
                String message = Thread.currentThread()+"displayCountryCodes()--->mCountriesMap? null";
            }
            Set<String> keys = countriesMap.keySet();
            for (String country_s : keys) {
                DalCountry readcountry = countriesMap.get(country_s);
                CountryEntryData mockCountryData = new CountryEntryData(readcountry.getCountry(), readcountry.getCc(), readcountry.getE164());
                // Only the previous entry's letter is compared, so grouping follows the map's key
                // iteration order; uppercasing puts names starting with a and A in one section.
                String initial = readcountry.getCountry().substring(0, 1).toUpperCase();

                //if the current ListItem Object is the first item of its section
                if (!sectionLetter.equals(initial)) {
                    sectionLetter = initial;

                    //create a new section adapter
                    sectionAdapter = new RegionCodesActivity.CountryEntryAdapter<CountryEntryData>(this, R.layout.region_codes_list_row, new ArrayList<CountryEntryData>());
                    countryAdapter.addSection(initial, sectionAdapter);
                    //the section header takes one list position
                    ++itemInd;
                }

                //finally put the current list item into the section adapter
                sectionAdapter.add(mockCountryData);

                // If several entries match, the last one wins, since each match overwrites
                // initialPosition.
                if (readcountry.getCc().equalsIgnoreCase(initialCountryCode)) {
                    initialPosition = itemInd;
                }
                ++itemInd;
            }
            countryListView.setAdapter(countryAdapter);
            countryListView.setSelection(initialPosition);
        }
    }

    /**
     * getCallingActivity is non-null only when this screen was started for a result. Up therefore
     * returns to CallerIdAddActivity only when that activity started it this way; any other caller
     * falls back to the default parent.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        if (DalApplication.DEBUG) {
            String message = "getSupportParentActivityIntent() - Calling activity component name: "+getCallingActivity();
        }

        ComponentName callingActivity = getCallingActivity();
        if (callingActivity != null) {
            if (DalApplication.DEBUG) {
                String message = "getSupportParentActivityIntent() - Calling activity class name: " + callingActivity.getClassName();
            }
            //If we're called from caller ID add activity, make that the parent
            if (CallerIdAddActivity.class.getName().equals(callingActivity.getClassName())) {
                return new Intent(this, CallerIdAddActivity.class);
            }
        }
        return super.getSupportParentActivityIntent();
    }

    /**
     * Same rule as getSupportParentActivityIntent, for the framework's own Up navigation path.
     */
    @Override
    public Intent getParentActivityIntent() {
        if (DalApplication.DEBUG) {
            String message = "getParentActivityIntent() - Calling activity component name: "+getCallingActivity();
        }

        ComponentName callingActivity = getCallingActivity();
        if (callingActivity != null) {
            if (DalApplication.DEBUG) {
                String message = "getParentActivityIntent() - Calling activity class name: " + callingActivity.getClassName();
            }
            //If we're called from caller ID add activity, make that the parent
            if (CallerIdAddActivity.class.getName().equals(callingActivity.getClassName())) {
                return new Intent(this, CallerIdAddActivity.class);
            }
        }
        return super.getParentActivityIntent();
    }

    /**
     * One list row: name, country code and dialing code, with the flag drawable resolved once at
     * construction. It is an inner class because the lookup uses the activity's resources and
     * package name.
     */
    protected class CountryEntryData implements Serializable {

        private static final long serialVersionUID = 8963868572818146370L;

        private String country;
        private String countryCode;
        private String dialingCode;
        private int flagResourceId;

        public CountryEntryData(String countryName2, String countryCode2, String dialingCode2) {
            country = countryName2;
            countryCode = countryCode2;
            dialingCode = dialingCode2;

            // do is a Java keyword and cannot be a resource name, so its flag is stored as do_.
            // Every other code is used as the drawable name directly, and getIdentifier yields 0
            // when no such drawable exists.
            if (countryCode.equals("do")) {
                flagResourceId = getResources().getIdentifier("do_","drawable", getPackageName());
            }
            else {
                flagResourceId = getResources().getIdentifier(countryCode,"drawable", getPackageName());

            }
        }

        public int getFlagResourceId() {
            return flagResourceId;
        }
        public String getDialingCode() {
            return dialingCode;
        }
        public String getCountryCode() {
            return countryCode;
        }
        @Override
        public String toString() {
            // For example, dialing code 44 and country United Kingdom give "+44 : United Kingdom",
            // the text each row shows.
            String desc = "+" + dialingCode + " : " + country;

            return desc;
        }
    }


    /**
     * Renders rows from the list it was built with; the type parameter is only a name, and getView
     * casts each item to CountryEntryData.
     */
    private class CountryEntryAdapter<CountryDataEntry> extends ArrayAdapter<CountryDataEntry> {

        private ArrayList<CountryDataEntry> items;

        public CountryEntryAdapter(Context context, int textViewResourceId, ArrayList<CountryDataEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused; a new one is inflated only when the ListView has none
            // to offer.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.region_codes_list_row, null);
            }
            CountryEntryData o = (CountryEntryData) items.get(position);

            if (o != null) {
                ImageView flagIV = (ImageView) v.findViewById(R.id.flagImageViewCC);
                TextView descriptionTV = (TextView) v.findViewById(R.id.descriptionTextViewCC);

                if (flagIV != null) {
                    // A 0 id means no drawable was found; INVISIBLE rather than GONE keeps the
                    // icon's space in the row.
                    if (o.getFlagResourceId() != 0) {
                        flagIV.setImageResource(o.getFlagResourceId());
                        flagIV.setVisibility(View.VISIBLE);
                    } else {
                        flagIV.setVisibility(View.INVISIBLE);
                    }
                }
                if (descriptionTV != null) {
                    descriptionTV.setText(o.toString());
                }
            }
            return v;
        }
    }

    /**
     * progressDialog doubles as the marker of a load in progress: it is set just before
     * LoadCountriesTask starts and cleared in its onPostExecute or in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A load started by an earlier onResume is still running; its onPostExecute displays the list.
        if (progressDialog != null) {
            return;
        }

        // Loads when no map is held and no cache exists, or when the collector has cleared the
        // cached map; otherwise the cached map or this instance's own map is displayed.
        if ((countriesMap == null) && (cachedCountries == null)
                || (cachedCountries.get() == null)) {
            if (DalApplication.DEBUG) {
                String message = Thread.currentThread() + "onResume() --> populate table, create new soft reference";
            }
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_region_codes_msg), true);
            //The countries are loaded off the main thread
            new LoadCountriesTask().execute((Void[])null);
        }
        else {
            if (countriesMap == null) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + "onResume() --> populate table with cached country list";
                }
                // Adopting the cached map gives this instance a strong reference to it, so the
                // collector cannot clear it while the list is shown.
                countriesMap = cachedCountries.get();
                displayCountryCodes();
            }
            else {
                displayCountryCodes();
            }
        }

    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the map is
     * fetched away from the UI and the list is built where views may be changed.
     */
    class LoadCountriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            updateCountries();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            displayCountryCodes();
            // Dismissing and nulling the dialog marks the load as finished, which lets the next
            // onResume display or reload again.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // position is the list position, headers included, and is passed as is to the sectioned
        // adapter; the item found there is cast to a country row.
        CountryEntryData clickedItem = (CountryEntryData) countryAdapter.getItem(position);

        Intent resultIntent = new Intent();
        // The caller reads the country code and dialing code under these two keys from the
        // activity result.
        resultIntent.putExtra("Country_Code", clickedItem.getCountryCode());
        resultIntent.putExtra("Region_Code", clickedItem.getDialingCode());

        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
