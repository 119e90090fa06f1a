package com.ixvaza.android.stickers.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.ui.CallbackActivity;
import com.google.android.material.tabs.TabLayout;

/**
 * Activity which displays tabs of sticker sets and of sticker categories.
 */
public class StickerGalleryActivity extends CallbackActivity implements StickerSetsTaskFragment.Callbacks, CategoriesTaskFragment.CategoriesTaskCallbacks {

    private static final String TAG = StickerGalleryActivity.class.getSimpleName();

    /**
     * Generalisation of the onTabSelected/onTabUnselected/onTabReselected
     * callbacks pertaining to a tab in the sticker gallery activity.<br/>
     *
     * The fragment associated with the tab is managed by an instance of TabFragmentHolder
     * which instantiates, attaches and detaches that fragment as needed.<br/>
     *
     * The design idea is that the fragment is lazy-loaded.<br/>
     */
    public static class TabFragmentHolder<T extends Fragment> {

        private final Activity activity;
        private final String tag;
        private final Class<T> fragmentClass;
        private Fragment fragment;

        /**
         * Constructor.
         * @param fragment the Fragment associated with the tab in question, normally null
         * @param activity host Activity
         * @param tag tag of the Fragment that will be created
         * @param fragmentClass Class of the Fragment that will be created
         */
        TabFragmentHolder(Fragment fragment, Activity activity, String tag, Class<T> fragmentClass) {

            // A fragment restored by the FragmentManager is passed in here, so selecting the tab
            // attaches it rather than creating a duplicate.
            this.fragment = fragment;
            this.activity = activity;
            this.tag = tag;
            this.fragmentClass = fragmentClass;
        }

        /**
         * Invoked when a tab has selected and is currently selected.
         * @param tab The tab in question
         */
        void onTabReselected(TabLayout.Tab tab) {

            if (DalApplication.DEBUG) { String msg = "Tab '" + (tab == null ? "null" : tab.getText()) + "' reselected, associated fragment " + fragment; }

            // Only call onTabSelected() if the fragment has not been initialised.
            if (fragment == null) {

                onTabSelected(tab);
            }
        }

        /**
         * Called when a tab enters the selected state.
         * @param tab The tab that was selected
         */
        void onTabSelected(TabLayout.Tab tab) {

            // A host that is not a FragmentActivity has no support FragmentManager, so selection
            // then does nothing.
            if (activity instanceof FragmentActivity) {

                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.disallowAddToBackStack();

                // Creating the fragment on first selection only is what keeps tabs lazy-loaded.
                if (fragment == null) {

                    fragment = fm.getFragmentFactory().instantiate(activity.getClassLoader(), fragmentClass.getName());

                    if (DalApplication.DEBUG) {
                        String msg =
                                "Tab '" + (tab == null ? "null" : tab.getText()) + "' selected, " +
                                        "created and adding fragment " + fragment;
                    }

                    ft.add(R.id.stickerGalleryActivityLayout, fragment, tag);
                } else {

                    if (DalApplication.DEBUG) {
                        String msg =
                                "Tab '" + (tab == null ? "null" : tab.getText()) + "' selected, " +
                                        "attaching existing fragment " + fragment;
                    }

                    // Attach restores the view of a fragment detached earlier, keeping its state
                    // and any data already loaded.
                    ft.attach(fragment);
                }

                ft.commitAllowingStateLoss();
            }
        }

        /**
         * Called when a tab exits the selected state.
         * @param tab The tab that was unselected
         */
        void onTabUnselected(TabLayout.Tab tab) {

            if (fragment != null) {

                if (activity instanceof FragmentActivity) {

                    FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    ft.disallowAddToBackStack();

                    if (DalApplication.DEBUG) {
                        String msg =
                                "Tab '" + (tab == null ? "null" : tab.getText()) + "' unselected, " +
                                        "detaching fragment " + fragment;
                    }

                    // Detach destroys only the view; the fragment instance and its tag stay in the
                    // FragmentManager for reuse.
                    ft.detach(fragment);
                    ft.commitAllowingStateLoss();
                }
            } else {

                if (DalApplication.DEBUG) {
                    String msg =
                            "Tab '" + (tab == null ? "null" : tab.getText()) + "' unselected, " +
                                    "no fragment to detach.";
                }

            }
        }

    }

