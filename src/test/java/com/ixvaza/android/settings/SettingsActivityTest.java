/*
 * Before and after each test, a WebApiServer is started or stopped and the DalSessionManager
 * instance is cleared, so no session carries over between tests. The first test logs in through
 * AppFlow and opens settings from the main screen. It expects do-not-disturb to be present and
 * echo and TLS to be absent, then turns on push-to-talk and reads it back through
 * SettingsPreferences. The second starts settings directly with include_private_settings, expects
 * echo, STUN and TLS, and reads an echo tail written straight into the default preferences.
 */
package com.ixvaza.android.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.ui.AppFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.webapi.WebApiServer;

/**
 * Settings opens from the main screen with the ringtone, do-not-disturb and push-to-talk
 * entries; the echo, STUN and TLS entries only among the private settings; a change is read back
 * by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        DalSessionManager.clearInstance();
    }

    private SettingsFragment fragment(SettingsActivity activity) {
        // The platform FragmentManager is used here because SettingsFragment is looked up there
        // under its "settings_fragment" tag.
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings_fragment");
    }

    @Test
    public void settingsOpenFromTheMainScreenAndKeepAChange() throws Exception {
        AppFlow.startLoggedIn(server, "ann@example.org", "secret123");
        SettingsActivity settings = AppFlow.openFromMain(SettingsActivity.class);
        SettingsFragment fragment = fragment(settings);
        assertNotNull(fragment.findPreference("pref_dnd_in_call"));
        assertNull(fragment.findPreference("pref_echo_tail"));
        assertNull(fragment.findPreference("pref_tls_xmpp"));

        CheckBoxPreference ptt = (CheckBoxPreference) fragment.findPreference("pref_ptt");
        assertFalse(SettingsPreferences.getPttPref(settings));
        // A checkbox preference writes its value to shared preferences when set, so the read on
        // the next line already sees true.
        ptt.setChecked(true);
        assertTrue(SettingsPreferences.getPttPref(settings));
    }

    @Test
    public void privateSettingsHoldEchoStunAndTls() {
        // The service is bound directly, without logging in, before settings is started with the
        // private flag.
        AppFlow.bindDalService();
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("include_private_settings", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment fragment = fragment(settings);
        assertNotNull(fragment.findPreference("pref_echo_tail"));
        assertNotNull(fragment.findPreference("pref_stun2"));
        assertNotNull(fragment.findPreference("pref_tls_xmpp"));

        // commit writes synchronously, so the stored "150" is in place before getEchoTail reads it
        // back as 150L.
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putBoolean("pref_echo_cancellation", true).putString("pref_echo_tail", "150").commit();
        org.junit.Assert.assertEquals(150L, SettingsPreferences.getEchoTail(settings));
    }
}
