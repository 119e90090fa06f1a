package com.ixvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.ixvaza.android.model.DalCountry;

import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A dialled "+" number is split into its calling code and the rest by the country list, and
 * a Mexican number dialled with the old "+52 1" mobile prefix is told apart from one without.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumbersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static DalCountry country(String name, String cc, String e164) {
        DalCountry country = new DalCountry();
        country.setCountry(name);
        country.setCc(cc);
        country.setE164(e164);
        return country;
    }

    @Before
    public void buildCountryCache() {
        // The map is keyed by country name. The US and Canada share calling code "1", which the
        // checks below rely on.
        SortedMap<String, DalCountry> countries = new TreeMap<>();
        countries.put("Canada", country("Canada", "ca", "1"));
        countries.put("Mexico", country("Mexico", "mx", "52"));
        countries.put("United Kingdom", country("United Kingdom", "gb", "44"));
        countries.put("United States", country("United States", "us", "1"));
        // Every PhoneNumbers call in this class reads the countries through this cache.
        CountryCodeCache.getInstanceWithCountries(context, countries);
    }

    @Test
    public void plusNumberSplitsAtTheShortestKnownCallingCode() {
        Pair<String, String> split = PhoneNumbers.splitPhoneNumber(context, "+442071234567");
        assertEquals("44", split.first);
        assertEquals("2071234567", split.second);

        // "1" is shared by the US and Canada; the US is the preferred country for it.
        assertEquals(new Pair<>("1", "us"), PhoneNumbers.determineE164AndCc(context, "16502530000"));

        // An unknown code leaves the calling code empty and everything after the '+' as the number.
        split = PhoneNumbers.splitPhoneNumber(context, "+9991234");
        // An unknown code gives an empty calling code, not null, and the '+' is dropped from the
        // rest.
        assertEquals("", split.first);
        assertEquals("9991234", split.second);
    }

    @Test
    public void mexicanCodeWarningSkipsTheMobilePrefixAndCanBeTurnedOff() {
        // "+52" not followed by "1" is the case that warns.
        assertTrue(PhoneNumbers.shouldShowMexicanCodeError(context, "+525512345678"));
        // With the "1" after "+52", no warning is shown.
        assertFalse(PhoneNumbers.shouldShowMexicanCodeError(context, "+5215512345678"));
        assertFalse(PhoneNumbers.shouldShowMexicanCodeError(context, "+442071234567"));

        // The preference file and key must match the ones PhoneNumbers reads, or this setting
        // would not switch the warning off.
        context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("mexican_code_error_dialog_disabled_key", true).commit();
        assertFalse(PhoneNumbers.shouldShowMexicanCodeError(context, "+525512345678"));
    }
}