    /**
     * Called when the categories query task has finished.
     * Removes the reporting task Fragment and passes the result to the UI Fragment
     * whose tag is the part of fragmentTag before the first '-'.
     *
     * @param fragmentTag The tag of the Fragment that has been reporting progress back to this activity.
     * @param result The query response code and the categories data associated with that code.
     */
    @Override
    public void onStickerCategoriesTaskFinished(String fragmentTag, DalWebQuery.QueryResult result) {

        if (DalApplication.DEBUG) { String msg = "onGetStickerCategoriesPostExecute() - Tag of reporting task Fragment: " + fragmentTag; }

        FragmentManager fm = getSupportFragmentManager();
        CategoriesTaskFragment taskFragment = (CategoriesTaskFragment) fm.findFragmentByTag(fragmentTag);

        if (taskFragment != null) {

            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }

        // Get the uiFragmentTag from the fragmentTag i.e. we remove everything from the first "-" onwards.
        String uiFragmentTag = "";
        try {
            // For "top-task" this gives "top". A tag with no '-' throws, leaving "", which matches
            // no fragment, so the result is dropped.
            uiFragmentTag = fragmentTag.substring(0, fragmentTag.indexOf("-"));
        } catch (Exception e) {
            if (DalApplication.DEBUG) { String msg = "onGetStickerCategoriesPostExecute() Exception determining uiFragmentTag. " + e; }
        }

        // Find the Fragment which is observing the progress of the task.
        CategoriesFragment uiFragment = (CategoriesFragment)fm.findFragmentByTag(uiFragmentTag);

        if (uiFragment != null) {
            uiFragment.handleQueryResult(result);
        }

    }

    /**
     * This method is where the detailed building of the parent intent is done.
     * Called by getParentActivityIntent() and getSupportParentActivityIntent().
     */
    private Intent buildParentIntent() {

        // Set by the caller, such as MyStickerSetsActivity, so Up returns to the screen that
        // opened this one.
        final String parentClassName = getIntent().getStringExtra("parent_class_name");
        if (DalApplication.DEBUG) { String msg = "createParentActivityIntent() - parentClassName: " + (parentClassName == null ? "non specified" : parentClassName); }

        Intent parentIntent = null;

        if (parentClassName != null) {

            try {

                // An unknown class name yields null, and navigation falls back to the superclass
                // parent.
                Class<?> cls = Class.forName(parentClassName);
                parentIntent = new Intent(this, cls);

            } catch (ClassNotFoundException e) {

                if (DalApplication.DEBUG) { String msg = "createParentActivityIntent() - " + e; }
            }
        }

        return parentIntent;
    }

    /**
     * @return  parent Intent built from the "parent_class_name" extra,
     *          otherwise the one provided by the superclass.
     */
    @Override
    public Intent getSupportParentActivityIntent() {

        final Intent parentIntent = buildParentIntent();
        if (parentIntent != null) { return parentIntent; }

        return super.getSupportParentActivityIntent();
    }

