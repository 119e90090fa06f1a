/*
 * Builds the preference screen from R.xml.preferences and strips private and debug entries unless
 * the include_private_settings argument is true. It then sets up notification sounds in one of two
 * ways. With API 26+ and channel support, the ringtone and vibrate entries are replaced by items
 * that open the system channel settings. Otherwise the two ringtone lists stay disabled until
 * their entries arrive, either from a retained fragment tagged getTag()+"-data" or from a
 * SettingsTaskFragment tagged getTag()+"-task", whose result reaches onRingtoneListsLoaded through
 * the activity. On API 24+ it also keeps the do-not-disturb-in-call checkbox in step with the real
 * notification policy access.
 */
package com.ixvaza.android.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.notifications.NotificationChannels;
import com.ixvaza.android.ui.custom.ConfirmableListPreference;
import com.ixvaza.android.util.RingtoneUtil;

import java.util.Map;

/**
 * Settings Fragment
 */
public class SettingsFragment extends PreferenceFragment
{

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Both list fields stay null on the channel-based path, and the summary and list helpers check
     * for that.
     */
    private ConfirmableListPreference callRingtonePref;
    private ConfirmableListPreference msgRingtonePref;

    private BroadcastReceiver notificationPolicyReceiver;

    /**
     * The sound currently being previewed. It is replaced on each selection once the previous one
     * is stopped.
     */
    private Ringtone ringtone;
    /**
     * <code>true</code> indicates that {@link #onPause()} has been called.
     */
    private boolean paused;

    /**
     * Precondition: only for devices without notification channels. The guard mirrors the branch
     * taken in onCreate.
     */
    private void setupRingtonePreferences()
    {
        // Just in case
        if (Build.VERSION.SDK_INT >= 26 && NotificationChannels.supportsChannels()) {
            throw new RuntimeException(TAG + " is using the wrong initialization method.");
        }
        // Setup ringtone preferences
        //

        ConfirmableListPreference.OnRingtoneChangedListener listener =
                new ConfirmableListPreference.OnRingtoneChangedListener()
                {
                    @Override
                    public void onSelected(int which, CharSequence entry, CharSequence value)
                    {
                        // Stops any running preview first, so two selections in a row never play
                        // at the same time.
                        if (ringtone != null && ringtone.isPlaying())
                        {
                            ringtone.stop();
                        }

                        if (value != null && (value instanceof String) && getActivity() != null)
                        {
                            Uri ringtoneUri;
                            // The two default markers map to the system default URI of the
                            // ringtone or notification type. Any other value is parsed as a
                            // ringtone URI string.
                            if ("default_call_ringtone".equals(value))
                            {
                                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            } else if ("default_msg_ringtone".equals(value))
                            {
                              ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            } else
                            {
                                ringtoneUri = Uri.parse((String) value);
                            }

                            // getRingtone yields null when the URI cannot be resolved, so in that
                            // case a toast names the chosen entry instead.
                            ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                            if (ringtone != null)
                            {
                                ringtone.play();
                            } else
                            {
                                Toast.makeText(getActivity(),
                                    "Can't find ringtone " + entry, Toast.LENGTH_SHORT)
                                    .show();
                            }
                        }
                    }
                };

        ConfirmableListPreference.OnConfirmationListener confirmationListener =
                new ConfirmableListPreference.OnConfirmationListener()
                {
                    @Override
                    public void onClosed(boolean accepted)
                    {
                        // Stops the preview when the dialog closes, whether or not the choice was
                        // accepted.
                        if (ringtone != null && ringtone.isPlaying())
                        {
                            ringtone.stop();
                        }
                    }
                };

        callRingtonePref = (ConfirmableListPreference) findPreference("pref_call_ringtone");
        callRingtonePref.setSelectionListener(listener);
        callRingtonePref.setDialogClosedListener(confirmationListener);
        callRingtonePref.setEnabled(false); // Disabled until we populate the list from async task


        msgRingtonePref = (ConfirmableListPreference) findPreference("pref_msg_ringtone");
        msgRingtonePref.setSelectionListener(listener);
        msgRingtonePref.setDialogClosedListener(confirmationListener);
        msgRingtonePref.setEnabled(false); // Disabled until we populate the list from async task


        FragmentManager fm = getActivity().getFragmentManager();
        // Derived from this fragment's own tag, so under SettingsActivity it is
        // "settings_fragment-data", and the task tag below is "settings_fragment-task".
        String dataTag = getTag()+"-data";

        // Check retained data
        RetainedDataFragment dataFrag = (RetainedDataFragment) fm.findFragmentByTag(dataTag);
        // Lists kept by an earlier instance are applied at once, so a configuration change does
        // not reload them.
        if (dataFrag != null && dataFrag.data != null) {
            applyRingtoneLists(dataFrag.data);

        } else {
            String taskTag = getTag()+"-task";
            // Check if task is running
            SettingsTaskFragment taskFrag =
                    (SettingsTaskFragment) fm.findFragmentByTag(taskTag);
            // A task is only started if none with that tag exists. A task that survived recreation
            // is therefore not duplicated, and its result later arrives through
            // SettingsActivity.onSettingsTaskFinished.
            if (taskFrag == null) {
                taskFrag = SettingsTaskFragment.newInstance();
                FragmentTransaction tRans = fm.beginTransaction();
                tRans.add(taskFrag, taskTag);
                tRans.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Precondition: only for devices with notification channels, the opposite of
     * setupRingtonePreferences.
     */
    private void setupNotificationPreferences()
    {
        // Just in case
        if (Build.VERSION.SDK_INT < 26 || !NotificationChannels.supportsChannels())
        {
            throw new RuntimeException(TAG + " is using the wrong initialization method.");
        }

        //
        // Call notifications
        //

        PreferenceCategory callNotifCategory = (PreferenceCategory) findPreference("pref_call_notification_category");
        Preference prefTmp = findPreference("pref_vibrate_when_ringing");

        // The call vibrate and ringtone entries are taken out and replaced by one entry that opens
        // the system settings page of the incoming call channel.
        callNotifCategory.removePreference(prefTmp);

        prefTmp = findPreference("pref_call_ringtone");
        callNotifCategory.removePreference(prefTmp);

        // Open Android channel settings page for calls
        prefTmp = new Preference(getActivity());
        prefTmp.setTitle("Incoming call notifications");
        prefTmp.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if (getActivity() != null)
                    {
                        // Open notification settings for given android channel ID
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        // The channel ID is whatever verifyIncomingCallChannel returns for this
                        // context.
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, NotificationChannels.verifyIncomingCallChannel(getActivity()));
                        startActivity(intent);
                    }
                    return true;
                }
            });
        callNotifCategory.addPreference(prefTmp);

