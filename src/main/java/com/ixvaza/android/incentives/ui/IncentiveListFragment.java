package com.ixvaza.android.incentives.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalIncentive;

import java.util.List;

/**
 * Fragment that shows a list of incentives. The incentive's list is loaded through a Web Service on its first
 * instantiation and then it is retained by a retained fragment in consecutive configuration changes.
 */
public class IncentiveListFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = IncentiveListFragment.class.getSimpleName();

    private IncentiveListAdapter adapter; // Adapter used to adapt data to ListView widget

    /**
     * Starts a task fragment retrieving the information from the App server, unless one is still running
     */
    private void startIncentivesTask() {
        if (getActivity() == null) return;
        // Task and data fragments are keyed by this fragment's tag, so each tagged list has its
        // own loader and retained data.
        final String taskTag = getTag() + "-task";
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final IncentiveListTaskFragment taskFragment = (IncentiveListTaskFragment) fragmentManager.findFragmentByTag(taskTag);
        // A finished task fragment is left in the manager; a new one is added under the same tag
        // and findFragmentByTag then returns one of the two.
        if (taskFragment == null || taskFragment.isTaskFinished()) {
            final IncentiveListTaskFragment taskFrag =
                    IncentiveListTaskFragment.newInstance(true, "monthly".equals(getTag()) ? "m" : "l", null);
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(taskFrag, taskTag);
            transaction.commit();
        }
    }

    /**
     * Starts a new task to get incentives information from the App Web Service, but only if device
     * is connected to the Internet.
     */
    private void loadIncentivesIfConnected() {
        // Needs the view to exist; callers run only from onActivityCreated or a button click, both
        // after onCreateView.
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        View msgLayout = getView().findViewById(R.id.msgLayout);
        if (!NetworkStateMonitor.isNetworkAvailable(getContext())) {
            progressBar.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.msgTextView)).setText(R.string.no_connection_try_again);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            msgLayout.setVisibility(View.GONE);
            startIncentivesTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the incentive list in a retained fragment.
     */
    private void saveRetainedData() {
        try {
            // The "-data" suffix must match the tag that onCreate looks up.
            final String dataTag = getTag() + "-data";
            final FragmentManager manager = getActivity().getSupportFragmentManager();
            RetainedDataFragment dataFragment = (RetainedDataFragment) manager.findFragmentByTag(dataTag);
            if (dataFragment == null) {
                dataFragment = new RetainedDataFragment();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(dataFragment, dataTag);
                transaction.commit();
            }
            // Set even when the add was just committed, because commit is asynchronous but the
            // instance reference is already usable. Any exception, including a missing activity,
            // is swallowed so a failed save does not stop the results from being shown.
            dataFragment.setIncentives(adapter.getIncentives());
        }
        catch (Exception e) {
        }
    }

    /**
     * Callback called when the loading of incentive list has finished. If data is not available,
     * error has to be notified to the user, so an appropriate message is shown.
     * @param result result of the web service call
     */
    public void onIncentivesLoaded(DalWebQuery.QueryResult result) {
        int msgId = 0; // Resource string id of the message to be shown
        // If query was not successful, show an error message
        if (result == null || !DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response)) {
            // The error message appears only when there is nothing to show; if earlier incentives
            // are present they stay visible and no error text is set.
            if (adapter.isEmpty()) {
                msgId = R.string.error_try_again;
            }
        }
        // Query was successful, try to process the result
        else {
            // On SUCCESS, result.data is assumed to be a List of DalIncentive; any other type
            // fails only when its elements are read.
            final List<DalIncentive> incentives = (List<DalIncentive>) result.data;
            // Nothing has to be processed if incentives are null
            if (incentives != null) {
                // Add incentives to the adapter
                adapter.addIncentives(incentives);
                // Save data to the retained fragment after adding incentives to the adapter
                saveRetainedData();
            }
        }
        // Show the result of the task
        final View view = getView();
        // The view may already be gone if the result arrives after onDestroyView.
        if (view != null) {
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            final View msgLayout = getView().findViewById(R.id.msgLayout);
            // msgId stays 0 on success or when older data is shown, which hides the message
            // layout.
            if (msgId > 0) {
                ((TextView) getView().findViewById(R.id.msgTextView)).setText(msgId);
                msgLayout.setVisibility(View.VISIBLE);
            }
            else {
                msgLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fragment's lifecycle method.
     * @param savedInstanceState not used
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Load incentives if adapter is empty, otherwise show them
        if (adapter.isEmpty()) {
            loadIncentivesIfConnected();
        }
        // Set ListView adapter
        ListView incentivesList = (ListView) getView().findViewById(R.id.incentivesListView);
        incentivesList.setAdapter(adapter);
        incentivesList.setOnItemClickListener(this);
        // Set listener to Retry button click event
        ((Button) getView().findViewById(R.id.retryButton)).setOnClickListener(this);
    }

    /**
     * Fragment's lifecycle method.
     * @param context not used
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Fragment's lifecycle method.
     * @param savedInstanceState not used
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check if a retained fragment exists containing the Fragment's data
        final FragmentManager manager = getActivity().getSupportFragmentManager();
        final String tag = getTag() + "-data";
        // Runs before any view exists; the tag must match the one saveRetainedData uses.
        RetainedDataFragment retainedFragment = (RetainedDataFragment) manager.findFragmentByTag(tag);
        // If retained fragment exists, use the incentive list set in it to create the adapter
        if (retainedFragment != null && retainedFragment.incentives != null) {
            adapter = new IncentiveListAdapter(getActivity(), retainedFragment.incentives);
        }
        // Create adapter with no incentives
        else {
            adapter = new IncentiveListAdapter(getActivity());
        }
    }

    /**
     * Retry button click listener. When clicked, incentive list is loaded again if device is
     * possibly connected to the Internet.
     * @param view View that received the click
     */
    @Override
    public void onClick(View view) {
        // Reload incentives when Retry button is clicked
        if (view.getId() == R.id.retryButton) {
            loadIncentivesIfConnected();
        }
    }

    /**
     * List item click event. A new activity is opened to show the details of the incentive, which
     * is obtained from the adapter's list item and passed to the activity.
     * @param parent the {@link AdapterView} where the click happened
     * @param view the view within the AdapterView that was clicked (this
     * will be a view provided by the adapter)
     * @param position the position of the view in the adapter
     * @param id the row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item must be a DalIncentive that an Intent extra can hold.
        final DalIncentive incentive = (DalIncentive) parent.getItemAtPosition(position);
        if (incentive != null) {
            final Intent intent = new Intent(getActivity(), IncentiveDetailsActivity.class);
            intent.putExtra("incentive", incentive);
            startActivity(intent);
        }
    }

    /**
     * Fragment's lifecycle method.
     * @param inflater inflater for the views of the fragment
     * @param parent parent view in which the fragment will be added
     * @param savedInstanceState not used
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.incentive_list_fragment, parent, false);
    }

    /**
     * Fragment's lifecycle method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fragment's lifecycle method.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Fragment's lifecycle method.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Retained Fragment used to save data to the configuration changes. In the case of this fragment
     * the downloaded list of incentives must be saved.
     */
    public static class RetainedDataFragment extends Fragment {
        /**
         * The list is held by reference; after a configuration change the new adapter is built
         * from this same list.
         */
        private List<DalIncentive> incentives; // incentive list stored in the retained Fragment

        public RetainedDataFragment() {}

        /**
         * Sets the incentive list that will be retained across configuration changes.
         * @param incentives list of incentives to be retained.
         */
        public void setIncentives(List<DalIncentive> incentives) {
            this.incentives = incentives;
        }

        /**
         * Fragment's lifecycle method.
         * @param savedInstanceState not used
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retain fragment across configuration changes
            setRetainInstance(true);
        }

    }
}
