package com.ixvaza.android.chat.image_swipe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

/**
 * Responsible for creation of a view and displays it in the activity.
 */
public class PhotoViewerFragment extends Fragment {

    /**
     * Tag naming this class
     */
    private static final String LOG_TAG = PhotoViewerFragment.class.getSimpleName();

    private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Broadcast receiver notified when a file has been downloaded, so that
     * the photo cursor is reloaded for this fragment's remote user
     */
    private BroadcastReceiver downloadReceiver;


    /**
     * Starts a fragment to query a cursor containing photo messages
     */
    private void loadCursor(boolean scrollToPosition) {

        FragmentActivity activity = getActivity();
        if(activity != null) {

            FragmentManager fm = activity.getSupportFragmentManager();
            /*
             * Start a new cursor task unless one is still running
             */
            PhotoCursorFragment cursorTask = (PhotoCursorFragment) fm.findFragmentByTag("photo_msg_task");
            // Only one cursor fragment runs at a time; a request arriving while one is unfinished
            // is dropped, not queued.
            if(cursorTask == null || cursorTask.isLoadFinished()) {

                Bundle args = getArguments();
                String remoteUser;
                if(args != null) remoteUser = args.getString("remote_user");
                else remoteUser = null;

                // Start background task to retrieve new message cursor
                cursorTask = PhotoCursorFragment.newInstance(remoteUser, scrollToPosition);
                FragmentTransaction ft = fm.beginTransaction();
                // Added without a container because PhotoCursorFragment is headless.
                ft.add(cursorTask, "photo_msg_task");
                ft.commit();
            }
        }
    }


    /**
     * Retrieves an instance of the RetainedDataFragment. Sets the cursor.
     * @param cursor The new cursor.
     */
    private void updateRetainedData(Cursor cursor) {

        FragmentActivity activity = getActivity();
        if(activity == null) return;

        try {

            // Keyed by this fragment's tag, so each viewer instance has its own retained cursor;
            // onCreate reads the same key.
            final String TAG_DATA = getTag() + "-data";
            FragmentManager fm = activity.getSupportFragmentManager();
            RetainedDataFragment dataFragment = (RetainedDataFragment) fm.findFragmentByTag(TAG_DATA);

            // Create the fragment if necessary
            if(dataFragment == null) {

                dataFragment = new RetainedDataFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dataFragment, TAG_DATA);
                // Committed asynchronously, so a lookup right after may not find it yet; the
                // reference in hand is used directly.
                ft.commitAllowingStateLoss();
            }

            // Maintain the cursor
            dataFragment.setCursor(cursor);
        }
        catch(Exception e) {

            if(DalApplication.DEBUG) {
                String message = "Exception in updateRetainedDataFragment() " + e;
            }
        }
    }

    /**
     * This is used when retrieval of the cursor has
     * been completed and we're passing that retrieved cursor
     * to the view pager.
     * @param cursor The new cursor, or null.
     * @param positionToDisplay position to show if scrollToPosition is set
     * @param scrollToPosition whether to move the view pager to positionToDisplay
     */
    public void showPhotos(Cursor cursor, int positionToDisplay, boolean scrollToPosition) {

        // The retained fragment is given the cursor first, so it survives a configuration change
        // even though the adapter owns and closes old cursors.
        updateRetainedData(cursor);
        // The adapter is attached lazily, only once a cursor exists, when none was retained.
        if(viewPager.getAdapter() == null) viewPager.setAdapter(pagerAdapter);

        pagerAdapter.swapCursor(cursor);
        // Download refreshes pass false so the user's current page is kept.
        if(scrollToPosition) viewPager.setCurrentItem(positionToDisplay);
    }


    /**
     * If the adapter is empty it means that we didn't have a
     * photo cursor saved in retained data and therefore need
     * to launch an operation to retrieve the cursor.
     * @param savedInstanceState Bundle parameter
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if(DalApplication.DEBUG) {
            String message = "onActivityCreated() - " + this + ((savedInstanceState == null) ? "" : " with saved instance state");
        }

        // obtain a cursor of all photo messages.
        if(pagerAdapter.isEmpty()) loadCursor(true);
        else viewPager.setAdapter(pagerAdapter);

        /*
         * Register to receive broadcast notifications for file downloads
         */
        Activity activity = getActivity();
        if(activity != null) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixvaza.android.ACTION_FILE_DOWNLOADED");
            // Unregistered in onDestroyView; the two must stay paired or the receiver leaks.
            activity.registerReceiver(downloadReceiver, intentFilter);
        }
    }

    /**
     * Set up the pager adapter.
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DalApplication.DEBUG) {
            String message = "onCreate() " + this + ((savedInstanceState == null) ? " without saved instance state" : (" with saved instance state: " + savedInstanceState));
        }

        FragmentActivity activity = getActivity();
        RetainedDataFragment dataFragment = null;
        if(activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            final String TAG_DATA = getTag() + "-data";

            dataFragment = (RetainedDataFragment) fm.findFragmentByTag(TAG_DATA);
        }

        // A retained cursor is reused only if the data fragment exists and still holds one.
        if(dataFragment == null || dataFragment.cursor == null) {

            // Create pager adapter without cursor
            pagerAdapter = new PhotoPagerAdapter(getChildFragmentManager());
        } else {

            // Create pager adapter with saved cursor
            pagerAdapter = new PhotoPagerAdapter(getChildFragmentManager(), dataFragment.cursor);
        }

        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: " + intent.getAction();
                }

                long recordId = intent.getLongExtra("record_id", -1);
                String remoteUser = intent.getStringExtra("remote_user");
                if(DalApplication.DEBUG) {
                    String message = "Broadcast receiver notified of download completion from remote user " + remoteUser + ", record ID: " + recordId;
                }

                // Only react to downloads for the remote user this fragment shows
                Bundle args = getArguments();
                // Broadcasts for other remote users, or arriving when this fragment has no user
                // argument, are ignored.
                if(args == null || (args.getString("remote_user") == null || (!args.getString("remote_user").equals(remoteUser)))) return;

                /*
                 * Regenerate the photo cursor without scrolling the view pager
                 */
                loadCursor(false);
            }
        };
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(DalApplication.DEBUG) {
            String message = "onCreateView() " + this + ((savedInstanceState == null) ? " without saved instance state" : (" with saved instance state: " + savedInstanceState));
        }

        // Inflate the fragment layout and return it
        final View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        return view;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Activity activity = getActivity();
        if(activity != null) {

            // Pairs with the registration in onActivityCreated.
            activity.unregisterReceiver(downloadReceiver);
        }
    }


    /**
     * A non-UI headless fragment that retains the cursor upon Fragment
     * destruction and creation.
     */
    public static class RetainedDataFragment extends Fragment {
        private Cursor cursor;

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Kept across configuration changes so the cursor it holds is not lost.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Retained, so this runs only on final destruction.
            if(cursor != null && !cursor.isClosed()) cursor.close();
            cursor = null;
        }
    }
}
