package com.ixvaza.android.chat.image_swipe;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.chat.ChatDatabaseHelper;

/**
 * Responsible for retrieving a cursor containing photo
 * message records. Doesn't have a UI. The parent Activity is
 * notified when the task is started, completed or cancelled.
 */
public class PhotoCursorFragment extends Fragment {
    protected static final String LOG_TAG = PhotoCursorFragment.class.getSimpleName();


    /**
     * Creates a new PhotoCursorFragment
     * @return newly initialized PhotoCursorFragment
     */
    public static PhotoCursorFragment newInstance(String remoteUser, boolean scrolToPosition) {


        PhotoCursorFragment photoListFragment = new PhotoCursorFragment();

        Bundle bundle = new Bundle();
        bundle.putString("remote_user", remoteUser);
        // The "flag" key must match the one read in onCreate.
        bundle.putBoolean("flag", scrolToPosition);

        photoListFragment.setArguments(bundle);
        return photoListFragment;
    }


    /**
     * Interface they have to implement so this fragment can call back to their activity
     * or whatever to tell them about the task status.
     */
    public interface PhotoListCallbacks {
        /**
         * Called when the task is started.
         */
        public void onPhotoListPreExecute();


        /**
         * Called when the task is completed with the new cursor.
         */
        public void onPhotoListPostExecute(String tag, Cursor cursor, boolean scrollToPosition);


        /**
         * Called when the task is cancelled.
         */
        public void onPhotoListCancelled();
    }
    /*
     * This is the task that simply gets a new cursor.
     */
    private CursorLoadTask loadTask;
    /*
     * These are our callbacks.
     */
    private PhotoListCallbacks callbacks;
    private Context appContext;


    private boolean loadFinished;

    /**
     * The task must be done.
     *
     * @return If load is or isn't finished.
     */
    public boolean isLoadFinished() {
        return loadFinished;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement PhotoListCallbacks; any other host fails at attach
            // time.
            callbacks = (PhotoListCallbacks) activity;
            // The application context is kept so the background query does not hold on to the
            // activity.
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement IncentiveListTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This is a headless fragment.
        setRetainInstance(true);

        String remoteUser;
        boolean scrollToPosition;
        remoteUser = getArguments().getString("remote_user");

        // Whether to scroll the view pager to the requested record.
        scrollToPosition = getArguments().getBoolean("flag");

        // Kick off the loading of the new cursor.
        loadTask = new CursorLoadTask(remoteUser, scrollToPosition);
        loadTask.execute();
    }


    /**
     * Start task.
     */
    private class CursorLoadTask extends AsyncTask<Void, Void, Cursor> {
        private String remoteUser;
        private boolean smoothScroll;

        public CursorLoadTask(String remoteUser, boolean smoothScroll) {

            this.remoteUser = remoteUser;
            this.smoothScroll = smoothScroll;
        }

        @Override
        protected void onPreExecute() {
            if(callbacks != null) callbacks.onPhotoListPreExecute();
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            Cursor cursor = null;

            DalSessionManager sessionManager =
                    DalSessionManager.getInstance(appContext);

            // Without a signed-in account the result is null, which the activity treats as nothing
            // to show.
            if (sessionManager.getAccount() != null) {
                cursor = ChatDatabaseHelper.getInstance(appContext)
                        .getImageMessagesCursor(remoteUser);
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {

            // Set before the callback so loadCursor can start a new task even if this fragment has
            // not been removed yet.
            loadFinished = true;
            // The fragment's own tag is passed so the activity can find and remove it.
            if(callbacks != null) callbacks.onPhotoListPostExecute(getTag(), cursor, smoothScroll);
        }

        @Override
        protected void onCancelled() {
            loadFinished = true;
            if(callbacks != null) callbacks.onPhotoListCancelled();
        }
    }


    /**
     * Drops the callbacks so that the task doesn't call back a detached activity.
     */
    @Override
    public void onDetach() {
        // While callbacks is null between detach and reattach, a finishing task delivers no
        // result, though loadFinished is still set.
        callbacks = null;
        super.onDetach();
    }


}
