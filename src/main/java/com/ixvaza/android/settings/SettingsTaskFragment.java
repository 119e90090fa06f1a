package com.ixvaza.android.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.util.RingtoneUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A retained, UI-less fragment that runs the ringtone lookup once and reports the result to
 * whichever Activity is attached at the time.
 */
public class SettingsTaskFragment extends Fragment {

    // This is the Fragment's current callback object, which is notified of changes
    private Callbacks callbacks;

    // Set once the task has finished or has been cancelled
    private boolean loaded;

    private RingtoneLoadTask ringtoneTask;

    public static SettingsTaskFragment newInstance() {
        return new SettingsTaskFragment();
    }

    /**
     * Hold a reference to the parent Activity so we can report back load progress.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DalApplication.DEBUG) {}
        // Verify that the host Activity implements the callback interface
        try {
            // Cast the Activity context to an interface we expect
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            // The Activity doesn't implement the interface, throw an exception
            throw new ClassCastException(activity.toString() + " must implement SettingsTaskFragment.Callbacks");
        }
    }

    /**
     * This method will only be called once when the Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DalApplication.DEBUG) {}
        // Persist this Fragment across configuration changes
        setRetainInstance(true);
        // Create and execute the background task.
        ringtoneTask = new RingtoneLoadTask();
        // execute() must be called on the main thread, which is where onCreate runs.
        ringtoneTask.execute();
    }

    @Override
    public void onDetach() {
        // Set the callback to null so we don't accidentally leak the Activity instance
        callbacks = null;
        super.onDetach();
        if (DalApplication.DEBUG) {}
    }

    /**
     * This interface must be implemented by any Activity that will call the SettingsTaskFragment.
     */
    public interface Callbacks {
        /**
         * Callback for when the task has just started.
         */
        void onSettingsTaskStarted();

        /**
         * Callback for when the task has cancelled.
         */
        void onSettingsTaskCancelled();

        /**
         * Callback for when the task has finished.
         */
        void onSettingsTaskFinished(String stationId, Map<String, Object> map);
    }

    /**
     * The task to find all the ringtone names and Uris on the phone.
     */
    private class RingtoneLoadTask extends AsyncTask<Void, Void, Map<String, Object>> {
        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onSettingsTaskStarted();
            }
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            Activity act = getActivity();
            // The fragment can be detached while the background work runs. Returning null then
            // makes onPostExecute pass a null map to the callback.
            if (act == null) return null;

            Map<String, Object> retMap = new HashMap<String, Object>();

            Map<String, String> ringtonesMap = RingtoneUtil.getPhoneRingtones(act);
            // Both arrays come from the same map instance, so the entries and the entry values
            // line up index by index, as ListPreference requires.
            String[] phoneRingtoneEntries = ringtonesMap.keySet().toArray(new String[0]);
            String[] phoneRingtoneEntryValues = ringtonesMap.values().toArray(new String[0]);

            retMap.put("phone_ringtone_entries", phoneRingtoneEntries);
            retMap.put("phone_ringtone_entry_values", phoneRingtoneEntryValues);

            Map<String, String> notificationsMap = RingtoneUtil.getNotificationRingtones(act);
            String[] notificationRingtoneEntries = notificationsMap.keySet().toArray(new String[0]);
            String[] notificationRingtoneEntryValues = notificationsMap.values().toArray(new String[0]);

            retMap.put("notification_ringtone_entries", notificationRingtoneEntries);
            retMap.put("notification_ringtone_entry_values", notificationRingtoneEntryValues);

            return retMap;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            loaded = true;
            if (callbacks != null) {
                // getTag() is passed as the stationId, so the tag used when this fragment was
                // added reaches the Activity.
                callbacks.onSettingsTaskFinished(getTag(), result);
            }
        }

        @Override
        protected void onCancelled() {
            loaded = true;
            if (callbacks != null) {
                callbacks.onSettingsTaskCancelled();
            }
        }
    }

}
