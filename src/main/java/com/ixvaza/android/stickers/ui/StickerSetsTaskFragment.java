/*
 * Runs one sticker set page query in the background and reports the result to the hosting
 * activity, which must implement Callbacks. newInstance packs the query parameters into arguments,
 * and onCreate reads them and starts a QueryTask at once. The fragment is retained, so the task
 * survives activity recreation, while onAttach and onDetach swap the callback receiver.
 * isQueryFinished lets a caller tell whether a new query may be started under the same tag.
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
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromotedStickers;
import com.ixvaza.android.stickers.StickerStore;

import java.util.ArrayList;
import java.util.List;

/*
 * Task fragment querying a page of sticker sets
 */
public class StickerSetsTaskFragment extends Fragment {

	protected static final String TAG = StickerSetsTaskFragment.class.getSimpleName();

	// constructor
	public StickerSetsTaskFragment() {}

	/**
	 * Keyword and type may be null; they are stored as null arguments and passed on to the query
	 * unchanged.
	 */
	public static StickerSetsTaskFragment newInstance(ArrayList<String> categories, int pageNo, int limit, String keyword, String type) {
		StickerSetsTaskFragment fragment = new StickerSetsTaskFragment();

		Bundle args = new Bundle();
		args.putStringArrayList("categories", categories);
		args.putInt("page", pageNo);
		args.putInt("limit", limit);
		args.putString("searchTerms", keyword);
		args.putString("type", type);
		fragment.setArguments(args);

		return fragment;
	}

	public boolean isQueryFinished() {
		return queryFinished;
	}
	
	/*
	 * Call backs
	 */
	public interface Callbacks {
		/**
		 * Receives the fragment's tag as origin, so the activity can route the result to the
		 * fragment that asked for it. The result may be null.
		 */
		public void onStickerSetsLoaded(String origin, QueryResult results);	// on finished query
		public void onQueryStarted();							// on start of query
		public void onQueryCancelled();
	}

	// member variables
	private Context context;
	private Callbacks callbacks; 
	private QueryTask queryTask;
	/**
	 * Set on completion or on cancellation; it stays false while the task runs.
	 */
	private boolean queryFinished;

	/*
	 * Keep the hosting activity as callback receiver and its application context
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Attaching to an activity that does not implement Callbacks fails at once with a
			// clearer message.
			callbacks = (Callbacks) activity;
			// The application context outlives the activity, so it stays usable by the running
			// task after the activity is recreated.
			context = activity.getApplicationContext();
		}
		catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement StickerSetsTaskFragment.Callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Because the fragment is retained, onCreate runs once per instance, and the query is
		// started only once even across configuration changes.
		setRetainInstance(true);

		ArrayList<String> categories = getArguments().getStringArrayList("categories");
		// The defaults of page 1 and limit 15 apply only when the arguments lack these keys;
		// newInstance always sets them.
		int page = getArguments().getInt("page", 1);
		int limit = getArguments().getInt("limit", 15);
		String  keyword = getArguments().getString("searchTerms");
		String type = getArguments().getString("type");

		queryTask = new QueryTask(categories, page, limit, keyword, type);
		queryTask.execute();
	}

	@Override
	public void onDetach() {
		// A result that arrives while the fragment is detached is not delivered, though
		// queryFinished is still set.
		callbacks = null;
		super.onDetach();
	}

	/*
	 * AsyncTask to retrieve list of sticker sets and all sticker icons
	 */
	private class QueryTask extends AsyncTask<Void, Void, QueryResult> {

		private ArrayList<String> categories;
		private int page;
		private int limit;
		private String searchTerms;
		private String type;

		public QueryTask(ArrayList<String> categories, int page, int limit, String searchTerms, String type) {
			this.categories = categories;
			this.page = page;
			this.limit = limit;
			this.searchTerms = searchTerms;
			this.type = type;
		}

		@Override
		protected QueryResult doInBackground(Void... voids) {
			QueryResult queryResult = null;

			DalSessionManager sessionManager = DalSessionManager.getInstance(context);
			DalAccount account = sessionManager.getAccount();
			// Without a signed-in account nothing is queried, and the result is null.
			if (account != null) {
				// post sticker list query to server
				queryResult = DalWebQuery.getStickerList(
						account.getCustomerPassword(), account.getPassword(), 
						categories, page, limit, searchTerms, type);

				// succeeded, now also download the sticker icons
				if (WebQueryResponse.SUCCESS.equals(queryResult.response)) {
					PromotedStickers promotedStickers = (PromotedStickers) queryResult.data;
					List<DalStickerSet> stickerSets = promotedStickers.getStickerSets();
					// Icons for the page are downloaded in the background, before the result is
					// returned, so the callback fires only after this call returns.
					StickerStore.downloadIcons(context, account.getCustomerPassword(), account.getPassword(), stickerSets);
					// The owned-state update is flagged true only for the "owned" listing.
					if ("owned".equals(type)) {
						StickerStore.updateOwnedFromSets(context, account.getCustomerPassword(), stickerSets, true);
					} else {
						StickerStore.updateOwnedFromSets(context, account.getCustomerPassword(), stickerSets, false);
					}
				}
			}
			return queryResult;
		}

		@Override
		protected void onCancelled() {
			// Marking the query finished on cancel lets the next load start a new task.
			queryFinished = true;
			if (callbacks != null) {
				// notify activity
				callbacks.onQueryCancelled();
			}
		}

		@Override
		protected void onPreExecute() {
			if (callbacks != null) {
				// notify activity
				callbacks.onQueryStarted();
			}
		}

		@Override
		protected void onPostExecute(QueryResult result) {
			// Set before notifying, so the callback already sees this query as finished.
			queryFinished = true;
			// pass along results
			if (callbacks != null) {
				// notify activity
				callbacks.onStickerSetsLoaded(getTag(), result);
			}
		}
	}
}
