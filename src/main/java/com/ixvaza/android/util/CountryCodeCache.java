package com.ixvaza.android.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.model.DalCountry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Singleton for managing mappings between country codes and E164 numbers.  
 *
 */
public class CountryCodeCache {
    /**
     * Only the application context is stored, so the singleton does not hold on to an activity.
     */
    private Context context;
    private Map<String, String> ccToE164Map;
    private Map<String, List<String>> e164ToCcMap;
    @SuppressLint("StaticFieldLeak")
    private static CountryCodeCache instance;

    private CountryCodeCache(Context context) {
        this.context = context;
        this.ccToE164Map = null;
        this.e164ToCcMap = null;
    }

    /**
     * Return the static instance (singleton).
     */
    synchronized
    public static CountryCodeCache getInstance(Context context) {
        return getInstanceWithCountries(context, null);
    }

    /**
     * Return the static instance (singleton) after correctly building the country cache.
     */
    @SuppressWarnings("SameParameterValue")
    synchronized
    public static CountryCodeCache getInstanceWithCountries(Context context, SortedMap<String, DalCountry> countryMap) {
        if (instance == null) {
            instance = new CountryCodeCache(context.getApplicationContext());
        }
        // A null map loads the session's list, but only once. A non-null map always rebuilds both
        // maps.
        if (countryMap == null) {
            instance.loadCountries();
        } else {
            instance.buildCache(countryMap);
        }
        return instance;
    }

    synchronized
    private void loadCountries() {
        if (ccToE164Map == null || e164ToCcMap == null) {
            SortedMap<String, DalCountry> countryMap = DalSessionManager.getInstance(context).getCountryList();
            buildCache(countryMap);
        }
    }

    /**
     * Create a dictionary using country codes as keys which return E164 codes and another which
     * converts E164 codes to a list of country codes.
     */
    synchronized
    private void buildCache(SortedMap<String, DalCountry> countryMap) {
        // A null map keeps the earlier maps unchanged, and they may still be null.
        if (countryMap != null) {
            ccToE164Map = new HashMap<>();
            e164ToCcMap = new HashMap<>();
            for (DalCountry country : countryMap.values()) {
                String cc = country.getCc(); // ISO two-letter lowercase
                String e164 = country.getE164(); // Dial code
                if (cc != null && e164 != null) {
                    // If a country code appears twice, the later E164 wins, but the country code
                    // stays in both E164 lists.
                    ccToE164Map.put(cc,  e164);
                    List<String> ccList = e164ToCcMap.get(e164);
                    if (ccList == null) {
                        ccList = new ArrayList<>();
                    }
                    // Find the most preferred (as defined below) country for dialing a number
                    if (ccList.size() == 0) {
                        ccList.add(cc);
                    } else if (cc.equals("us") || cc.equals("it") || cc.equals("ru") || cc.equals("au") || cc.equals("re")) {
                        // Preferred "master" country for its e164
                        ccList.add(0, cc);
                    } else {
                        // Arbitrary: end of list
                        ccList.add(cc);
                    }
                    e164ToCcMap.put(e164, ccList);
                }
            }
        }
    }

    public
    List<String> getCountriesForE164(String e164) {
        // Returns null before the cache is built or when no country uses this code.
        return e164ToCcMap != null ? e164ToCcMap.get(e164) : null;
    }
    
    public
    String getE164ForCountry(String abbr) {
        return ccToE164Map != null ? ccToE164Map.get(abbr) : null;
    }
    
    public String getCallingCode(String abbr) {
        return getE164ForCountry(abbr);
    }

    public boolean usesNanpFormat(String country) {
        return isNanpCountry(country);
    }

    /**
     * @param country two-letter country abbreviation
     * @return <code>true</code> if the country with the specified abbreviation uses the North American numbering 
     * plan (area codes), otherwise false. If the country map has not yet been built, a fixed list of
     * NANP countries is used instead.
     */
    public boolean isNanpCountry(String country)
    {
        boolean result = true;

        if (ccToE164Map != null)
        {
            String e164 = ccToE164Map.get(country);
            // Once the map is built, only an E164 of exactly "1" counts as NANP. Unknown countries
            // return false.
            if (e164 == null || !e164.equals("1")) 
                result = false;
        } 
        else
        {
            result = Arrays.asList("us", "ca", "as", "ai", "ag", "bs", "bb", "bm", "ky", "dm", "do", "gd",
                    "gu", "jm", "ms", "mp", "pr", "kn", "lc", "vc", "sx", "tt", "tc", "vg", "vi").contains(country);
        }

        return result;
    }

}
