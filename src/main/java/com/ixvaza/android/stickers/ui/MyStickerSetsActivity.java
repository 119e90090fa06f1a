package com.ixvaza.android.stickers.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromotedStickers;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.custom.DynamicListView;

import java.util.List;

/**
 * Activity which displays a list of sticker sets owned by the currently logged-in user.
 */
public class MyStickerSetsActivity extends CallbackActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, StickerSetsTaskFragment.Callbacks, StickerSetOptionsDialogFragment.StickerOptionsListener {

    private static final String TAG = MyStickerSetsActivity.class.getSimpleName();

    private StickerSetsAdapter adapter;

    private BroadcastReceiver queuedReceiver;

    private BroadcastReceiver downloadedReceiver;

    private BroadcastReceiver deletedReceiver;

    /**
     * OnClick event handler attached to 'Retry' button.
     * @param view The Button in question.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retryButton) {
            loadStickerSets();
        }
    }

    /**
     * Creates/retrieves a Fragment which reports progress and results of loading sticker set data from the IXVAZA server.
     */
    private void startOwnedTask() {

        FragmentManager fm = getSupportFragmentManager();

        // The task Fragment is looked up by tag so that a load already running, for example across
        // a rotation, is reused rather than started twice.
        StickerSetsTaskFragment taskFragment = (StickerSetsTaskFragment) fm.findFragmentByTag("owned-task");

        // If we didn't find a fragment, or we did but it had finished already, then make a new fragment
        if (taskFragment == null || taskFragment.isQueryFinished()) {
            // Only the last argument is set here; the null and -1 values are passed as they stand
            // and their meaning lies in StickerSetsTaskFragment.
            taskFragment = StickerSetsTaskFragment.newInstance(null, -1, -1, null, "owned");

            FragmentTransaction ft = fm.beginTransaction();
            // Added without a container, so the fragment holds no view and only reports back
            // through the Callbacks interface.
            ft.add(taskFragment, "owned-task");
            ft.commit();
        }
    }

