/*
 * Shows the user's promo credit history in a list, fetching it in the background and keeping it
 * across activity recreation. On creation the adapter is filled from a retained data fragment
 * tagged with this fragment's tag plus "-data". If that leaves the list empty, refreshViewState
 * either shows a no-connection message with a retry button or shows progress and makes sure a task
 * fragment tagged with this fragment's tag plus "-task" is running. onHistoryTaskFinished receives
 * the result, adds the items, copies them into the retained fragment and switches between list,
 * empty text and error message. Tapping a row that carries a sticker set id opens that set's
 * details screen.
 */
package com.ixvaza.android.promos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromoCredit;
import com.ixvaza.android.stickers.ui.StickerSetDetailsActivity;

import java.util.List;

public class PromoHistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = PromoHistoryFragment.class.getSimpleName();
    /**
     * Created in onCreate, either seeded from retained history or empty; it is the single source
     * of the rows shown and of the list handed to the retained fragment.
     */
    private HistoryAdapter adapter;


    /**
     * Starts a fetch only when no task fragment with this tag exists or the existing one reports
     * it has finished, so retry taps or recreation during a running fetch reuse it instead of
     * starting a second one.
     */
    private void ensureHistoryTask() {
        if (getActivity() == null) {
            return;
        }

        final String taskFragmentTag = getTag() + "-task";
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        PromoHistoryTaskFragment task = (PromoHistoryTaskFragment) fragmentManager.findFragmentByTag(taskFragmentTag);

        if (DalApplication.DEBUG) {
            String message = "asyncGetPromoHistory() - task fragment with tag " + taskFragmentTag + " is " + task;
        }

        if ((task == null) || task.isTaskFinished()) {
            // no running task fragment, start a new one
            task = PromoHistoryTaskFragment.newInstance(null, null, 0);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The task is added without a container and found again by its tag, so a later call or
            // a recreated fragment sees the same running task.
            fragmentTransaction.add(task, taskFragmentTag);
            fragmentTransaction.commit();
         }
    }


    /**
     * Needs an existing view, because it looks up views through getView(); reload and the other
     * callers only invoke it once the view is created. The no-history text is hidden first so it
     * does not show under the progress bar or the connection message.
     */
    private void refreshViewState() {
        TextView noHistoryTextView = (TextView) getView().findViewById(R.id.noHistoryTextView);
        noHistoryTextView.setVisibility(View.GONE);

        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        View msgLayout          = getView().findViewById(R.id.msgLayout);

        if (!NetworkStateMonitor.isNetworkAvailable(getContext())) {
            progressBar.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);
            TextView messageTextView = (TextView) getView().findViewById(R.id.msgTextView);
            messageTextView.setText(R.string.no_connection_try_again);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            msgLayout.setVisibility(View.GONE);
            ensureHistoryTask();
        }
    }

    /**
     * Looks up or creates the retained fragment and hands it the adapter's current items. The
     * object reference is usable at once, so setHistory works even though commit only schedules
     * the add. Any exception, such as getActivity returning null after detach, is caught and
     * dropped.
     */
    private void updateRetainedData() {
        try {
            final String dataFragmentTag = getTag() + "-data";
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            RetainedDataFragment retainedDataFragment = (RetainedDataFragment) fragmentManager.findFragmentByTag(dataFragmentTag);

            if (retainedDataFragment == null) {
                retainedDataFragment = new RetainedDataFragment();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(retainedDataFragment, dataFragmentTag);
                fragmentTransaction.commit();
            }

            retainedDataFragment.setHistory(adapter.getItems());
        } catch (Exception e) {
            if (DalApplication.DEBUG) {
                String message = "Exception in updateRetainedDataFragment() " + e;
            }
        }
    }


    @Override
    public void onPause() {
        if (DalApplication.DEBUG) {
            String message = "onPause() - " + this;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DalApplication.DEBUG) {
            String message = "onResume() - " + this;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DalApplication.DEBUG) {
            String message = "onStart() - " + this;
        }
    }

    @Override
    public void onStop() {
        if (DalApplication.DEBUG) {
            String message = "onStop() - " + this;
        }
        super.onStop();
    }

    /**
     * messageResId stays 0 unless the fetch failed while the list is empty. Example: a failure
     * with three rows already shown only hides the progress bar, while a failure with no rows
     * shows the try-again message. A success with zero items shows the no-history text.
     */
    public void onHistoryTaskFinished(DalWebQuery.QueryResult result) {
        if (DalApplication.DEBUG) {
            String message = "onGetPromoHistoryTaskFinished() - " + this;
        }

        int messageResId = 0;

        if (DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response)) {
            @SuppressWarnings("unchecked")
            List<PromoCredit> history = (List<PromoCredit>) result.data;

            // A successful result with null data adds nothing, but the empty-text check below
            // still runs.
            if (history != null) {
                adapter.addItems(history);
                updateRetainedData();
            }

            // The result can arrive after onDestroyView, so each view update is guarded.
            if (getView() != null) {
                TextView noHistoryTextView = (TextView) getView().findViewById(R.id.noHistoryTextView);
                if (adapter.isEmpty()) {
                    noHistoryTextView.setVisibility(View.VISIBLE);
                } else {
                    noHistoryTextView.setVisibility(View.GONE);
                }
            }
        } else {
            if (adapter.isEmpty()) {
                messageResId = R.string.error_try_again;
            }
        }

        View view = getView();

        if (view != null) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            View msgLayout = getView().findViewById(R.id.msgLayout);

            // 0 is the "no message" value, which hides the message layout.
            if (messageResId > 0) {
                TextView messageTextView = (TextView) getView().findViewById(R.id.msgTextView);
                messageTextView.setText(messageResId);
                msgLayout.setVisibility(View.VISIBLE);
            } else {
                msgLayout.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Clears the rows and starts a fresh fetch when the view exists. Before onCreate the adapter
     * is null, so the call does nothing.
     */
    public void reload() {
        if (adapter != null) {
            adapter.clear();

            if (getView() != null) {
                refreshViewState();
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (DalApplication.DEBUG) {
            String message = "onActivityCreated() - " + this;
        }

        // Rows restored from retained data skip the fetch, so a configuration change does not
        // reload the history.
        if (adapter.isEmpty()) {
            refreshViewState();
        }

        ListView historyListView = (ListView) getView().findViewById(R.id.historyListView);
        historyListView.setAdapter(adapter);
        historyListView.setOnItemClickListener(this);

        Button retryButton = (Button) getView().findViewById(R.id.retryButton);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (DalApplication.DEBUG) {
            String message = "onAttach() - " + this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DalApplication.DEBUG) {
            String message = "onCreate() - " + this;
        }

        // Uses the same tag scheme as updateRetainedData. history is null if a retained fragment
        // exists but never received data, and then an empty adapter is used.
        final String dataFragmentTag = getTag() + "-data";
        RetainedDataFragment retainedDataFragment = (RetainedDataFragment) getActivity().getSupportFragmentManager().findFragmentByTag(dataFragmentTag);

        if ((retainedDataFragment != null) && (retainedDataFragment.history != null)) {
            adapter = new HistoryAdapter(getActivity(), retainedDataFragment.history);
        } else {
            adapter = new HistoryAdapter(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retryButton) {
            refreshViewState();
        }
    }

    /**
     * Rows whose credit has no sticker set id do nothing. Otherwise a sticker set holding only the
     * id is passed to the details screen, together with the class name of the hosting activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean debug = DalApplication.DEBUG;
        if (debug) {
            String message = "onItemClick() - position:             " + position;
        }
        if (debug) {
            String message = "onItemClick() - promo (via ListView): " + parent.getItemAtPosition(position);
        }

        PromoCredit promoCredit = (PromoCredit) parent.getItemAtPosition(position);
        if ((promoCredit != null) && (!TextUtils.isEmpty(promoCredit.getStickerSetId()))) {
            DalStickerSet stickerSet = new DalStickerSet();
            stickerSet.setId(promoCredit.getStickerSetId());
            Intent intent = new Intent(getActivity(), StickerSetDetailsActivity.class);
            intent.putExtra("sticker_set",        stickerSet);
            intent.putExtra("parent_class_name",  getActivity().getClass().getName());
            startActivity(intent);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DalApplication.DEBUG) {
            String message = "onCreateView() - " + this;
        }
        // attachToRoot is false because the fragment manager inserts the returned view itself.
        return inflater.inflate(R.layout.history_ui_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        if (DalApplication.DEBUG) {
            String message = "onDestroy() - " + this;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (DalApplication.DEBUG) {
            String message = "onDestroyView() - " + this;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (DalApplication.DEBUG) {
            String message = "onDetach() - " + this;
        }
        super.onDetach();
    }




    /**
     * A Fragment used to retain data across configuration changes.
     */
    public static class RetainedDataFragment extends Fragment {
        /**
         * Read directly by the outer fragment's onCreate; it stays null until setHistory is first
         * called.
         */
        private List<PromoCredit> history;


        public void setHistory(List<PromoCredit> history) {
            this.history = history;
        }


        /**
         * Retaining the instance keeps this object and its history reference through activity
         * recreation, which lets a new PromoHistoryFragment refill its adapter without fetching
         * again.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (DalApplication.DEBUG) {
                String message = TAG;
            }

            // retain this fragment
            setRetainInstance(true);
        }
    }
}
