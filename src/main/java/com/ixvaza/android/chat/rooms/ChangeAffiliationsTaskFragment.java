/*
 * A headless fragment that runs one background request to change the affiliation of a list of
 * users in a room, and reports the outcome to its host activity. newInstance packs the room id,
 * user ids and affiliation into the arguments. onCreate reads them back, builds the inner
 * AsyncTask and starts it at once. onAttach and onDetach set and clear the callbacks reference, so
 * the task's UI-thread hooks report only while an activity is attached. Because the instance is
 * retained, the task keeps running when the activity is recreated.
 */
package com.ixvaza.android.chat.rooms;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.chat.MucLightUtils;

import java.util.ArrayList;

import org.jivesoftware.smackx.muclight.MUCLightAffiliation;

/**
 * Background task to invite / kick / ... multiple users to / from / ... a room by changing their affiliation.
 */
public class ChangeAffiliationsTaskFragment extends Fragment {

    protected static final String TAG = ChangeAffiliationsTaskFragment.class.getSimpleName();

    private ChangeAffiliationsCallbacks callbacks;

    private Context context;
    /**
     * Stays false while the task is pending or running, and is set on the UI thread by
     * onPostExecute or onCancelled.
     */
    private boolean finished; // Flag to indicate task has finished or stopped normally

    private ChangeAffiliationsTask task;

    public static ChangeAffiliationsTaskFragment newInstance(String roomId, ArrayList<String> userIds, MUCLightAffiliation affiliation) {
        ChangeAffiliationsTaskFragment fragment = new ChangeAffiliationsTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        bundle.putStringArrayList("userIds", userIds);
        // The affiliation is stored by its string form, and onCreate turns it back with
        // MUCLightAffiliation.fromString.
        bundle.putString("affiliation", affiliation.toString());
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
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with a clearer message.
            callbacks = (ChangeAffiliationsCallbacks) activity;
            // Keeps the application context rather than the activity, so the retained task never
            // holds on to a destroyed activity.
            context = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChangeAffiliationsTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not created again when the activity is recreated, so the task is
        // started only once.
        setRetainInstance(true);

        // Without arguments no task is built, and finished never becomes true.
        if (getArguments() != null) {
            String roomId = getArguments().getString("roomId");
            ArrayList<String> userIds = getArguments().getStringArrayList("userIds");
            MUCLightAffiliation affiliation = MUCLightAffiliation.fromString(getArguments().getString("affiliation"));
            task = new ChangeAffiliationsTask(roomId, userIds, affiliation);
            // onAttach has already run by this point, so the onPreExecute hook that execute
            // triggers can reach the host.
            task.execute();
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that hooks firing between activities are dropped; a result that arrives in
        // that gap is recorded only through finished.
        callbacks = null;
        super.onDetach();
    }

    /**
     * Async task to change the affiliation of multiple users within a room.
     */
    private class ChangeAffiliationsTask extends AsyncTask<Void, Void, Integer> {

        private String roomId;
        private ArrayList<String> userIds;
        private MUCLightAffiliation affiliation;

        ChangeAffiliationsTask(String roomId, ArrayList<String> userIds, MUCLightAffiliation affiliation) {
            super();
            this.roomId = roomId;
            this.userIds = userIds;
            this.affiliation = affiliation;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Runs off the UI thread, and its integer result is handed to the host unchanged.
            return MucLightUtils.changeRoomAffiliations(context, roomId, userIds, affiliation);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finished = true;
            if (callbacks != null) {
                // getTag lets the host tell this fragment apart from other task fragments it has
                // added.
                callbacks.onAffiliationsChanged(getTag(), result, roomId, userIds, affiliation);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this in place of onPostExecute once the task has been cancelled.
            finished = true;
            if (callbacks != null) {
                callbacks.onAffiliationsTaskCancelled();
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onAffiliationsTaskStarted();
            }
        }
    }

    /**
     * The activity that creates an instance of this fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface ChangeAffiliationsCallbacks {
        void onAffiliationsChanged(String fragmentId, int result, String roomId, ArrayList<String> userIds, MUCLightAffiliation affiliation);
        void onAffiliationsTaskStarted();
        void onAffiliationsTaskCancelled();
    }
}
