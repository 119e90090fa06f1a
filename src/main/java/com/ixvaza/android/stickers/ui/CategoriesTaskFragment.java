package com.ixvaza.android.stickers.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;

/*
 * Task fragment querying the sticker categories (sticker_categories)
 */
public class CategoriesTaskFragment extends Fragment {

	// constructor
	public CategoriesTaskFragment() {}

	/*
	 * Call backs
	 */
	public interface CategoriesTaskCallbacks {
		public void onStickerCategoriesTaskFinished(String fragmentTag, QueryResult result);
	}

	// member variables
	private CategoriesTaskCallbacks callbacks;
	/**
	 * Set only in onPostExecute, on the main thread. It is never reset, since each query uses a
	 * new fragment.
	 */
	private boolean finished;

	/**
	 * True once the query has finished; a new query may then start.
	 */
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement CategoriesTaskCallbacks.
			callbacks = (CategoriesTaskCallbacks) activity;
		}
		catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement CategoriesTaskFragment.CategoriesTaskCallbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Retained across configuration changes so the running query is not lost.
		setRetainInstance(true);

		// The fragment is retained, so onCreate runs once and each fragment runs exactly one
		// query.
		new QueryTask().execute();
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

	private class QueryTask extends AsyncTask<Void, Void, QueryResult> {

		@Override
		protected QueryResult doInBackground(Void... voids) {
			return DalWebQuery.getStickerCategories();
		}

		@Override
		protected void onPostExecute(QueryResult result) {
			// This is set before the callback, so a loadCategories triggered from the callback
			// sees this task as finished.
			finished = true;
			if (callbacks != null) {
				// If no activity is attached, the result is dropped. finished is still true, so
				// the next load starts a new query.
				callbacks.onStickerCategoriesTaskFinished(getTag(), result);
			}
		}
	}
}
