/*
 * Shows the sticker categories as a tappable list, with a progress bar while loading and a message
 * area with a retry button. When the view is built and no categories are held yet, it checks the
 * network and then adds a headless CategoriesTaskFragment to run the query. A finished query
 * reaches handleQueryResult, which keeps the names in the categories field and fills the list, or
 * shows an error. Tapping a row opens StickerCategoryActivity for that category; retry repeats the
 * connection check and load.
 */
package com.ixvaza.android.stickers.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;

import java.util.ArrayList;
import java.util.List;

/*
 * Sticker gallery tab listing the sticker categories; a category opens StickerCategoryActivity
 */
public class CategoriesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	// The categories survive a detach / attach of the tab, as the fragment instance does.
	private ArrayList<String> categories;

	/**
	 * Starts the categories query unless a task with this fragment's tag is still running.
	 */
	private void loadCategories() {
		// The task is tagged from this fragment's tag, so a fragment tagged "stickers" looks for
		// "stickers-task", and several category tabs get separate tasks.
		String taskFragmentTag = getTag() + "-task";
		FragmentManager fragMan = getActivity().getSupportFragmentManager();
		CategoriesTaskFragment taskFragment = (CategoriesTaskFragment) fragMan.findFragmentByTag(taskFragmentTag);
		// A task that is still running is left alone, so pressing retry or recreating the view
		// does not start a second query; a new task starts its query from its own onCreate.
		if (taskFragment == null || taskFragment.isFinished()) {
			taskFragment = new CategoriesTaskFragment();
			FragmentTransaction fragTrans = fragMan.beginTransaction();
			fragTrans.add(taskFragment, taskFragmentTag);
			fragTrans.commit();
		}
	}

	private void checkConnectionAndLoad() {
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progressBar);
		View msgLayout = getView().findViewById(R.id.msgLayout);

		// With no network, the progress bar is hidden and the message and retry button are shown
		// instead of loading.
		if (!NetworkStateMonitor.isNetworkAvailable(getContext())) {
			progress.setVisibility(View.GONE);
			msgLayout.setVisibility(View.VISIBLE);
			TextView msg = (TextView) getView().findViewById(R.id.msgTextView);
			msg.setText(R.string.no_connection_try_again);
		} else {
			progress.setVisibility(View.VISIBLE);
			msgLayout.setVisibility(View.GONE);
			loadCategories();
		}
	}

	/**
	 * Shows the categories of a finished query (a list of category names), or its error.
	 */
	public void handleQueryResult(QueryResult result) {
		// A value of 0 means no message; resource IDs are positive, so the check further down is
		// msgId > 0.
		int msgId = 0;
		// The result counts as a success only when it is non-null, its response is SUCCESS and its
		// data is a List. Each element is turned into text with String.valueOf, so a null element
		// shows as "null".
		if (result != null && WebQueryResponse.SUCCESS.equals(result.response) && result.data instanceof List) {
			categories = new ArrayList<String>();
			for (Object category : (List<?>) result.data) {
				categories.add(String.valueOf(category));
			}
			// An empty list is still a success: the list is cleared and a "no categories" message
			// is shown.
			if (categories.isEmpty()) {
				msgId = R.string.no_sticker_categories;
			}
		} else {
			// On an error, categories keeps its earlier value, so names loaded before stay on
			// screen under the error message.
			msgId = R.string.error_try_again;
		}

		// The view is null while the fragment has no view. The names are still stored, and
		// onActivityCreated shows them when the view is rebuilt.
		View root = getView();
		if (root != null) {
			showCategories();
			((ProgressBar) root.findViewById(R.id.progressBar)).setVisibility(View.GONE);
			View msgLayout = root.findViewById(R.id.msgLayout);
			if (msgId > 0) {
				((TextView) root.findViewById(R.id.msgTextView)).setText(msgId);
				msgLayout.setVisibility(View.VISIBLE);
			} else {
				msgLayout.setVisibility(View.GONE);
			}
		}
	}

	private void showCategories() {
		ListView listView = (ListView) getView().findViewById(R.id.categoriesListView);
		// Before any result the adapter gets an empty list, so it is never given null.
		List<String> shown = categories != null ? categories : new ArrayList<String>();
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.sticker_categories_row, R.id.categoryTextView, shown));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sticker_categories_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView listView = (ListView) getView().findViewById(R.id.categoriesListView);
		listView.setOnItemClickListener(this);
		Button retryButton = (Button) getView().findViewById(R.id.retryButton);
		retryButton.setOnClickListener(this);

		// A non-null list means an earlier load finished on this same instance, so the rows are
		// shown again without a new query.
		if (categories == null) {
			checkConnectionAndLoad();
		} else {
			showCategories();
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.retryButton) {
			checkConnectionAndLoad();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows hold the category strings given to the ArrayAdapter, so the item at the tapped
		// position is the category name.
		String category = (String) parent.getItemAtPosition(position);
		if (category != null) {
			Intent intent = new Intent(getActivity(), StickerCategoryActivity.class);
			intent.putExtra("category", category);
			intent.putExtra("parent_class_name", getActivity().getClass().getName());
			startActivity(intent);
		}
	}
}
