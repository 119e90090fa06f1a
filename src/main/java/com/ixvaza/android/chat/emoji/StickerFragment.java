/*
 * Shows a sticker picker made of a tab bar and a grid. The tabs are recent stickers, each owned
 * sticker set and a gallery entry, and the grid shows whatever the selected tab holds. Tab changes
 * go through loadTab, which fills the grid adapter from the recent-sticker list or from a set's
 * downloaded files; a set with no files gets an overlay with a download button that starts a
 * service instead. Three broadcast receivers registered in onActivityCreated rebuild the tabs,
 * reload a finished set or refresh recents, and owned-set updates that arrive while stopped wait
 * in pendingOwnedSets until onStart. Scrolling the grid slides the tab bar away, a timer task
 * brings it back a second after scrolling stops, and tapping a grid item reports a name to the
 * hosting activity through Callbacks.
 */
package com.ixvaza.android.chat.emoji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.StickerDownloader;
import com.ixvaza.android.image.ImageLoader;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.stickers.OwnedSet;
import com.ixvaza.android.stickers.StickerSetService;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.stickers.ui.StickerGalleryActivity;
import com.ixvaza.android.util.StorageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StickerFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, TabHost.OnTabChangeListener, View.OnClickListener {

	/**
	 * Tab tags are set names plus "recents_tab" and "gallery_tab"; onTabChanged, loadTab and the
	 * receivers all compare against these tags.
	 */
	private TabHost tabHost;
	private ImageLoader imageLoader;
	private StickerGridAdapter stickerAdapter;
	/**
	 * One background timer runs every GridScrollTimerTask; onDestroyView cancels it.
	 */
	private Timer scrollTimer;
	/**
	 * Holds the most recently scheduled restore task, so a new scroll can cancel it and keep the
	 * tab bar hidden.
	 */
	private TimerTask scrollTask;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver ownedSetsReceiver;
	private BroadcastReceiver recentsReceiver;
	private DisplayImageOptions displayOptions;
	/**
	 * True between onStart and onStop; the owned-sets receiver reads it to decide whether to
	 * rebuild tabs now or later.
	 */
	private boolean resumed;
	/**
	 * Holds the latest owned-set list received while stopped. Each later broadcast replaces it,
	 * and onStart applies it and then clears it.
	 */
	private List<OwnedSet> pendingOwnedSets;

	/**
	 * The hosting activity, cast in onAttach and called from onItemClick.
	 */
	private Callbacks callbacks;
	private static final String TAG = StickerFragment.class.getSimpleName();

	/**
	 * Implemented by the hosting activity; it receives "entryName.png" for a resource item or
	 * "parentDir/fileName" for a file item.
	 */
	public interface Callbacks {
		void onStickerSelected(String strStickerName);
	}

	@Override
	public void onPause() {
		if( DalApplication.DEBUG ) {
			String message = "onPause() - " + this;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if( DalApplication.DEBUG ) {
			String message = "onResume() - " + this;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		if( DalApplication.DEBUG ) {
			String message = "onStart() - " + this;
		}
		// Owned-set changes broadcast while stopped are applied before the fragment is marked
		// active, so only the newest list is used and tabs are rebuilt once.
		if( pendingOwnedSets != null ) {
			refreshTabs( pendingOwnedSets );
			pendingOwnedSets = null;
		}
		resumed = true;
		// Paired with decrementActiveClients in onStop; every start must be matched by one stop so
		// the shared count stays balanced.
		ImageLoader.incrementActiveClients();
	}

	@Override
	public void onStop() {
		resumed = false;
		ImageLoader.decrementActiveClients();
		if( DalApplication.DEBUG ) {
			String message = "onStop() - " + this;
		}
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated( savedInstanceState );
		if( DalApplication.DEBUG ) {
			String message = "onActivityCreated() - " + this;
		}
		// Pixel size of one grid cell; the ImageLoader below decodes grid images for this size.
		int convertedStickerWidth = getResources().getDimensionPixelSize( R.dimen.sticker_grid_element_width );
		int convertedStickerHeight = getResources().getDimensionPixelSize( R.dimen.sticker_grid_element_height );
		if( DalApplication.DEBUG ) {
			String message = "Converted R.dimen.sticker_grid_element_width: " + convertedStickerWidth + " Converted R.dimen.sticker_grid_element_height: " + convertedStickerHeight;
		}
		imageLoader = new ImageLoader( getActivity(), convertedStickerWidth, convertedStickerHeight );
		stickerAdapter = new StickerGridAdapter( getActivity() );
		// The grid and tab host are found through the activity, not through this fragment's view,
		// so they must be in the activity's hierarchy by now.
		GridView stickerGridView = (GridView) getActivity().findViewById( R.id.stickerGridView );
		stickerGridView.setAdapter( stickerAdapter );
		stickerGridView.setOnScrollListener( this );
		stickerGridView.setOnItemClickListener( this );
		tabHost = (TabHost) getActivity().findViewById( R.id.stickerSetsTabHost );
		tabHost.setup();
		// Passing null makes refreshTabs read the owned sets from StickerStore.
		refreshTabs( null );
		scrollTimer = new Timer();
		// The timer lives until onDestroyView() cancels it. After cancel() it rejects new schedules, so
		// onScrollStateChanged must not run after onDestroyView().
		scrollTask = null;

		// When started, this rebuilds the tabs at once; when stopped, it keeps the list for
		// onStart.
		ownedSetsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent broadcastIntent ) {
				if( DalApplication.DEBUG ) {
					String message = Thread.currentThread() + " intent action: " + broadcastIntent.getAction();
				}
				ArrayList<OwnedSet> ownedSets = broadcastIntent.getParcelableArrayListExtra( "owned_sets" );
				if( DalApplication.DEBUG ) {
					String message = "ownedSets through broadcast intent extra: " + ownedSets;
				}
				if( resumed )
					refreshTabs( ownedSets );
				else
					pendingOwnedSets = ownedSets;
			}
		};
		IntentFilter ownedSetsReceiverIntentFilter = new IntentFilter();
		ownedSetsReceiverIntentFilter.addAction( "com.ixvaza.android.ACTION_OWNED_SETS_MODIFIED" );
		// Registered on the activity, so onDestroyView unregisters it through getActivity().
		getActivity().registerReceiver( ownedSetsReceiver, ownedSetsReceiverIntentFilter );
		// When the finished set is the tab on screen, this reloads the grid from the new files; it
		// then shows a toast if anything failed.
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent broadcastIntent ) {
				if( DalApplication.DEBUG ) {
					String message = Thread.currentThread() + " intent action: " + broadcastIntent.getAction();
				}
				String strCompletedDownloadSet = broadcastIntent.getStringExtra( "sticker_set" );
				com.ixvaza.android.http.DalWebQuery.WebQueryResponse downloadResult = (com.ixvaza.android.http.DalWebQuery.WebQueryResponse) broadcastIntent.getSerializableExtra( "query_reponse" );
				String downloadDetailedResult = broadcastIntent.getStringExtra( "download_result" );
				String strCurrentTab = tabHost.getCurrentTabTag();
				if( DalApplication.DEBUG ) {
					String message = Thread.currentThread() + " current sticker set tab: " + strCurrentTab;
				}
				// The broadcast must carry a "sticker_set" extra, because equals is called on it.
				if( strCompletedDownloadSet.equals( strCurrentTab ) ) {
					loadStickerSet( strCompletedDownloadSet );
				}
				// A SUCCESS response still shows the save-error toast unless the detailed result
				// is exactly this message; any other response shows the retrieval-error toast.
				if( DalWebQuery.WebQueryResponse.SUCCESS.equals( downloadResult ) ) {
					if( !"Successfully downloaded, unpacked and saved sticker set.".equals( downloadDetailedResult ) )
						Toast.makeText( context, R.string.sticker_set_save_error, Toast.LENGTH_LONG ).show();
				} else {
					Toast.makeText( context, R.string.sticker_set_retrieval_error, Toast.LENGTH_LONG ).show();
				}
			}
		};
		IntentFilter downloadReceiverIntentFilter = new IntentFilter();
		downloadReceiverIntentFilter.addAction( "com.ixvaza.android.ACTION_STICKER_SET_DOWNLOADED" );
		getActivity().registerReceiver( downloadReceiver, downloadReceiverIntentFilter );
		// Recents changes reload the grid only while the recents tab is showing. Other tabs see
		// the change later, because loadTab reads the recent list again each time recents is
		// selected.
		recentsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent broadcastIntent ) {
				if( DalApplication.DEBUG ) {
					String message = Thread.currentThread() + " intent action: " + broadcastIntent.getAction();
				}
				String strCurrentTab = tabHost.getCurrentTabTag();
				if( DalApplication.DEBUG ) {
					String message = Thread.currentThread() + " current sticker set tab: " + strCurrentTab;
				}
				if( "recents_tab".equals( strCurrentTab ) ) {
					loadTab( "recents_tab" );
				}
			}
		};
		IntentFilter recentsReceiverIntentFilter = new IntentFilter();
		recentsReceiverIntentFilter.addAction( "com.ixvaza.android.ACTION_RECENT_STICKERS_MODIFIED" );
		getActivity().registerReceiver( recentsReceiver, recentsReceiverIntentFilter );
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach( activity );
		if( DalApplication.DEBUG ) {
			String message = "onAttach() - " + this;
		}
		try {
			// Fails early with a clearer message when the host activity does not implement
			// Callbacks.
			callbacks = (Callbacks) activity;
		} catch( ClassCastException cce ) {
			throw new ClassCastException( activity.toString() + " must implement StickerFragment.Callbacks" );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		if( DalApplication.DEBUG ) {
			String message = "onCreate() - " + this;
		}
		// Options for the store icon on the download overlay. The generic icon shows while
		// loading, for an empty URI and on failure. RGB_565 uses two bytes per pixel instead of
		// four for ARGB_8888.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading( R.drawable.generic_sticker_icon_store );
		builder.showImageForEmptyUri( R.drawable.generic_sticker_icon_store );
		builder.showImageOnFail( R.drawable.generic_sticker_icon_store );
		builder.cacheInMemory( true );
		builder.cacheOnDisk( true );
		builder.imageScaleType( ImageScaleType.EXACTLY );
		builder.bitmapConfig( Bitmap.Config.RGB_565 );
		displayOptions = builder.build();
	}

	@Override
	public void onDestroy() {
		if( DalApplication.DEBUG ) {
			String message = "onDestroy() - " + this;
		}
		super.onDestroy();
	}

	/**
	 * Unregisters the three receivers registered in onActivityCreated() and stops the hide/show timer. Each
	 * receiver must be unregistered exactly once, or the activity leaks it.
	 */
	@Override
	public void onDestroyView() {
		// Cancelling the timer also drops any pending tab-bar restore task.
		if( scrollTimer != null ) {
			scrollTimer.cancel();
		}
		// The null checks cover a view destroyed before onActivityCreated registered the
		// receivers.
		if( downloadReceiver != null )
			getActivity().unregisterReceiver( downloadReceiver );
		if( ownedSetsReceiver != null )
			getActivity().unregisterReceiver( ownedSetsReceiver );
		if( recentsReceiver != null )
			getActivity().unregisterReceiver( recentsReceiver );
		if( DalApplication.DEBUG ) {
			String message = "onDestroyView() - " + this;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		if( DalApplication.DEBUG ) {
			String message = "onDetach() - " + this;
		}
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if( DalApplication.DEBUG ) {
			String message = "onCreateView() - " + this;
		}
		// Returning null with no container means the fragment has no view, while onActivityCreated() still looks
		// up the grid and tab host through the activity.
		if( container == null )
			return null;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate( R.layout.sticker_fragment, container, false );
	}

	/**
	 * A set only shows stickers when StickerStore lists it as downloaded and its directory yields
	 * at least one member file; otherwise the grid is emptied and the download overlay appears.
	 */
	private void loadStickerSet(String strStickerSetName) {
		File[] stickerFiles = null;
		if( StickerStore.getDownloadedSetIds( getActivity() ).contains( strStickerSetName ) )
			stickerFiles = StorageUtil.getStickerSetMemberFiles( getActivity(), strStickerSetName, true, true );
		if( stickerFiles == null || stickerFiles.length == 0 ) {
			// Clears the grid so stickers from the previous tab do not remain under the overlay.
			stickerAdapter.setItems( new Object[] {} );
			showDownloadLayout( strStickerSetName );
		} else {
			hideDownloadLayout();
			stickerAdapter.setItems( stickerFiles );
		}
	}

	/**
	 * Rebuilds every tab from scratch: recents first, then each owned set in list order, then
	 * gallery last. For example, sets A (owned) and B (not owned) give the tabs recents, A and
	 * gallery, a count of 3.
	 */
	private void refreshTabs( List<OwnedSet> ownedSets ) {
		// The listener is detached during the rebuild so tab changes caused by clearing and adding
		// tabs do not reach onTabChanged and loadTab.
		tabHost.setOnTabChangedListener( null );
		tabHost.clearAllTabs();
		DalAccount account = DalSessionManager.getInstance( getActivity() ).getAccount();
		// Without an account user name, StickerStore is queried with an empty account id.
		String accountId = "";
		if( account != null && account.getUserName() != null )
			accountId = account.getUserName();
		if( ownedSets == null )
			ownedSets = StickerStore.getOwnedSets( getActivity(), accountId );
		File stickerRootDirectory = StorageUtil.getStickerSetStorageLocation( getActivity() );
		addTab( null, "recents_tab" );
		for( OwnedSet currentSet : ownedSets ) {
			if( currentSet.owned )
				addTab( stickerRootDirectory, currentSet.setName );
		}
		addTab( null, "gallery_tab" );
		tabHost.setOnTabChangedListener( this );
		List<File> recentStickers = StickerStore.getRecentStickers( getActivity(), accountId );
		// A tab count of 2 means only recents and gallery exist. With 3 or more tabs and no recent
		// stickers, setCurrentTab(1) selects the first owned set, and the re-attached listener
		// loads it. In every other case recents loads, even if it is empty.
		boolean recentsNotEmpty = recentStickers != null && !recentStickers.isEmpty();
		// Without recent stickers, open the first owned set if there is one
		if( tabHost.getTabWidget().getTabCount() != 2 && !recentsNotEmpty )
			tabHost.setCurrentTab( 1 );
		else
			loadTab( "recents_tab" );
	}

	/**
	 * Fills the grid for a tab tag. Recents reads the current account's recent files afresh each
	 * time, and any other tag is treated as a sticker set name.
	 */
	private void loadTab(String setName) {
		if( "recents_tab".equals( setName ) ) {
			// The recents tab never shows the download overlay.
			hideDownloadLayout();
			DalAccount account = DalSessionManager.getInstance( getActivity() ).getAccount();
			String accountId = "";
			if( account != null && account.getUserName() != null )
				accountId = account.getUserName();
			List<File> recentStickers = StickerStore.getRecentStickers( getActivity(), accountId );
			// The adapter gets an array snapshot, so later changes to the list do not show until
			// the next load.
			File[] recentStickerFiles = recentStickers.toArray( new File[] {} );
			if( recentStickerFiles != null && recentStickerFiles.length > 0 )
				stickerAdapter.setItems( recentStickerFiles );
			else
				stickerAdapter.setItems( new Object[] {} );
		} else {
			loadStickerSet( setName );
		}
	}

	/**
	 * Recents and gallery use the sticker_tab layout, and set tabs use sticker_tab_v2. The tag is
	 * the set name, which onTabChanged later receives as tabId. Each tab's content is an empty
	 * view because the stickers appear in the grid outside the TabHost.
	 */
	private void addTab(File stickerRootDirectory, String setName) {
		Drawable tabDrawable;
		View tabView;
		if( "recents_tab".equals( setName ) || "gallery_tab".equals( setName ) )
			tabView = LayoutInflater.from( tabHost.getContext() ).inflate( R.layout.sticker_tab, tabHost.getTabWidget(), false );
		else
			tabView = LayoutInflater.from( tabHost.getContext() ).inflate( R.layout.sticker_tab_v2, tabHost.getTabWidget(), false );
		tabDrawable = createTabIcon( stickerRootDirectory, setName );
		ImageView imageView = (ImageView) tabView.findViewById( R.id.stickerBarTabImageView );
		imageView.setImageDrawable( tabDrawable );
		String id = setName;
		TabHost.TabSpec spec = tabHost.newTabSpec( id );
		spec.setIndicator( tabView );
		spec.setContent( new EmptyTabContentFactory( getActivity() ) );
		tabHost.addTab( spec );
	}

	/**
	 * Gallery gets a single drawable with no states. Recents gets a pair of resource drawables. A
	 * set reads icon_normal.png and icon_selected.png from its own directory, for example
	 * <root>/cats/icon_normal.png for set "cats".
	 */
	private Drawable createTabIcon(File stickerRootDirectory, String setName) {
		if( "gallery_tab".equals( setName ) )
			return ContextCompat.getDrawable( getActivity(), R.drawable.ic_action_new );
		Drawable imageNormal, imageSelected;
		if( "recents_tab".equals( setName ) ) {
			imageNormal = ContextCompat.getDrawable( getActivity(), R.drawable.ic_tab_recent_stickers_unselected );
			imageSelected = ContextCompat.getDrawable( getActivity(), R.drawable.ic_tab_recent_calls_selected );
		} else {
			File      imageNormalFile   = new File( stickerRootDirectory, setName + File.separator + "icon_normal.png" );
			File      imageSelectedFile = new File( stickerRootDirectory, setName + File.separator + "icon_selected.png" );
			imageNormal = new BitmapDrawable( getResources(), imageNormalFile.getAbsolutePath() );
			imageSelected = new BitmapDrawable( getResources(), imageSelectedFile.getAbsolutePath() );
		}
		// StateListDrawable uses the first entry whose states match, so the empty state set must
		// come last as the fallback.
		StateListDrawable states = new StateListDrawable();
		states.addState( new int[] { android.R.attr.state_selected }, imageSelected );
		states.addState( new int[] { android.R.attr.state_pressed }, imageSelected );
		states.addState( new int[] { android.R.attr.state_focused }, imageSelected );
		states.addState( new int[] {}, imageNormal );
		return states;
	}

	@SuppressLint("InflateParams")
	private void showDownloadLayout(String stickerSetName) {
		// Reuses the overlay if it is already in the layout; otherwise it inflates the overlay
		// once and adds it. Its bottom margin equals the tab height, which keeps the tab bar
		// uncovered.
		RelativeLayout fragmentLayout = (RelativeLayout) getActivity().findViewById( R.id.stickerFragmentLayout );
		View downloadStickerSetLayout = fragmentLayout.findViewById( R.id.downloadStickerSetLayout );
		if( downloadStickerSetLayout == null ) {
			downloadStickerSetLayout = LayoutInflater.from( getActivity() ).inflate( R.layout.download_sticker_set_layout, null );
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
			int stickerButtonSizeHeightPixels = getResources().getDimensionPixelSize( R.dimen.sticker_tab_height );
			int widthPixels = 0;
			int heightPixels = 0;
			int rightPixels = 0;
			int bottomPixels = stickerButtonSizeHeightPixels;
			layoutParams.setMargins( widthPixels, heightPixels, rightPixels, bottomPixels );
			downloadStickerSetLayout.setLayoutParams( layoutParams );
			fragmentLayout.addView( downloadStickerSetLayout );
		}
		if( DalApplication.DEBUG ) {
			String message = "Initializing the layout for downloading sticker set " + stickerSetName;
		}
		final String iconStoreUrl = StickerDownloader.buildStickerUrl( stickerSetName, "icon_store.png" );
		// The store icon loads only after the image view has been laid out, so the loader sees its
		// real size. The listener removes itself after its first call.
		if( iconStoreUrl != null ) {
			final ImageView imageView = (ImageView) downloadStickerSetLayout.findViewById( R.id.downloadStickerSetImageView );
			ViewTreeObserver imageViewObserver = imageView.getViewTreeObserver();
			ViewTreeObserver.OnGlobalLayoutListener globalLayoutObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					if( DalApplication.DEBUG ) {
						String message = "onGlobalLayout() - downloadStickerSetImageView width: " + imageView.getWidth() + ", height: " + imageView.getHeight();
					}
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage( iconStoreUrl, imageView, displayOptions );
					// removeOnGlobalLayoutListener exists from API 16; older versions use the
					// older method name.
					if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN )
						imageView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
					else
					    imageView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
				}
			};
			imageViewObserver.addOnGlobalLayoutListener( globalLayoutObserver );
		}
		Button downloadStickerSetButton = (Button) downloadStickerSetLayout.findViewById( R.id.downloadStickerSetButton );
		// The set name travels on the button tag and is read back in onClick.
		downloadStickerSetButton.setTag( stickerSetName );
		downloadStickerSetButton.setOnClickListener( this );
		// If the service is already downloading this set, the progress bar shows instead of the
		// button, so reopening the tab mid-download does not offer a second start.
		if( StickerSetService.isActive( stickerSetName, null ) )
			setDownloadVisibility( View.GONE, downloadStickerSetButton );
		else
			setDownloadVisibility( View.VISIBLE, downloadStickerSetButton );
	}

	/**
	 * Removes the overlay from the layout, so the next showDownloadLayout inflates it again. Does
	 * nothing when the overlay is absent.
	 */
	private void hideDownloadLayout() {
		ViewGroup fragmentLayout = (ViewGroup) getActivity().findViewById( R.id.stickerFragmentLayout );
		View downloadStickerSetLayout = fragmentLayout.findViewById( R.id.downloadStickerSetLayout );
		if( downloadStickerSetLayout != null ) {
			fragmentLayout.removeView( downloadStickerSetLayout );
		}
	}

	/**
	 * The button and the progress bar always get opposite visibility. The progress bar is found
	 * through the activity and is skipped when it is absent.
	 */
	private void setDownloadVisibility(int visibility, View downloadStickerSetButton) {
		downloadStickerSetButton.setVisibility( visibility );
		ProgressBar downloadStickerSetProgressBar = (ProgressBar) getActivity().findViewById( R.id.downloadStickerSetProgressBar );
		if( downloadStickerSetProgressBar != null ) {
			int progressBarVisibility;
			if( visibility == View.VISIBLE )
				progressBarVisibility = View.GONE;
			else
				progressBarVisibility = View.VISIBLE;
			downloadStickerSetProgressBar.setVisibility( progressBarVisibility );
		}
	}

	@Override
	public void onClick(View buttonView) {
		if( buttonView.getId() == R.id.downloadStickerSetButton ) {
			if( !NetworkStateMonitor.isNetworkAvailable( getContext() ) ) {
				Toast.makeText( getActivity(), R.string.no_network_available_msg, Toast.LENGTH_SHORT ).show();
				return;
			}
			String stickerSetName = (String) buttonView.getTag();
			setDownloadVisibility( View.GONE, buttonView );
			Intent intent = new Intent( getActivity(), StickerSetService.class );
			intent.putExtra( "sticker_set", stickerSetName );
			ServiceLauncher.startService( getActivity(), intent );
		}
	}

	/**
	 * Items are Files or Integer resource ids, the two kinds onItemClick handles. setItems
	 * replaces the whole array and redraws the grid.
	 */
	private class StickerGridAdapter extends BaseAdapter {

		private class ViewHolder {
			ImageView imageView;
		}

		private Context context;
		private Object[] items;

		public StickerGridAdapter(Context context) {
			this.context = context;
			this.items = new Object[] {};
		}

		public void setItems(Object[] items) {
			// items must not be null, because getCount and getView index into it.
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position returns null, which is neither Integer nor File, so
			// onItemClick selects nothing.
			if( position < 0 || position >= items.length )
				return null;
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled cells keep their ViewHolder in the tag, so findViewById runs only once per
			// cell.
			if( convertView == null ) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				convertView = inflater.inflate( R.layout.sticker_grid_element, parent, false );
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById( R.id.stickerImageView );
				convertView.setTag( viewHolder );
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Uses the ImageLoader built in onActivityCreated for the grid cell size.
			imageLoader.loadImage( items[position], viewHolder.imageView );
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object selectedItem = stickerAdapter.getItem( position );
		String strSelectedSticker = null;
		if( selectedItem instanceof Integer ) {
			int imageResId = ( (Integer) selectedItem ).intValue();
			if( imageResId != 0 ) {
				String resourceEntryName = getResources().getResourceEntryName( imageResId );
				strSelectedSticker = resourceEntryName + ".png";
				if( DalApplication.DEBUG ) {
					String fullNameMessage = "Resource sticker selected (full resource name):  " + getResources().getResourceName( imageResId );
					String entryNameMessage = "Resource sticker selected (resource entry name): " + resourceEntryName;
				}
			}
		} else if( selectedItem instanceof File ) {
			File imageFile = (File) selectedItem;
			if( imageFile != null ) {
				if( DalApplication.DEBUG ) {
					String message = "File sticker selected - getPath(): " + imageFile.getPath();
				}
				String strFileName = imageFile.getName();
				if( DalApplication.DEBUG ) {
					String message = "File sticker selected - getName(): " + strFileName;
				}
				if( strFileName.length() > 0 ) {
					File parentFile = imageFile.getParentFile();
					if( parentFile != null ) {
						String strParentName = parentFile.getName();
						if( strParentName.length() > 0 )
							strSelectedSticker = strParentName + "/" + strFileName;
					}
				}
			}
		}
		if( DalApplication.DEBUG ) {
			String message = "The sticker name determined from resource or file: " + strSelectedSticker;
		}
		if( strSelectedSticker != null )
			callbacks.onStickerSelected( strSelectedSticker );
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Any non-idle state cancels the pending restore and slides the tab bar down by its own
	 * height, and idle schedules a restore 1000 ms later. For example, a flick followed by a stop
	 * hides the bar and brings it back after one second; touching the grid again within that
	 * second cancels the restore.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		String logMessage = "onScrollStateChanged() - scrollState: " + scrollState;
		if( scrollState == SCROLL_STATE_IDLE ) {
			scrollTask = new GridScrollTimerTask();
			if( DalApplication.DEBUG ) {
				String message = logMessage + " (IDLE) - scheduling GridScrollTimerTask " + Integer.toHexString( scrollTask.hashCode() );
			}
			scrollTimer.schedule( scrollTask, 1000L );
		} else {
			if( scrollTask != null ) {
				if( DalApplication.DEBUG ) {
					String message = logMessage + " - cancelling GridScrollTimerTask " + Integer.toHexString( scrollTask.hashCode() );
				}
				scrollTask.cancel();
			}
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ) {
				// ViewPropertyAnimator exists from API 12; older versions hide the bar at once
				// instead.
				tabHost.animate().translationY( tabHost.getHeight() );
			} else {
				tabHost.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Runs on the Timer thread, so it posts the tab-bar change to the UI thread, and skips it once
	 * the fragment has no activity.
	 */
	private class GridScrollTimerTask extends TimerTask {
		public void run() {
			FragmentActivity myActivity = getActivity();
			if( DalApplication.DEBUG ) {
				String message = Thread.currentThread() + " GridScrollTimerTask " + Integer.toHexString( this.hashCode() ) + " executing. Activity: " + myActivity;
			}
			if( myActivity != null ) {
				getActivity().runOnUiThread( new Runnable() {
					@SuppressLint("NewApi")
					public void run() {
						if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ) {
							tabHost.animate().translationY( 0 );
						} else {
							tabHost.setVisibility( View.VISIBLE );
						}
					}
				} );
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		int currentTab = tabHost.getCurrentTab();
		if( DalApplication.DEBUG ) {
			String message = "Sticker bar position changed to " + currentTab + ". This is sticker set: " + tabId;
		}
		if( "gallery_tab".equals( tabId ) ) {
			tabHost.setCurrentTabByTag( "recents_tab" );
			Intent intent = new Intent( getActivity(), StickerGalleryActivity.class );
			intent.putExtra( "parent_class_name", getActivity().getClass().getName() );
			startActivity( intent );
			return;
		}
		loadTab( tabId );
	}

	/**
	 * Gives each tab a blank view with zero minimum size as its content.
	 */
	class EmptyTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;
		public EmptyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View( context );
			v.setMinimumWidth( 0 );
			v.setMinimumHeight( 0 );
			return v;
		}
	}
}
