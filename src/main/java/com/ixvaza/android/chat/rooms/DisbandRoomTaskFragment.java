package com.ixvaza.android.chat.rooms;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.chat.MucLightUtils;

/**
 * A fragment that manages tasks related to disbanding a room.
 */
public class DisbandRoomTaskFragment extends Fragment {

    /**
     * Not referenced in the shown code.
     */
    protected static final String TAG = DisbandRoomTaskFragment.class.getSimpleName();

    private Callbacks callbacks;    // The callbacks that tell the activities about what happened
    private Context context;        // The application context of the activity
    private DisbandTask disbandTask;
    /**
     * Set on both completion and cancellation, so "done" does not mean the room was disbanded.
     */
    private boolean taskDone;       // Flag indicating if a task has been done

    /**
     * Create a new instance of this fragment without an active task.
     */
    public DisbandRoomTaskFragment() {
    }

    /**
     * Create a new instance of DisbandRoomTaskFragment for the given room.
     *
     * @param roomId The room to be disbanded
     * @return A new instance of fragment DisbandRoomTaskFragment.
     */
    public static DisbandRoomTaskFragment newInstance(String roomId) {
        DisbandRoomTaskFragment fragment = new DisbandRoomTaskFragment();
        Bundle args = new Bundle();
        args.putString("roomId", roomId);
        // The room id is passed through the arguments bundle and read back when the fragment is
        // created.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called by clients of DisbandRoomTaskFragment who want to know if its task
     * is complete or not.
     *
     * @return True if the task has been completed, false if it is still running or has not
     * been created yet.
     */
    public boolean isTaskDone() {
        return taskDone;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Only the application context is kept, so the task does not hold on to the activity.
            this.callbacks = (Callbacks) activity;
            this.context = activity.getApplicationContext();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement DisbandRoomTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment survive configuration changes, so the running task and its result are
        // not lost.
        this.setRetainInstance(true);

        // The task starts only when arguments exist. The no-argument constructor used alone never
        // starts one.
        if (getArguments() != null) {
            // Start the async task with the given parameters
            String roomId = getArguments().getString("roomId");
            this.disbandTask = new DisbandTask(roomId);
            this.disbandTask.execute();
        }
    }

    @Override
    public void onDetach() {
        // Dropped so the finished task does not call back into a detached activity. A result that
        // arrives in the meantime is not delivered, but taskDone still records it.
        this.callbacks = null;
        super.onDetach();
    }

    /**
     * The interface that the activities hosting this fragment need to implement to receive the
     * events of the disband chat room action.
     */
    public interface Callbacks {

        void onDisbandResult(String roomId, int result);
        void onDisbandStarted();
        void onDisbandCancelled();
    }

    /**
     * The async task for disbanding a room
     */
    private class DisbandTask extends AsyncTask<Void, Void, Integer> {

        private String roomId;

        DisbandTask(String roomId) {
            this.roomId = roomId;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return MucLightUtils.destroyRoom(context, roomId);
        }

        @Override
        protected void onPostExecute(Integer result) {
            taskDone = true;
            if (callbacks != null) {
                // The room id is taken from the task's own field.
                callbacks.onDisbandResult(roomId, result);
            }
        }

        @Override
        protected void onCancelled() {
            taskDone = true;
            if (callbacks != null) {
                callbacks.onDisbandCancelled();
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onDisbandStarted();
            }
        }
    }
}
