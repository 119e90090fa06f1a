package com.ixvaza.android.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.chat.ChatDatabaseHelper;

/**
 * Runs the conversations query for the hosting activity without a UI of its own. The activity must
 * implement Callbacks.
 */
public class MsgThreadsCursorFragment extends Fragment {

	private final static String TAG = MsgThreadsCursorFragment.class
			.getSimpleName();

	public static interface Callbacks {

		/**
		 * Provides the callback to the implementing class to return the Cursor
		 * object that results from running a query for extracting rows from the
		 * db.
		 * 
		 * @param cur
		 *            The Cursor object that results from running a query for
		 *            extracting rows from the db
		 */
		public void onThreadsLoaded(Cursor cur);

		public void onLoadStarted();
	}

	/** A reference to the calling activity implementing the Callbacks. */
	private Callbacks callbacks;

	/**
	 * The application context of the activity that created this fragment.
	 */
	private Context appContext;

	/** Set to true when the task is complete (just for polling). */
	private boolean loaded;

	/**
	 * Part of the public interface of this class. Outside classes can poll this
	 * at any time on the fragment to check if the task completed.
	 */
	public boolean isLoaded() {
		// Outside classes use this to decide whether a finished loader should be replaced by a new
		// one.
		return loaded;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails fast with a clearer message when the host does not implement Callbacks.
			callbacks = (Callbacks) activity;
			// The application context outlives the activity, so the background query does not hold
			// the activity.
			appContext = activity.getApplicationContext();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MsgThreadsCursorTaskFragment.Callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment across configuration changes, so a running task is not restarted or
		// lost.
		setRetainInstance(true);

		// start load threads task here
		new LoadThreadsTask().execute();
	}

	@Override
	public void onDetach() {
		// Cleared so that a task finishing later does not call into a detached activity.
		callbacks = null;

		super.onDetach();
	}

	private class LoadThreadsTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... arg0) {
			return ChatDatabaseHelper.getInstance(appContext)
					.getConversationsCursor();
		}

		@Override
		protected void onPostExecute(Cursor result) {

			// Marked as loaded even if nobody is listening for the result
			loaded = true;
			// When nobody is listening, the cursor is handed to no one.
			if (callbacks != null) {
				callbacks.onThreadsLoaded(result);
			}
		}

		@Override
		protected void onPreExecute() {
			if (callbacks != null) {
				callbacks.onLoadStarted();
			}
		}

	}
}
