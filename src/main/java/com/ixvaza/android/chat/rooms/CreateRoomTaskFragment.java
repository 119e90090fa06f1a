/*
 * A headless, retained fragment that creates a room in the background and reports the new room's
 * id and a result code to its host activity. newInstance stores the name, subject and invitee list
 * as arguments, and onCreate starts the inner AsyncTask with them. The task generates the room id
 * itself and fills in a default name when none was given. Callbacks are set in onAttach and
 * cleared in onDetach, so the UI-thread hooks report only while an activity is attached.
 */
package com.ixvaza.android.chat.rooms;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.ixvaza.android.chat.MucLightUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Background task to handle the creation of a room.
 */
public class CreateRoomTaskFragment extends Fragment {

    protected static final String TAG = CreateRoomTaskFragment.class.getSimpleName();

    private CreateRoomCallbacks callbacks;

    private Context context;
    /**
     * False until onPostExecute or onCancelled runs on the UI thread.
     */
    private boolean finished; // Flag to indicate task has finished or stopped normally

    private CreateRoomTask task;

    public static CreateRoomTaskFragment newInstance(String roomName, String roomSubject, ArrayList<String> invitees) {
        CreateRoomTaskFragment fragment = new CreateRoomTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomName", roomName);
        bundle.putString("roomSubject", roomSubject);
        bundle.putStringArrayList("invitees", invitees);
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
            callbacks = (CreateRoomCallbacks) activity;
            // Holds the application context so the retained task does not keep a reference to an
            // activity that has been torn down.
            context = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CreateRoomTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across activity recreation means onCreate, and therefore room
        // creation, runs only once per fragment.
        setRetainInstance(true);

        // If the fragment was built without newInstance there are no arguments, so no room is
        // created.
        if (getArguments() != null) {
            String roomName = getArguments().getString("roomName");
            String roomSubject = getArguments().getString("roomSubject");
            ArrayList<String> invitees = getArguments().getStringArrayList("invitees");
            task = new CreateRoomTask(roomName, roomSubject, invitees);
            task.execute();
        }
    }

    @Override
    public void onDetach() {
        // Hooks that fire after this are dropped; the host learns of completion only through
        // isFinished until it attaches again.
        callbacks = null;
        super.onDetach();
    }

    /**
     * Async task to handle creation of a new room.
     */
    private class CreateRoomTask extends AsyncTask<Void, Void, Pair<String, Integer>> {

        private String roomName;
        private String roomSubject;
        private ArrayList<String> invitees;

        CreateRoomTask(String roomName, String roomSubject, ArrayList<String> invitees) {
            super();
            this.roomName = roomName;
            this.roomSubject = roomSubject;
            this.invitees = invitees;
        }

        @Override
        protected Pair<String, Integer> doInBackground(Void... voids) {
            // The id is a fresh random UUID string, so every run creates a distinct room, even
            // with the same name.
            String roomId = UUID.randomUUID().toString();
            if (TextUtils.isEmpty(roomName)) {
                // TextUtils.isEmpty covers both null and "". For example, id "3f2a9c1e-…" gives
                // the group label followed by "3f2a9c1".
                roomName = Room.generateDefaultName(context, roomId);
            }
            int result = MucLightUtils.createRoom(context, roomId, roomName, roomSubject, invitees);
            // The id is returned with the result code because it was generated here and the host
            // has no other way to learn it.
            return new Pair<>(roomId, result);
        }

        @Override
        protected void onPostExecute(Pair<String, Integer> pair) {
            finished = true;
            if (callbacks != null) {
                // Unboxes the Integer result; getTag identifies which fragment finished.
                callbacks.onRoomCreated(getTag(), pair.first, pair.second.intValue());
            }
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after a cancel, and sets finished just like
            // onPostExecute does.
            finished = true;
            if (callbacks != null) {
                callbacks.onCreateRoomTaskCancelled();
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onCreateRoomTaskStarted();
            }
        }
    }

    /**
     * The activity that creates an instance of this fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface CreateRoomCallbacks {
        void onRoomCreated(String fragmentId, String roomId, int result);
        void onCreateRoomTaskStarted();
        void onCreateRoomTaskCancelled();
    }
}
