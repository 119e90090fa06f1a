/*
 * Shows a paged list of sticker sets with an optional promotion banner as the list header,
 * fetching 20 sets per page through a headless StickerSetsTaskFragment added under this fragment's
 * tag plus "-task". A QueryResult given to handleQueryResult is appended to the adapter, sets
 * endReached once a page comes back short, and is stored in a retained RetainedDataFragment under
 * the tag plus "-data". onCreate reads that data back, so a recreated fragment reuses its sets
 * instead of querying again. onCreate builds the adapter that onActivityCreated attaches, so it
 * must run first. Three broadcast receivers, registered in onCreate and unregistered in onDestroy,
 * refresh the adapter when owned, downloaded or deleted sets change.
 */
package com.ixvaza.android.stickers.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.Promoted;
import com.ixvaza.android.model.PromotedStickers;
import com.ixvaza.android.stickers.OwnedSet;
import com.ixvaza.android.ui.custom.LoadMoreListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.List;

/*
 * Stickers gallery fragment
 */
public class StickerSetsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = StickerSetsFragment.class.getSimpleName();

	/**
	 * Registered on the host activity in onCreate and unregistered in onDestroy; each receiver
	 * only touches the adapter.
	 */
	private BroadcastReceiver ownedSetsReceiver;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver deletionReceiver;

	/**
	 * Built in onCreate, either empty or seeded with the retained sets; its item count decides the
	 * next page number.
	 */
	private StickerSetsAdapter adapter;
	/**
	 * Latest promotion returned by a query. It is kept when a later page has none, and it serves
	 * both the header image and clicks on the header row.
	 */
	private Promoted promotion;
	/**
	 * Set once a page returns fewer than 20 sets. It stops further loads and is carried over
	 * through the retained data fragment.
	 */
	private boolean endReached;
	/**
	 * Image view in the list header, found in onActivityCreated; it is null before then.
	 */
	private ImageView promotionImageView;

	/**
	 * Starts a query for the next page unless the end is reached or there is no activity. It never
	 * starts one while an earlier task fragment under the same tag is still running, so repeated
	 * load-more events cannot fire overlapping queries.
	 */
	private void loadNextPage() {
		if (!endReached && getActivity() != null) {
			// check if query task is still running
			String taskFragmentTag = getTag() + "-task";
			FragmentManager fragMan = getActivity().getSupportFragmentManager();
			StickerSetsTaskFragment taskFragment = (StickerSetsTaskFragment) fragMan.findFragmentByTag(taskFragmentTag);
			if (DalApplication.DEBUG) {
				String message = "asyncGetNextPage() - task fragment with tag " + taskFragmentTag + " is " + taskFragment;
			}
			if (taskFragment == null || taskFragment.isQueryFinished()) {

				Bundle extras = getArguments();
				ArrayList<String> categoryIds = extras != null ? extras.getStringArrayList("categories") : null;
				// Pages are 1-based and 20 long: with 40 sets loaded, 40 / 20 + 1 asks for page 3;
				// with none loaded it asks for page 1.
				int pageNo = adapter.getCount() / 20 + 1;
				int limit = 20;
				// Only the tags "new" and "owned", in any case, are passed on as the query type;
				// any other tag queries without a type.
				String type = "new".equalsIgnoreCase(getTag()) || "owned".equalsIgnoreCase(getTag()) ? getTag() : null;

				// The search keyword is always null here. Categories come from the "categories"
				// argument, or are null when the fragment has no arguments.
				taskFragment = StickerSetsTaskFragment.newInstance(categoryIds, pageNo, limit, null, type);
				FragmentTransaction fragTrans = fragMan.beginTransaction();
				fragTrans.add(taskFragment, taskFragmentTag); 
				fragTrans.commit();
			}
		}
	}

	/**
	 * Needs the view to exist. Without network it hides the spinner and shows the no-connection
	 * message area. Otherwise it shows the spinner, hides the message and starts the next page.
	 */
	private void checkConnectionAndLoad() {

		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progressBar);
		View msgLayout = getView().findViewById(R.id.msgLayout);

		if (!NetworkStateMonitor.isNetworkAvailable(getContext())) {
			progress.setVisibility(View.GONE);
			msgLayout.setVisibility(View.VISIBLE);
			TextView msg = (TextView) getView().findViewById(R.id.msgTextView);
			msg.setText(R.string.no_connection_try_again);

		} else {
			progress.setVisibility(View.VISIBLE);
			msgLayout.setVisibility(View.GONE);
			loadNextPage();
		}

	}

	/**
	 * Loads the promotion image into the header view asynchronously and makes the view visible
	 * only once the bitmap arrives, so a failed load leaves the header as the layout defines it. A
	 * null promotion or an empty URL does nothing.
	 */
	private void showPromotion(Promoted aPromo) {
		if (aPromo != null) {
			String imageUrl = aPromo.getImageUrl();
			if (!TextUtils.isEmpty(imageUrl)) {

				com.nostra13.universalimageloader.core.listener.ImageLoadingListener imgLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// not implemented
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// not implemented
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						// not implemented
					}
				};
				ImageLoader.getInstance().displayImage(imageUrl, promotionImageView, imgLoadListener);
			}
		}		
	}

	/**
	 * Creates the retained data fragment on first use and stores the current promotion, adapter
	 * items and end flag in it. The data is set on the object directly, so it does not wait for
	 * the asynchronous commit. Any exception, for example when no activity is attached, is
	 * swallowed, and the data is then simply not retained.
	 */
	private void updateRetainedData() {
		try {
			String retTag = getTag() + "-data";
			FragmentManager fragMan = getActivity().getSupportFragmentManager();
			FragmentTransaction fragTrans;
			RetainedDataFragment retData = (RetainedDataFragment) fragMan.findFragmentByTag(retTag);
			if (retData == null) {
				retData = new RetainedDataFragment();
				fragTrans = fragMan.beginTransaction();
				fragTrans.add(retData, retTag); 
				fragTrans.commit();
			}
			retData.setData(promotion, adapter.getItems(), endReached);
		} catch (Exception e) {
			if (DalApplication.DEBUG) {
				String message = "Exception in updateRetainedDataFragment() " + e;
			}
		}
	}

	/*
	 * Provide data to adapter and display results, pagination and error messages if any
	 */
	public void handleQueryResult(QueryResult queryResult) {
		// Zero means there is no message to show; a string resource id set below makes the message
		// layout visible.
		int msgId = 0;    // where to store possible error messages from query result
		if (DalApplication.DEBUG) {
			String message = "onGetStickerListTaskFinished() - " + this;
		}

		List<DalStickerSet> stickerSets = null;
		Promoted promoted = null;

		// On success the data is a PromotedStickers. A null set list changes nothing and shows no
		// error.
		if (WebQueryResponse.SUCCESS.equals(queryResult.response)) {
			PromotedStickers promotedStickers = (PromotedStickers) queryResult.data;
			promoted = promotedStickers.getPromoted();
			stickerSets = promotedStickers.getStickerSets();
			if (stickerSets != null) {

				if (promoted != null) {
					promotion = promoted;
					showPromotion(promotion);					
				}

				// A short page is taken as the last one: a page of 20 sets keeps paging open,
				// while a page of 19 ends it.
				if (stickerSets.size() < 20) {
					endReached = true;
				}

				adapter.appendSets(stickerSets);
				updateRetainedData();
			}
		} else if (adapter.isEmpty()) {
			// A failed query shows an error only when nothing is listed yet. A failed later page
			// just clears the loading state and leaves the list as it is.
			msgId = R.string.error_try_again;
		}

		// clean up, refresh views
		View root = getView();
		// The view may be gone if the result arrives after it was destroyed; the data updates
		// above still apply in that case.
		if (root != null) {
			LoadMoreListView listView = (LoadMoreListView) root.findViewById(R.id.stickerSetsListView);
			// Clears the list's loading state so that another load-more can be triggered.
			listView.resetLoading();

			ProgressBar progress = (ProgressBar) root.findViewById(R.id.progressBar);
			progress.setVisibility(View.GONE);

			View msgLayout = getView().findViewById(R.id.msgLayout);
			if (msgId > 0) {
				TextView msg = (TextView) getView().findViewById(R.id.msgTextView);
				msg.setText(msgId);
				msgLayout.setVisibility(View.VISIBLE);				
			} else {
				msgLayout.setVisibility(View.GONE);				
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (DalApplication.DEBUG) {
			String message = "onActivityCreated() - " + this
					+ (savedInstanceState == null ? "" : " with saved instance state");
		}

		// setup initial data
		if (adapter.isEmpty()) {
			// Only a fragment with no sets queries on start; sets restored from retained data are
			// shown without a network call.
			checkConnectionAndLoad();
		}

		// add promotion view
		final LoadMoreListView listView = (LoadMoreListView) getView().findViewById(R.id.stickerSetsListView);
		// The header is added before setAdapter. It occupies list position 0, which onItemClick
		// treats as the promotion.
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.sticker_sets_header, listView, false);
		promotionImageView = (ImageView) header.findViewById(R.id.setListPromotionImageView);
		listView.addHeaderView(header);

		// set array adapter
		listView.setAdapter(adapter);

		// implement pagination and item click
		LoadMoreListView.LoadMoreListener loadMoreListener = new LoadMoreListView.LoadMoreListener() {
			// Once the end is reached, a load-more request only resets the list's loading state,
			// so no query is made.
			@Override
			public void onLoadMore() {
				if (!endReached) {
					loadNextPage();
				} else {
					listView.resetLoading();
				}
			}
		};
		listView.setOnLoadMoreListener(loadMoreListener);
		listView.setOnItemClickListener(this);

		// load promotion thumbnail
		showPromotion(promotion);

		// setup retry button
		Button retryButton = (Button) getView().findViewById(R.id.retryButton);
		// The retry button repeats the connection check and load through onClick.
		retryButton.setOnClickListener(this);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (DalApplication.DEBUG) {
			String message = "onAttach() - " + this;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DalApplication.DEBUG) {
			String message = "onCreate() - " + this
					+ (savedInstanceState == null ? "" : " with saved instance state");
		}

		// re-use the sticker sets kept in the retained data fragment, if any
		RetainedDataFragment retData = null;
		// The activity is needed already in onCreate, both to find the retained data and to
		// register the receivers below.
		FragmentManager fragMan = getActivity().getSupportFragmentManager();
		String retTag = getTag() + "-data";
		retData = (RetainedDataFragment) fragMan.findFragmentByTag(retTag);
		// A retained fragment whose data was never set counts as no data, so the list starts empty
		// with paging open.
		if (retData == null || retData.sets == null) {

			promotion = null;
			adapter = new StickerSetsAdapter(getActivity());
			endReached = false;

		} else {

			promotion = retData.promotion;
			// Restores the promotion, sets and end flag saved by updateRetainedData, so paging
			// continues after the retained sets.
			adapter = new StickerSetsAdapter(getActivity(), retData.sets);
			endReached = retData.endReached;

		}

		ownedSetsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DalApplication.DEBUG) {
					String message = Thread.currentThread() + " intent action: " + intent.getAction();
				}

				@SuppressWarnings("unchecked")
				ArrayList<OwnedSet> ownedSets = intent.getParcelableArrayListExtra("owned_sets");
				if (DalApplication.DEBUG) {
					String message = "ownedSets through broadcast intent extra: " + ownedSets;
				}

				if (adapter != null) {
					adapter.updateOwnedState(ownedSets);
				}
			}
		};

		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DalApplication.DEBUG) {
					String message = Thread.currentThread() + " intent action: " + intent.getAction();
				}

				WebQueryResponse response = (WebQueryResponse) intent.getSerializableExtra("query_reponse");
				String result = intent.getStringExtra("download_result");

				// Only a successful response with this exact result text refreshes the list; any
				// other download outcome is ignored.
				if (WebQueryResponse.SUCCESS.equals(response) 
						&& "Successfully downloaded, unpacked and saved sticker set.".equals(result)) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		};

		deletionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DalApplication.DEBUG) {
					String message = Thread.currentThread() + " intent action: " + intent.getAction();
				}

				// A missing extra defaults to true, so a deletion broadcast without a result still
				// refreshes the list.
				boolean result = intent.getBooleanExtra("deletion_result", true);

				if (result) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
		};

		// Each receiver gets its own single-action filter. Each is registered on the activity
		// rather than the fragment, which is why onDestroy unregisters it from the activity.
		IntentFilter ownedFilter = new IntentFilter();
		ownedFilter.addAction("com.ixvaza.android.ACTION_OWNED_SETS_MODIFIED");
		getActivity().registerReceiver(ownedSetsReceiver, ownedFilter);

		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction("com.ixvaza.android.ACTION_STICKER_SET_DOWNLOADED");
		getActivity().registerReceiver(downloadReceiver, downloadFilter);

		IntentFilter deletionFilter = new IntentFilter();
		deletionFilter.addAction("com.ixvaza.android.ACTION_STICKER_SET_DELETED");
		getActivity().registerReceiver(deletionReceiver, deletionFilter);
	}

	/*
	 * Called upon clicking on retry button
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id) {

		case R.id.retryButton:
			checkConnectionAndLoad();
			break;

		default:
			// do nothing
		}
	}

	/*
	 * Called upon clicking on sticker set
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (DalApplication.DEBUG) {
			String message = "onItemClick() - position:           " + position;
		}
		if (DalApplication.DEBUG) {
			String message = "onItemClick() - set (via ListView): " + parent.getItemAtPosition(position);
		}

		DalStickerSet set = (DalStickerSet) parent.getItemAtPosition(position);
		// The header row yields no item at position 0. A click there opens the promoted set, built
		// as a DalStickerSet that carries only the promotion's id, provided the promotion names
		// one.
		if (set == null && position == 0 && promotion != null && !TextUtils.isEmpty(promotion.getStickerSetId())) {
			set = new DalStickerSet();
			set.setId(promotion.getStickerSetId());
		}
		if (set != null) {

			Intent intent = new Intent(getActivity(), StickerSetDetailsActivity.class);
			intent.putExtra("sticker_set", set);

			// The details screen receives the caller's class name, unless the caller is
			// StickerGalleryActivity.
			String parentClassName = getActivity().getClass().getName();
			if (!parentClassName.equals(StickerGalleryActivity.class.getName())) {
				intent.putExtra("parent_class_name", parentClassName);
			}

			startActivity(intent);
		}
	}

	/*
	 * Inflates the fragment's layout without attaching it to the container
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DalApplication.DEBUG) {
			String message = "onCreateView() - " + this
					+ (savedInstanceState == null ? "" : " with saved instance state");
		}

		return inflater.inflate(R.layout.sticker_sets_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		// Unregisters the three receivers registered in onCreate; the null checks skip any
		// receiver that was never created.
		if (ownedSetsReceiver != null) {
			getActivity().unregisterReceiver(ownedSetsReceiver);
		}
		if (downloadReceiver != null) {
			getActivity().unregisterReceiver(downloadReceiver);
		}
		if (deletionReceiver != null) {
			getActivity().unregisterReceiver(deletionReceiver);
		}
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
	 * A headless fragment kept across activity recreation by setRetainInstance. It holds the list
	 * state so that a recreated StickerSetsFragment with the same tag can pick it up in onCreate.
	 * The outer class reads its fields directly.
	 */
	public static class RetainedDataFragment extends Fragment {
		private Promoted promotion;
		private List<DalStickerSet> sets;
		private boolean endReached;

		/**
		 * Stores the references as given; the sets list is the adapter's item list, and no copy is
		 * made here.
		 */
		public void setData(Promoted promo, List<DalStickerSet> sets, boolean endReached) {
			this.promotion = promo;
			this.sets = sets;
			this.endReached = endReached;
		}

		@Override
		public void onCreate(Bundle savedInstance) {
			super.onCreate(savedInstance);
			setRetainInstance(true);
		}
	}

}
