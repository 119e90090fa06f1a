/*
 * Runs one query for a sticker set's details in a retained, headless fragment, using the logged-in
 * account's credentials. It reports the result, or a cancel, to the host activity through
 * WebQueryCallback. newInstance puts the set ID in the arguments, and onCreate reads it and starts
 * the AsyncTask. Because the instance is retained, the task outlives activity recreation. onDetach
 * clears the callback and the next onAttach sets the new activity. The finished flag is set when
 * the task ends either way.
 */
package com.ixvaza.android.stickers.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.model.DalAccount;

/*
 * Task fragment querying the full details of one sticker set (sticker_info)
 */
public class WebQueryTaskFragment extends Fragment {

	// constructor
	public WebQueryTaskFragment() {}

	/**
	 * The set ID goes into the arguments, which the framework keeps when it recreates the
	 * fragment, unlike constructor parameters.
	 */
	public static WebQueryTaskFragment newInstance(String stickerSetId) {
		WebQueryTaskFragment fragment = new WebQueryTaskFragment();

		Bundle args = new Bundle();
		args.putString("stickerSetId", stickerSetId);
		fragment.setArguments(args);

		return fragment;
	}

	/*
	 * Call backs
	 */
	public interface WebQueryCallback {
		public void onWebQueryResult(String queryTag, QueryResult queryResult);	// on finished query
		public void onWebQueryCancelled();
	}

	// member variables
	private Context context;
	private WebQueryCallback callbacks;
	private QueryTask queryTask;
	private boolean finished;

	/**
	 * True once the query has finished or been cancelled.
	 */
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			callbacks = (WebQueryCallback) activity;
			// The application context outlives the activity and is the one the background task
			// uses to reach the session manager.
			context = activity.getApplicationContext();
		}
		catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement WebQueryTaskFragment.WebQueryCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Retained across configuration changes so the running query is not lost.
		setRetainInstance(true);

		// This needs the arguments set by newInstance; a fragment built with the bare constructor
		// has none to read.
		queryTask = new QueryTask(getArguments().getString("stickerSetId"));
		queryTask.execute();
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

	/*
	 * AsyncTask to retrieve the details of a sticker set
	 */
	private class QueryTask extends AsyncTask<Void, Void, QueryResult> {

		private String stickerSetId;

		public QueryTask(String stickerSetId) {
			this.stickerSetId = stickerSetId;
		}

		@Override
		protected QueryResult doInBackground(Void... voids) {
			QueryResult queryResult = new QueryResult();
			// When no account is logged in, the task returns this UNEXPECTED_ERROR result, so the
			// callback never gets null from this path.
			queryResult.response = DalWebQuery.WebQueryResponse.UNEXPECTED_ERROR;

			DalAccount account = DalSessionManager.getInstance(context).getAccount();
			if (account != null) {
				queryResult = DalWebQuery.setStickerInfo(account.getCustomerPassword(), account.getPassword(), stickerSetId);
			}
			return queryResult;
		}

		@Override
		protected void onCancelled() {
			finished = true;
			// While the fragment is detached, callbacks is null and the outcome is dropped.
			// finished is still set, so isFinished reports that the task has ended.
			if (callbacks != null) {
				callbacks.onWebQueryCancelled();
			}
		}

		@Override
		protected void onPostExecute(QueryResult result) {
			finished = true;
			if (callbacks != null) {
				callbacks.onWebQueryResult(getTag(), result);
			}
		}
	}
}