    /**
     * @return  parent Intent built from the "parent_class_name" extra,
     *          otherwise the one provided by the superclass.
     */
    @Override
    public Intent getParentActivityIntent() {

        final Intent parentIntent = buildParentIntent();
        if (parentIntent != null) { return parentIntent; }

        // The parent intent could not be created, so delegate navigation to the framework
        return super.getParentActivityIntent();
    }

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
            uiFragmentTag = fragmentTag.substring(0, fragmentTag.indexOf("-"));
        } catch (Exception e) {
            if (DalApplication.DEBUG) { String msg = "onGetStickerSetsPostExecute() Exception determining uiFragmentTag. " + e; }
        }

        // Find the Fragment which is observing the progress of the task.
        StickerSetsFragment uiFragment = (StickerSetsFragment)fm.findFragmentByTag(uiFragmentTag);

        if (uiFragment != null) {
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

    public void onAppResume() {

    }

    public void onAppPause() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(R.layout.sticker_gallery_activity);

        // Set the Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sticker_gallery_title);

        // Get the references to the saved fragment(s) as needed.
        Fragment topFragment = null;
        Fragment newFragment = null;
        Fragment catFragment = null;

        if (savedInstanceState != null) {

            FragmentManager fm = getSupportFragmentManager();
            // These tags match those given to the TabFragmentHolders below, so restored fragments
            // are reused rather than added twice.
            topFragment = fm.findFragmentByTag("top");
            newFragment = fm.findFragmentByTag("new");
            catFragment = fm.findFragmentByTag("cat");
        }

        // Set up Tabs
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);

        // Set the color of the Tab text.
        int tabTextColor = ContextCompat.getColor(this, R.color.white);
        tabLayout.setTabTextColors(tabTextColor, tabTextColor);

        // Set tab listener and add tabs
        TabFragmentHolder topTabFragmentHolder = new TabFragmentHolder(topFragment, this, "top", StickerSetsFragment.class);
        TabLayout.Tab tab0 = tabLayout.newTab();
        tab0.setText(R.string.stickers_top);
        tab0.setTag(topTabFragmentHolder);
        tabLayout.addTab(tab0);

        TabFragmentHolder newTabFragmentHolder = new TabFragmentHolder(newFragment, this, "new", StickerSetsFragment.class);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText(R.string.stickers_new);
        tab1.setTag(newTabFragmentHolder);
        tabLayout.addTab(tab1);

        TabFragmentHolder catTabFragmentHolder = new TabFragmentHolder(catFragment, this, "cat", CategoriesFragment.class);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(R.string.stickers_categories);
        tab2.setTag(catTabFragmentHolder);
        tabLayout.addTab(tab2);

        // The listener is registered before the saved tab is selected, so that selection creates
        // or attaches its fragment.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) { ((StickerGalleryActivity.TabFragmentHolder)tab.getTag()).onTabReselected(tab); }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ((StickerGalleryActivity.TabFragmentHolder)tab.getTag()).onTabSelected(tab);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { ((StickerGalleryActivity.TabFragmentHolder)tab.getTag()).onTabUnselected(tab); }
        });

        // Get the saved active tab from the bundle, otherwise the first tab shall be the default.
        int tabIndex = 0;
        if (savedInstanceState != null) {
            // A saved index that no longer matches a tab makes x() return null, and no tab is
            // selected explicitly.
            tabIndex = savedInstanceState.getInt("navIndex", 0);
        }

        // Select the specified tab (must be done after all tabs have been setup)
        TabLayout.Tab activeTab = tabLayout.getTabAt(tabIndex);
        if (activeTab != null) {
            activeTab.select();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sticker_gallery_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Listeners are cleared before destruction so the tab holders no longer receive tab
        // callbacks for this activity.
        tabLayout.clearOnTabSelectedListeners();

        super.onDestroy();
    }

    /**
     * Invoked when the user clicks a toolbar options menu item.
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_my_stickers:

                Intent intent = new Intent(StickerGalleryActivity.this, MyStickerSetsActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Save the tab selection.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        int tabIndex = tabLayout.getSelectedTabPosition();
        // A negative position means no tab is selected; nothing is saved and the first tab is used
        // on restore.
        if (tabIndex >= 0) {
            outState.putInt("navIndex", tabIndex);
        }

        super.onSaveInstanceState(outState);
    }

}
