/*
 * Hosts the settings screen. On first creation it adds a SettingsFragment under the tag
 * "settings_fragment" to the content view and passes on the include_private_settings intent extra.
 * After recreation it reuses the fragment found by that tag. It forwards the finished
 * ringtone-list task result to that fragment and refreshes the echo summaries on resume. Between
 * onResume and onPause it listens to the default shared preferences and hands each changed key,
 * with its preference, to SettingsPreferences.applyPreferenceChange.
 */
package com.ixvaza.android.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.ui.CallbackActivity;

import java.util.Map;

/**
 * Settings preferences activity.
 */
public class SettingsActivity
    extends CallbackActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener,
    SettingsTaskFragment.Callbacks {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    private SettingsFragment settingsFragment;

    @Override // SettingsTaskFragment.Callbacks
    public void onSettingsTaskStarted() {
    }

    @Override // SettingsTaskFragment.Callbacks
    public void onSettingsTaskFinished(String confirmTag, Map<String, Object> data) {
        // The finished task fragment is removed by the tag it reports, then the result map goes to
        // the settings fragment. Either lookup may find nothing, so both are null-checked.
        // commitAllowingStateLoss lets the removal run even if the callback arrives after the
        // activity saved its state.
        FragmentManager fm = getFragmentManager();

        // Remove task fragment
        SettingsTaskFragment task =
                (SettingsTaskFragment) fm.findFragmentByTag(confirmTag);
        if (task != null) {
            fm.beginTransaction().remove(task).commitAllowingStateLoss();
        }

        // Notify Settings fragment.
        SettingsFragment frag = (SettingsFragment) fm.findFragmentByTag("settings_fragment");
        if (frag != null) {
            frag.onRingtoneListsLoaded(data);
        }
    }

    @Override // SettingsTaskFragment.Callbacks
    public void onSettingsTaskCancelled() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DalApplication.DEBUG)
            new StringBuilder("onCreate() ").append(this)
                .append(savedInstanceState == null?
                    " without saved instance state" :
                        " with saved instance state: "+savedInstanceState)
                .toString();

        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // May be null
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_settings);
        }

        FragmentManager fm = getFragmentManager();

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag. Adding it again would stack a second copy in the same container.
        if (savedInstanceState != null) {
            // Grab retained fragment reference
            settingsFragment =
                (SettingsFragment) fm.findFragmentByTag("settings_fragment");
        }

        if (settingsFragment == null) {
            // Stays false when the intent or its extras are missing, and Bundle.getBoolean also
            // yields false for an absent key.
            boolean showPrivateSettings = false;
            if (getIntent() != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    showPrivateSettings =
                        extras.getBoolean("include_private_settings");
                }
            }

            Bundle args = new Bundle();
            args.putBoolean("include_private_settings", showPrivateSettings);

            // The fragment fills the activity's root content view, and the tag is the one later
            // lookups in this class and in onSettingsTaskFinished rely on.
            int hostContainerId = android.R.id.content;
            settingsFragment = (SettingsFragment)
                Fragment.instantiate(
                    this,
                    SettingsFragment.class.getName(),
                    args
                );

            // Install settings fragment in place
            fm.beginTransaction().add(hostContainerId,
                settingsFragment, "settings_fragment").commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // settingsFragment is always set by onCreate before this runs. The echo preferences are
        // removed by the fragment when private settings are hidden, so findPreference can return
        // null. The summary shows the label of the stored value, and the tail summary adds a unit,
        // so a text of 128 shows "128 ms".
        ListPreference echoModePreference =
            (ListPreference) settingsFragment.findPreference("pref_echo_mode");
        if (echoModePreference != null) {
            echoModePreference.setSummary(echoModePreference.getEntry());
        }

        EditTextPreference echoTailPreference =
            (EditTextPreference) settingsFragment.findPreference("pref_echo_tail");
        if (echoTailPreference != null) {
            echoTailPreference.setSummary(echoTailPreference.getText()+" ms");
        }

        // Registered here and unregistered in onPause, so preference changes are only handled
        // while the activity is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The preference may be null, for example for a key whose entry was removed from the
        // screen; it is passed on unchanged.
        Preference pref = settingsFragment.findPreference(key);
        SettingsPreferences.applyPreferenceChange(this, prefs, key, pref);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
