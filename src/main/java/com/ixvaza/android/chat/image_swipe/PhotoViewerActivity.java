package com.ixvaza.android.chat.image_swipe;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.ui.CallbackActivity;

/**
 * Responsible for creation of the Activity to view a list of photos
 */
public class PhotoViewerActivity extends CallbackActivity implements PhotoCursorFragment.PhotoListCallbacks{


    // Tag naming this class
    private static final String TAG = PhotoViewerActivity.class.getSimpleName();


    private long mRecordId;

    /**
     * Upon creation we need to show our fragment. This fragment will get the image list from the database
     * via a running AsyncTask and will give the results back to this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set status bar color on Android 5.0+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        Bundle extras = getIntent().getExtras();
        // -1 is used when no record id was passed, so the cursor search below then falls back to
        // position 0.
        mRecordId = (extras != null) ? extras.getLong("record_id", -1) : -1;
        String remoteUser = (extras != null) ? extras.getString("remote_user") : "";

        // Capture a new instance of PhotoViewerFragment
        if(savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("remote_user", remoteUser);
            Fragment msgFragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), PhotoViewerFragment.class.getName());
            msgFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The tag "photo_msg_ui" is how onPhotoListPostExecute finds this fragment again to
            // hand it the cursor.
            ft.add(android.R.id.content, msgFragment, "photo_msg_ui");
            ft.commitAllowingStateLoss();
        }
    }
    /**
     * This is called by the task when it is started.
     */
    @Override
    public void onPhotoListPreExecute() {

    }


    /**
     * This is called by the task when it finishes
     * @param tag The fragment's tag
     * @param cursor The new cursor
     */
    @Override
    public void onPhotoListPostExecute(String tag, Cursor cursor, boolean scrollToPosition) {
        if(DalApplication.DEBUG) {
            String message = "onPhotoListPostExecute() - " + this;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The finished headless cursor fragment is removed, so a later load can add a new one
        // under the same tag.
        PhotoCursorFragment frag = (PhotoCursorFragment) fm.findFragmentByTag(tag);
        if(frag != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(frag);
            ft.commitAllowingStateLoss();
        }

        // A null cursor, for example when no account is signed in, leaves the pager as it was.
        if(cursor != null) {
            // We have a new cursor to use
            int cursorToShow = 0;

            // Look for record ID to get cursor position
            cursor.moveToFirst();
            // If no row matches, cursorToShow stays 0 and the pager opens on the first photo.
            while(cursor.moveToNext()) {
                long recordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                if(recordId == mRecordId) {
                    cursorToShow = cursor.getPosition();
                    break;
                }
            }

            if(DalApplication.DEBUG) {
                String message = "onCursorPosition - " + String.valueOf(cursorToShow);
            }

            // Retrieve photo message UI fragment and pass cursor
            PhotoViewerFragment msgFragment = (PhotoViewerFragment) fm.findFragmentByTag("photo_msg_ui");
            if(msgFragment != null) {
                msgFragment.showPhotos(cursor, cursorToShow, scrollToPosition);
            }
        }
    }



    /**
     * This is called by the task when the process is cancelled.
     */
    @Override
    public void onPhotoListCancelled() { }




    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /* End Lifecycle methods */




}
