/*
 * Shows the rates for one country, received as a list of DalRate in the intent extra
 * "country_rate_list". onCreate sets up the toolbar, reads the list, and builds a sectioned
 * adapter plus an inner array adapter. refreshRates then fills the list view: it drops null rates
 * and rates with an empty description, and puts the rest into one section under a header. Each row
 * shows a flag drawable found by country code, the description, the formatted rate, and a ribbon
 * for the rate's tier.
 */
package com.ixvaza.android.rates.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.rates.TierUtils;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.SectionedListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays call rate information for a country
 */
public class CountryRatesActivity extends CallbackActivity {

    // ---------------------------------------------------------------------------------------------
    // Private Classes
    // ---------------------------------------------------------------------------------------------

    /**
     * Inner class representing Array Adapter for the rates for the country
     */
    private class CountryRateAdapter extends ArrayAdapter<DalRate> {
        /**
         * This is the same list handed to super, so add and clear on the adapter change it, and
         * getView reads rows from it by position.
         */
        private ArrayList<DalRate> rates;

        public CountryRateAdapter(Context context, int textViewResourceId, ArrayList<DalRate> rates) {
            super(context, textViewResourceId, rates);
            this.rates = rates;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused. A new row is inflated only when the list has none to give
            // back.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.country_rates_row, parent, false);
            }
            DalRate rate = rates.get(position);
            // A null entry leaves the recycled row showing whatever it held before.
            if (rate != null) {
                ImageView flagView = (ImageView) view.findViewById(R.id.flagImageView);
                TextView descriptionView = (TextView) view.findViewById(R.id.descriptionTextView);
                TextView rateView = (TextView) view.findViewById(R.id.rateTextView);
                ImageView tierView = (ImageView) view.findViewById(R.id.tierImageView);

                if (flagView != null) {
                    // Expects a non-null country code, since equals is called on it directly.
                    String countryCode = rate.getCountryCode();
                    // "do" cannot be used as a resource name, so its flag is stored as "do_"
                    if (countryCode.equals("do")) {
                        countryCode = countryCode + "_";
                    }
                    // getIdentifier returns 0 when no drawable has that name. The flag is then
                    // made INVISIBLE rather than GONE, so the row keeps its layout.
                    int resId = getResources().getIdentifier(countryCode, "drawable", getPackageName());
                    if (resId != 0) {
                        flagView.setImageResource(resId);
                        flagView.setVisibility(View.VISIBLE);
                    } else {
                        flagView.setVisibility(View.INVISIBLE);
                    }
                }

                if (descriptionView != null) {
                    descriptionView.setText(rate.getDescription());
                }

                if (rateView != null) {
                    int rateTextViewSize = (int) rateView.getTextSize();
                    if (DalApplication.DEBUG) {
                        String msg = "rateTextViewSize: " + rateTextViewSize;
                    }
                    // DalRate formats its own rate, and EmojiSpans sets the text so any emoji
                    // characters in it are rendered.
                    String text = rate.getFormattedRate(CountryRatesActivity.this);
                    EmojiSpans.setEmojiText(CountryRatesActivity.this, rateView, text);
                }

                if (tierView != null) {
                    // The tier comes from the raw rate. Every case sets visibility explicitly, so
                    // a recycled row never keeps the previous row's ribbon: T0 is blue, T1 red, T2
                    // yellow, T3 green, and TX hides the ribbon.
                    TierUtils.Tier tier = TierUtils.getTier(CountryRatesActivity.this, rate.getRate());
                    switch (tier) {
                        case T0:
                            tierView.setVisibility(View.VISIBLE);
                            tierView.setImageResource(R.drawable.blue_ribbon);
                            break;
                        case T1:
                            tierView.setVisibility(View.VISIBLE);
                            tierView.setImageResource(R.drawable.red_ribbon);
                            break;
                        case T2:
                            tierView.setVisibility(View.VISIBLE);
                            tierView.setImageResource(R.drawable.yellow_ribbon);
                            break;
                        case T3:
                            tierView.setVisibility(View.VISIBLE);
                            tierView.setImageResource(R.drawable.green_ribbon);
                            break;
                        case TX:
                            tierView.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
            return view;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Private Methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Method that refreshes the rate view table 
     */
    private void refreshRates() {
        // Clearing first keeps rows from doubling up. For example, three rates where one has an
        // empty description give two rows.
        rateAdapter.clear();

        if (rates != null) {
            for (DalRate r : rates) {
                if (r != null) {
                    String description = r.getDescription();
                    if (description != null && !description.equals("")) {
                        rateAdapter.add(r);
                    }
                }
            }
        }
        rateAdapter.notifyDataSetChanged();

        // Add the rates as a single section under the header text
        adapter.addSection(getString(R.string.country_rates_header_text), rateAdapter);
        adapter.notifyDataSetChanged();

        // The adapter is attached after its section exists, so the list shows the filled content
        // when it first lays out.
        rateListView.setAdapter(adapter);
    }

    // ===============================================================================================
    // Instance Variables
    // ===============================================================================================

    private ListView rateListView;
    private SectionedListAdapter adapter;
    private CountryRateAdapter rateAdapter;

    /**
     * The list taken from the intent. It is null when the extra is missing, and refreshRates then
     * adds no rows.
     */
    List<DalRate> rates;

    // ---------------------------------------------------------------------------------------------
    // Overridden Methods
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_rates_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar set just above, so it is not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.country_rates);

        Bundle extras = getIntent().getExtras();
        Object listObj = null;
        if (extras != null) {
            listObj = extras.get("country_rate_list");
        }
        // An unchecked cast: the extra must hold a List of DalRate. RatesActivity puts an
        // ArrayList under this key.
        rates = (List<DalRate>) listObj;

        rateListView = (ListView) findViewById(R.id.countryRatesListView);
        adapter = new SectionedListAdapter(this);
        // Starts empty; refreshRates fills it from the rates field.
        rateAdapter = new CountryRateAdapter(this, R.layout.country_rates_row, new ArrayList<DalRate>());

        refreshRates();
    }
}