        //
        // Chat message notifications
        //

        PreferenceCategory msgNotifCategory = (PreferenceCategory) findPreference("pref_msg_notification_category");
        prefTmp = findPreference("pref_vibrate_when_msg_arrives");

        msgNotifCategory.removePreference(prefTmp);

        prefTmp = findPreference("pref_msg_ringtone");
        msgNotifCategory.removePreference(prefTmp);

        // Chat message settings
        prefTmp = new Preference(getActivity());
        prefTmp.setTitle("Chat message notifications");
        prefTmp.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if (getActivity() != null)
                    {
                        // Open notification settings for given android channel ID
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        // Unlike the call entry, this one uses the static chat message channel ID
                        // directly.
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, NotificationChannels.chatMsgChannelId);
                        startActivity(intent);
                    }
                    return true;
                }
            });
        msgNotifCategory.addPreference(prefTmp);
    }

    /**
     * Sets the summary to the label of the selected entry. For the default marker the label is
     * swapped for the system default sound's title, with a fallback for when no title is found.
     */
    private void updateCallRingtoneSummary()
    {
        if (callRingtonePref == null)
        {
            return;
        }

        CharSequence entry = callRingtonePref.getEntry();

        // Example: value "default_call_ringtone" with no matching entry gives entry null, so the
        // pref_default_phone_ringtone string becomes the fallback passed to RingtoneUtil.
        if ("default_call_ringtone".equals(callRingtonePref.getValue()))
        {
            String defaultStr = entry == null?
                    getActivity().getString(R.string.pref_default_phone_ringtone) : entry.toString();

            entry = RingtoneUtil.getDefaultRingtoneTitle(
                    getActivity(), RingtoneManager.TYPE_RINGTONE, defaultStr);
        }

        callRingtonePref.setSummary(entry);
    }

    private void updateMsgRingtoneSummary()
    {
        if (msgRingtonePref == null)
        {
            return;
        }

        CharSequence entry = msgRingtonePref.getEntry();
        // Same steps as the call summary, but with the notification type and the
        // pref_default_msg_sound fallback.
        if ("default_msg_ringtone".equals(msgRingtonePref.getValue()))
        {
            String defaultStr = entry == null?
                    getActivity().getString(R.string.pref_default_msg_sound) : entry.toString();

            entry = RingtoneUtil.getDefaultRingtoneTitle(
                    getActivity(), RingtoneManager.TYPE_NOTIFICATION, defaultStr);
        }

        msgRingtonePref.setSummary(entry);
    }

    /**
     * Stores the given data in {@link RetainedDataFragment#data}.
     *
     * @param data ringtones data loaded from {@link SettingsTaskFragment}.
     */
    private void storeRetainedData(Map data) {
        // Creates the retained fragment on the first store and keeps it for later ones. The map is
        // assigned straight to the fragment object, so it is there as soon as the add is
        // committed. Any exception, such as getActivity() returning null after detach, is
        // swallowed, which makes retention best effort.
        try {
            String dataTag = getTag()+"-data";
            FragmentManager fm = getActivity().getFragmentManager();
            RetainedDataFragment dataFrag =
                (RetainedDataFragment) fm.findFragmentByTag(dataTag);
            if (dataFrag == null) {
                dataFrag = new RetainedDataFragment();
                fm.beginTransaction().add(dataFrag, dataTag).commitAllowingStateLoss();
            }
            dataFrag.data = data;
        } catch (Exception e)
        {
            // Ignored
        }
    }

    /**
     * Does nothing unless both list preferences exist, so it has no effect on the channel-based
     * path. Each list receives its entries and values from the map keys. With no stored value the
     * first entry is selected, which persists it; otherwise only the summary is refreshed. A list
     * is enabled only after it has been filled.
     */
    private void applyRingtoneLists(Map<String,Object> settingsData) {
        if (callRingtonePref != null && msgRingtonePref != null)
        {
            // Update call ringtones
            String[] entries = (String[]) settingsData.get("phone_ringtone_entries");
            String[] entryValues = (String[]) settingsData.get("phone_ringtone_entry_values");

            callRingtonePref.setEntries(entries);
            callRingtonePref.setEntryValues(entryValues);
            if (callRingtonePref.getValue() == null) {
                callRingtonePref.setValueIndex(0);
            } else {
                updateCallRingtoneSummary();
            }
            callRingtonePref.setEnabled(true);

            //
            // Update message notification sounds
            //

            entries = (String[]) settingsData.get("notification_ringtone_entries");
            entryValues = (String[]) settingsData.get("notification_ringtone_entry_values");

            msgRingtonePref.setEntries(entries);
            msgRingtonePref.setEntryValues(entryValues);
            if (msgRingtonePref.getValue() == null) {
                msgRingtonePref.setValueIndex(0);
            } else {
                updateMsgRingtoneSummary();
            }
            msgRingtonePref.setEnabled(true);
        }
    }

    /**
     * Callback invoked from {@link SettingsActivity} when loading the ringtone lists
     * completes
     *
     * @param taskResult retrieved ringtone lists map or <code>null</code> if it is cancelled.
     */
    public void onRingtoneListsLoaded(Map<String,Object> taskResult) {
        if (taskResult != null) {

            // The lists are applied first and then retained, so a later recreation can skip the
            // loading task.
            applyRingtoneLists(taskResult);

            storeRetainedData(taskResult);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (DalApplication.DEBUG)
            new StringBuilder("onActivityCreated() - ").append(this)
                .append(savedInstanceState == null?
                    " without saved instance state" :
                    " with saved instance state: " + savedInstanceState)
                .toString();


        // The checkbox handling below needs API 24+, so on earlier versions the checkbox gets no
        // change listener.
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }


        final CheckBoxPreference dndInCallPref = (CheckBoxPreference) findPreference("pref_dnd_in_call");

        dndInCallPref.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Unchecking is always accepted. Checking is accepted only if notification
                    // policy access is already granted.
                    if (newValue instanceof Boolean && ((Boolean) newValue).booleanValue())
                    {
                        // Enabled
                        final NotificationManager systemService = (NotificationManager)
                                getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                        // With access already granted, the change goes through and no receiver or
                        // prompt is needed.
                        if (systemService.isNotificationPolicyAccessGranted())
                        {
                            // We can return immediately
                            return true;

                        } else
                        {
                            // Register receiver for permission change

                            if (notificationPolicyReceiver == null)
                            {
                                // Registered at most once per view and unregistered in
                                // onDestroyView. When access changes it sets the checkbox to the
                                // real state, which is how the box becomes checked once the user
                                // grants access.
                                notificationPolicyReceiver = new BroadcastReceiver()
                                {
                                    @Override
                                    public void onReceive(Context context, Intent intent)
                                    {
                                        // Sync the state with the actual permission
                                        dndInCallPref.setChecked(systemService.isNotificationPolicyAccessGranted());
                                    }
                                };
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED);
                                getActivity().registerReceiver(notificationPolicyReceiver, filter);
                            }
                            // Ask for permission
                            Toast toast = Toast.makeText(getActivity(),
                                R.string.pref_dnd_in_call_instruc, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // Sends the user to the system page where notification policy access
                            // can be granted.
                            SettingsPreferences.openNotificationPolicySettings(getActivity());

                            // Returning false keeps the box unchecked until the receiver or
                            // onResume updates it.
                            return false;
                        }

                    } else
                    {
                        return true;
                    }
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DalApplication.DEBUG)
            new StringBuilder("onCreate() - ").append(this).append(savedInstanceState == null?
                    " without saved instance state" : " with saved instance state: "+savedInstanceState)
                    .toString();

        // The full hierarchy is loaded first, so every key used below can be found before some
        // entries are removed.
        addPreferencesFromResource(R.xml.preferences);

        // Remove internal debug settings for regular 'releases'
        boolean showPrivateSettings = false;
        if (getArguments() != null) {
            showPrivateSettings = getArguments().getBoolean("include_private_settings");
        }
        // Unless the argument is true, the echo, STUN and XMPP TLS entries and the whole debug
        // category are removed from their parents.
        if (!showPrivateSettings) {

            PreferenceCategory prefCat = (PreferenceCategory)
                    findPreference("pref_calling_category");

            Preference prefToRemove = findPreference("pref_echo_cancellation");
            prefCat.removePreference(prefToRemove);
            prefToRemove = findPreference("pref_echo_tail");
            prefCat.removePreference(prefToRemove);
            prefToRemove = findPreference("pref_echo_mode");
            prefCat.removePreference(prefToRemove);
            prefToRemove = findPreference("pref_echo_ns");
            prefCat.removePreference(prefToRemove);
            prefToRemove = findPreference("pref_stun2");
            prefCat.removePreference(prefToRemove);
            prefToRemove = findPreference("pref_stun_sip");
            prefCat.removePreference(prefToRemove);
            prefToRemove = findPreference("pref_stun_media");
            prefCat.removePreference(prefToRemove);

            prefCat = (PreferenceCategory) findPreference("pref_messaging_category");
            prefToRemove = findPreference("pref_tls_xmpp");
            prefCat.removePreference(prefToRemove);

            PreferenceScreen rootPrefs = (PreferenceScreen)
                    findPreference("pref_top_level_screen");

            prefToRemove = findPreference("pref_debug_category");
            rootPrefs.removePreference(prefToRemove);
        }

        // Call ringtones handling
        if (Build.VERSION.SDK_INT >= 26 && NotificationChannels.supportsChannels())
        {
            setupNotificationPreferences();
        }
        else
        {
            setupRingtonePreferences();
        }
    }

    @Override
    public void onDestroyView()
    {
        if (notificationPolicyReceiver != null)
        {
            // Unregistered here because the receiver is registered on the activity and holds a
            // reference to the checkbox.
            getActivity().unregisterReceiver(notificationPolicyReceiver);
            notificationPolicyReceiver = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The first onResume after creation sees false and skips the summary refresh. Later
        // resumes recompute both ringtone summaries.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //
        // Ringtones handling
        //

        if (paused) {
            paused = false;

            updateCallRingtoneSummary();
            updateMsgRingtoneSummary();
        }

        if (Build.VERSION.SDK_INT >= 24)
        {
            // Set the actual DnD permission state in case that it has been changed by
            // the OS from the outside or we returned from the system settings without
            // granting it.
            CheckBoxPreference dndInCallPref = (CheckBoxPreference) findPreference("pref_dnd_in_call");

            // Only a checked box needs correcting. If access is missing, for example after
            // returning from system settings without granting it, the box is unchecked, which also
            // stores false.
            if (dndInCallPref.isChecked())
            {
                // Checked that is disabled needs extra attention
                final NotificationManager systemService = (NotificationManager)
                        getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                if (!systemService.isNotificationPolicyAccessGranted())
                {
                    // Can be set only programmatically
                    dndInCallPref.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Stops any preview once the fragment is no longer visible.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        super.onStop();
    }

    /**
     * <tt>Fragment</tt> used to retain the ringtone lists between configuration changes
     */
    public static class RetainedDataFragment extends Fragment {

        /**
         * Data retained between configuration changes
         */
        private Map<String, Object> data;

        /**
         * setRetainInstance keeps this same object across configuration changes, so the ringtone
         * map in data survives. The outer fragment reads and writes data after finding this
         * fragment by tag.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Save data between configuration changes
            setRetainInstance(true);
        }
    }
}
