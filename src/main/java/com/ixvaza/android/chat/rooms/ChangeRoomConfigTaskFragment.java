/*
 * A headless fragment that runs one background request to change a room's name, subject and custom
 * settings, and reports the result to its host activity. The values travel through the fragment
 * arguments: newInstance writes them, and onCreate reads them back before starting the inner
 * AsyncTask. Callbacks are set in onAttach and cleared in onDetach, so the task's UI-thread hooks
 * report only while an activity is attached. setRetainInstance keeps the fragment, and with it the
 * running task, when the activity is recreated.
 */
package com.ixvaza.android.chat.rooms;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.chat.MucLightUtils;

import java.util.HashMap;

/**
 * Background task to change a room's configuration.
 */
public class ChangeRoomConfigTaskFragment extends Fragment {

    protected static final String TAG = ChangeRoomConfigTaskFragment.class.getSimpleName();

    private ChangeRoomConfigCallbacks callbacks;

    private Context context;
    /**
     * Becomes true on the UI thread when the task either delivers its result or is cancelled;
     * until then it stays false.
     */
    private boolean finished; // Flag to indicate task has finished or stopped normally

    private ChangeRoomConfigTask task;

    public static ChangeRoomConfigTaskFragment newInstance(String roomId, String roomName, String subject, HashMap<String, String> customConfigs) {
        ChangeRoomConfigTaskFragment fragment = new ChangeRoomConfigTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        bundle.putString("roomName", roomName);
        bundle.putString("subject", subject);
        // The map is stored as a Serializable, so it is read back with an unchecked cast in
        // onCreate.
        bundle.putSerializable("customConfigs", customConfigs);
        fragment.setArguments(bundle);
        return fragment;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (ChangeRoomConfigCallbacks) activity;
            // The application context outlives the activity, which suits a task that survives
            // activity recreation.
            context = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChangeRoomConfigTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention means onCreate does not run again after a configuration change, so the request
        // is not sent twice.
        setRetainInstance(true);

        if (getArguments() != null) {
            String roomId = getArguments().getString("roomId");
            String roomName = getArguments().getString("roomName");
            String subject = getArguments().getString("subject");
            HashMap<String, String> customConfigs = (HashMap<String, String>) getArguments().getSerializable("customConfigs");
            task = new ChangeRoomConfigTask(roomId, roomName, subject, customConfigs);
            // onPreExecute fires on the UI thread during this call, after onAttach has set the
            // callbacks.
            task.execute();
        }
    }

    @Override
    public void onDetach() {
        // Hooks that fire while no activity is attached find null and are skipped.
        callbacks = null;
        super.onDetach();
    }

    /**
     * Async task to change a room's configuration.
     */
    private class ChangeRoomConfigTask extends AsyncTask<Void, Void, Integer> {

        private String roomId;
        private String roomName;
        private String subject;
        HashMap<String, String> customConfigs;

        ChangeRoomConfigTask(String roomId, String roomName, String subject, HashMap<String, String> customConfigs) {
            super();
            this.roomId = roomId;
            this.roomName = roomName;
            this.subject = subject;
            this.customConfigs = customConfigs;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // All four values are passed as given, without checks, and the returned code goes to
            // the host unchanged.
            return MucLightUtils.changeRoomConfiguration(context, roomId, roomName, subject, customConfigs);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finished = true;
            if (callbacks != null) {
                // Only the tag and the result code are reported; the host must keep the values it
                // asked for if it needs them.
                callbacks.onRoomConfigChanged(getTag(), result);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the AsyncTask was cancelled, so finished is set
            // on both paths.
            finished = true;
            if (callbacks != null) {
                callbacks.onRoomConfigTaskCancelled();
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onRoomConfigTaskStarted();
            }
        }
    }

    /**
     * The activity that creates an instance of this fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface ChangeRoomConfigCallbacks {
        /**
         * fragmentId is the fragment's tag and result is the code returned by
         * MucLightUtils.changeRoomConfiguration.
         */
        void onRoomConfigChanged(String fragmentId, int result);
        void onRoomConfigTaskStarted();
        void onRoomConfigTaskCancelled();
    }
}