    /**
     * Loads the user's own sticker sets.
     */
    private void loadStickerSets() {
        View setsLayout = findViewById(R.id.setsLayout);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        View msgLayout = findViewById(R.id.msgLayout);

        // The network is not available, so display error layout
        if (!NetworkStateMonitor.isNetworkAvailable(this)) {
            setsLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);

            TextView msgTextView = (TextView)findViewById(R.id.msgTextView);
            msgTextView.setText(R.string.no_connection_try_again);

            // Network is available and connected, so start loading the sticker sets
        } else {
            // The list stays hidden while loading so that a failed or empty result is never shown
            // beside stale rows.
            setsLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            msgLayout.setVisibility(View.GONE);

            startOwnedTask();
        }
    }

    /**
     * Saves the adapter's data list to the OwnedDataFragment object,
     * which is hosted/managed by the FragmentManager.
     */
    private void updateRetainedData() {

        try {

            FragmentManager fm = getSupportFragmentManager();

            // Reusing an existing "owned-data" fragment keeps exactly one holder per activity
            // instance; adding a second under the same tag would leave findFragmentByTag returning
            // either one.
            OwnedDataFragment dataFragment = (OwnedDataFragment) fm.findFragmentByTag("owned-data");

            if (dataFragment == null) {
                dataFragment = new OwnedDataFragment();

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dataFragment, "owned-data");
                ft.commit();
            }

            // The adapter's own list object is stored, not a copy made here, so later reordering
            // of adapter items is seen by the holder as well.
            dataFragment.setStickerSets(adapter.getItems());

        } catch (Exception e) {
            // Any failure is swallowed so that saving retained data never interrupts showing the
            // loaded sets.
            if (DalApplication.DEBUG) { String msg = "Exception in updateRetainedDataFragment() " + e; }
        }

    }

    @Override
    public void onStickerTabAdded(androidx.fragment.app.DialogFragment stickersFragment, String category) {

        // A tab change elsewhere can alter how rows render, so the list is redrawn without
        // reloading data.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onStickerTabRemoved(androidx.fragment.app.DialogFragment stickersFragment, String category) {

        adapter.notifyDataSetChanged();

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
     * Called when the query task has finished.
     * Removes the reporting task Fragment, then shows the loaded sticker sets or an error message.
     *
     * @param fragmentTag The tag of the Fragment that has been reporting progress back to this activity.
     * @param result The query response code and the data associated with that code.
     */
    @Override
    public void onStickerSetsLoaded(String fragmentTag, DalWebQuery.QueryResult result) {

        if (DalApplication.DEBUG) { String msg = "onGetStickerSetsPostExecute() - Tag of reporting task Fragment: " + fragmentTag; }

        // Zero means no error; any positive value is a string resource id shown in the message
        // layout.
        int errorId = 0;

        FragmentManager fm = getSupportFragmentManager();
        // The finished task fragment is removed before the result is handled, so a later call to
        // startOwnedTask creates a fresh one.
        StickerSetsTaskFragment taskFragment = (StickerSetsTaskFragment) fm.findFragmentByTag(fragmentTag);

        if (taskFragment != null) {

            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }

        if (WebQueryResponse.SUCCESS.equals(result.response)) {

            // On success the data is cast to PromotedStickers; a different payload type would
            // throw a ClassCastException here.
            final List<DalStickerSet> sets = ((PromotedStickers)result.data).getStickerSets();

            // A successful response with no list leaves the adapter unchanged and still shows the
            // sets layout, which may then be empty.
            if (sets != null) {
                adapter.setItems(sets);
                // Runs after setItems so that the retained fragment holds the newly loaded list.
                updateRetainedData();
            }
        } else {

            errorId = R.string.error_try_again;
        }


        // Hide progress bar
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        View setsLayout = findViewById(R.id.setsLayout);
        View msgLayout = findViewById(R.id.msgLayout);

        if (errorId > 0) {

            TextView msgTextView = (TextView)findViewById(R.id.msgTextView);
            msgTextView.setText(errorId);

            setsLayout.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);

        } else {

            setsLayout.setVisibility(View.VISIBLE);
            msgLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Called when view is created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_sticker_sets_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.my_sticker_sets);

        // After a configuration change the retained list is reused, which skips the network load
        // further down because the adapter is not empty.
        OwnedDataFragment dataFragment = (OwnedDataFragment) getSupportFragmentManager().findFragmentByTag("owned-data");
        if (dataFragment != null && dataFragment.stickerSets != null) {
            adapter = new StickerSetsAdapter(this, dataFragment.stickerSets);
        } else {
            adapter = new StickerSetsAdapter(this);
        }

        final ListView listview = (ListView) findViewById(R.id.myStickerSetsListView);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);

        // Only on API 14 and above is the list view treated as a DynamicListView; the cast assumes
        // the layout declares that type.
        if ( Build.VERSION.SDK_INT >= 14 ) {

            // Android 4.0+ (API Level 14)
            final DynamicListView dynamicListView = (DynamicListView)listview;

            // Once we've created the list-view and set its adapter, we now add our adapter
            // list to the DynamicListView in order to store and manipulate it.
            dynamicListView.setItemsList(adapter.getItems());

            // The reorder touch area spans the reorder layout width plus the icon's left margin.
            int reorderLayoutWidth = getResources().getDimensionPixelSize(R.dimen.my_sticker_sets_reorder_layout_width);
            if (DalApplication.DEBUG) { String msg = "Converted R.dimen.my_sticker_sets_reorder_layout_width: " + reorderLayoutWidth; }

            int handleIconMargin = getResources().getDimensionPixelSize(R.dimen.my_sticker_sets_icon_left_margin);
            if (DalApplication.DEBUG) { String msg = "Converted R.dimen.my_sticker_sets_icon_left_margin: " + handleIconMargin; }

            // Worked example: a 48px reorder layout plus a 16px icon margin gives a 64px touch
            // strip for dragging.
            dynamicListView.setReorderTouchAreaWidth(reorderLayoutWidth + handleIconMargin);

            // Set the listener object on the ListView which gets notified when drag-to-reorder has finished.
            dynamicListView.setOnListReorderedListener(new DynamicListView.OnListReorderedListener() {

                @Override
                public void onListReordered() {

                    // The adapter list was shared with the DynamicListView, so after a drag it
                    // already holds the new order.
                    List<DalStickerSet> stickerSets = adapter.getItems();
                    DalAccount account = DalSessionManager.getInstance(MyStickerSetsActivity.this).getAccount();

                    // With no logged-in account the new order stays local and is not synced.
                    if (account != null) {
                        StickerStore.syncOwnedSets(MyStickerSetsActivity.this, account.getCustomerPassword(), stickerSets);
                    }
                }
            });
        }

        Button button = (Button)findViewById(R.id.retryButton);
        button.setOnClickListener(this);

        // A network load happens only when nothing was restored from the retained fragment.
        if (adapter.isEmpty()) {
            loadStickerSets();
        }

        queuedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (DalApplication.DEBUG) { String msg = Thread.currentThread() + " intent action: " + intent.getAction(); }

                adapter.notifyDataSetChanged();
            }
        };

        downloadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (DalApplication.DEBUG) { String msg = Thread.currentThread() + " intent action: " + intent.getAction(); }

                WebQueryResponse response = (WebQueryResponse)intent.getSerializableExtra("query_reponse");
                String downloadResult = intent.getStringExtra("download_result");

                if (WebQueryResponse.SUCCESS.equals(response)) {

                    // A successful query can still fail locally; any result text other than this
                    // exact message counts as a save error.
                    if (!"Successfully downloaded, unpacked and saved sticker set.".equals(downloadResult)) {
                        Toast.makeText(context, R.string.sticker_set_save_error, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(context, R.string.sticker_set_retrieval_error, Toast.LENGTH_LONG).show();
                }

                adapter.notifyDataSetChanged();
            }
        };

        deletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (DalApplication.DEBUG) { String msg = Thread.currentThread() + " intent action: " + intent.getAction(); }

                // A missing extra defaults to true, so an intent without a result is treated as a
                // successful deletion.
                boolean result = intent.getBooleanExtra("deletion_result", true);

                if (result) {
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, R.string.sticker_set_deletion_error, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Register broadcast receivers for the following intents...
        IntentFilter queuedFilter = new IntentFilter();
        // Receivers are registered here and unregistered in onDestroy, so they live for the whole
        // activity lifetime, including while it is stopped.
        queuedFilter.addAction("com.ixvaza.android.ACTION_STICKER_SET_QUEUED");
        registerReceiver(queuedReceiver, queuedFilter);

        IntentFilter downloadedFilter = new IntentFilter();
        downloadedFilter.addAction("com.ixvaza.android.ACTION_STICKER_SET_DOWNLOADED");
        registerReceiver(downloadedReceiver, downloadedFilter);

        IntentFilter deletedFilter = new IntentFilter();
        deletedFilter.addAction("com.ixvaza.android.ACTION_STICKER_SET_DELETED");
        registerReceiver(deletedReceiver, deletedFilter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        // The null checks cover an onDestroy that runs before onCreate reached the registration
        // steps.
        if (queuedReceiver != null) {unregisterReceiver(queuedReceiver);}
        if (downloadedReceiver != null) {unregisterReceiver(downloadedReceiver);}
        if (deletedReceiver != null) {unregisterReceiver(deletedReceiver);}

        super.onDestroy();
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent The AdapterView where the click happened.
     * @param view The view within the AdapterView that was clicked (this
     *            will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (DalApplication.DEBUG) { String msg = "onItemClick() - position: " + position; }
        if (DalApplication.DEBUG) { String msg = "onItemClick() - sticker set: " + parent.getItemAtPosition(position); }

        // Get the sticker set which is associated with the clicked item in the list.
        DalStickerSet stickerSet = (DalStickerSet)parent.getItemAtPosition(position);
        if (stickerSet != null) {

            // Start an activity showing details of the sticker set
            Intent intent = new Intent(this, StickerSetDetailsActivity.class);
            intent.putExtra("sticker_set", stickerSet);
            // The details activity receives this class name, which it can use to build its Up
            // navigation target.
            intent.putExtra("parent_class_name", this.getClass().getName());
            startActivity(intent);
        }
    }

    /**
     * Callback method to be invoked when an item in this view has been
     * clicked and held.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need to access
     * the data associated with the selected item.
     *
     * @param parent The AbsListView where the click happened
     * @param view The view within the AbsListView that was clicked
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     * @return <code>true</code> if the callback consumed the long click, <code>false</code> otherwise
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (DalApplication.DEBUG) { String msg = "onItemLongClick() - position: " + position; }
        if (DalApplication.DEBUG) { String msg = "onItemLongClick() - sticker set: " + parent.getItemAtPosition(position); }

        // Get the sticker set which is associated with the long-clicked item in the list.
        DalStickerSet stickerSet = (DalStickerSet)parent.getItemAtPosition(position);

        if (stickerSet != null) {

            StickerSetOptionsDialogFragment dialog = StickerSetOptionsDialogFragment.newInstance(stickerSet);
            dialog.show(getSupportFragmentManager(), "my-sticker-dialog"); // show the dialog
        }

        // Always consumes the long press, even with no item, so a normal click never follows it.
        return true;
    }

    /**
     * This Fragment is only used for holding an instance of the list of DalStickerSet objects.
     * It is available as a Retained Fragment so that the data-list
     * can be passed to a new instance of MyStickerSetsActivity when the mobile device
     * undergoes state changes such as rotation.
     */
    public static class OwnedDataFragment extends Fragment {

        /**
         * Holds the same list instance the adapter uses; it is never copied here.
         */
        private List<DalStickerSet> stickerSets;

        public void setStickerSets(List<DalStickerSet> stickerSets) {
            this.stickerSets = stickerSets;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            if (DalApplication.DEBUG) { String msg = TAG; }

            // Retains this fragment, and with it the sticker set list, across configuration changes.
            setRetainInstance(true);
        }
    }

}
