package com.ixvaza.android.stickers.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.ui.CallbackActivity;

import java.util.ArrayList;

/**
 * Activity which displays a single sticker category
 */
public class StickerCategoryActivity extends CallbackActivity implements StickerSetsTaskFragment.Callbacks {

    private static final String TAG = StickerCategoryActivity.class.getSimpleName();

    /**
     * Called when the query task has finished.
     * Removes the reporting task Fragment and passes the result to the UI Fragment
     * whose tag is the part of fragmentTag before the first '-'.
     *
     * @param fragmentTag The tag of the Fragment that has been reporting progress back to this activity.
     * @param result The query response code and the data associated with that code.
     */
    @Override
    public void onStickerSetsLoaded(String fragmentTag, DalWebQuery.QueryResult result) {

        if (DalApplication.DEBUG) { String msg = "onGetStickerSetsPostExecute() - Tag of reporting task Fragment: " + fragmentTag; }

        FragmentManager fm = getSupportFragmentManager();
        StickerSetsTaskFragment taskFragment = (StickerSetsTaskFragment) fm.findFragmentByTag(fragmentTag);

        if (taskFragment != null) {

            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }

        // Get the uiFragmentTag from the fragmentTag i.e. we remove everything from the first "-" onwards.
        String uiFragmentTag = "";
        try {
            // For "cat-task" this gives "cat". A tag with no '-' makes indexOf return -1,
            // substring throws, and the tag stays "", which matches no fragment.
            uiFragmentTag = fragmentTag.substring(0, fragmentTag.indexOf("-"));
        } catch (Exception e) {
            if (DalApplication.DEBUG) { String msg = "onGetStickerSetsPostExecute() Exception determining uiFragmentTag. " + e; }
        }

        // Find the Fragment which is observing the progress of the task.
        StickerSetsFragment uiFragment = (StickerSetsFragment)fm.findFragmentByTag(uiFragmentTag);

        if (uiFragment != null) {
            // If the UI fragment is gone, for example after its tab was removed, the result is
            // dropped.
            uiFragment.handleQueryResult(result);
        }

    }

    /**
     * Called after the query is started.
     */
    @Override
    public void onQueryStarted() {

    }

    /**
     * Called before the query task finished
     */
    @Override
    public void onQueryCancelled() {

    }

    /**
     * Called when view is created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retrieve the category from the intent which started this activity.
        String category = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The category is both the action bar title and the only entry in the fragment's
            // "categories" argument.
            category = extras.getString("category");
        }

        // If the category has not been passed in the intent, we cannot proceed
        if (category == null) {
            // Finishing before any UI setup leaves a stale intent with nothing to show instead of
            // an empty screen.
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        // Show the Up button in the action bar and set the title of this Activity to the category title.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(category);

        // Retrieve or create a new StickerSetsFragment object and display it in the layout.
        FragmentManager fm = getSupportFragmentManager();
        Fragment catFragment = null;
        // Only a restored activity can already hold the fragment; on a fresh start the lookup is
        // skipped and a new one is always created.
        if (savedInstanceState != null) {
            catFragment = fm.findFragmentByTag("category_sets");
        }

        if (catFragment == null) {

            // Create a Bundle of the data required to be passed into the Fragment
            ArrayList<String> stickerCategories = new ArrayList<String>();
            stickerCategories.add(category);

            Bundle args = new Bundle();
            args.putStringArrayList("categories", stickerCategories);

            // Create a new StickerSetsFragment, and pass in the Bundle data
            catFragment = fm.getFragmentFactory().instantiate(this.getClassLoader(), StickerSetsFragment.class.getName());
            catFragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            // The fragment is added into the window content root, since this activity sets no
            // layout of its own.
            ft.add(android.R.id.content, catFragment, "category_sets");
            ft.commitAllowingStateLoss();
        }
    }

}
