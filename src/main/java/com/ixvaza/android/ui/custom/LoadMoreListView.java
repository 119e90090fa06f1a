/*
 * List view that asks a LoadMoreListener for more items when the user scrolls to the end, showing
 * a progress bar in a footer row while loading. It registers itself as the platform scroll
 * listener and keeps any outside scroll listener in scrollListener, forwarding both callbacks to
 * it. A loading flag blocks further requests until the owner calls resetLoading after new items
 * arrive, which also hides the progress bar.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private LayoutInflater inflater;
    private RelativeLayout footerView;
    private ProgressBar progressBar;
    private OnScrollListener scrollListener;
    private LoadMoreListener loadMoreListener;
    /**
     * Last state from onScrollStateChanged; it starts at 0, which is SCROLL_STATE_IDLE, so no load
     * fires before the first scroll gesture.
     */
    private int scrollState;
    /**
     * True from the moment a load is requested until resetLoading clears it.
     */
    private boolean loading = false;

    public interface LoadMoreListener {
        public void onLoadMore();
    } // LoadMoreListener


    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    } // LoadMoreListView


    private void init(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent for layout params but not attached, because
        // addFooterView does the attaching.
        footerView = (RelativeLayout) inflater.inflate(R.layout.load_more_footer, this, false);
        progressBar = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);
        addFooterView(footerView);

        // Calls the superclass directly because the override below only stores an outside
        // listener; going through it would leave the list without its own scroll handling.
        super.setOnScrollListener(this);
    } // init


    /**
     * Asks the listener for more items without touching loading or the progress bar, so a direct
     * call is not held back by a load already pending.
     */
    public void loadMore() {
        boolean debug = DalApplication.DEBUG;
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        } // end if
    } // loadMore


    public void resetLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    } // resetLoading


    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        } // end if

        // Trigger if we've scrolled to the bottom (of current items)
        if (loadMoreListener != null) {
            // Test for all items currently fit in screen...
            if (visibleItemCount == totalItemCount) {
                // When every row fits on screen there is nothing left to scroll toward, so the bar
                // is hidden and no load is asked for.
                progressBar.setVisibility(View.GONE);
            } else {
                // True once the last row is on screen: first visible 15 with 5 visible out of 20
                // gives 20 >= 20.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                // Requires an active scroll or fling, so callbacks while the list is idle never
                // trigger a load, and the flag stops a second request while one is pending.
                if (!loading && loadMore && scrollState != SCROLL_STATE_IDLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    loading = true;
                    loadMore();
                } // end if
            } // has more items
        } // end if load more listener exists

    } // onScroll


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Redraws the visible rows once scrolling stops.
            view.invalidateViews();
        }

        // Stored before forwarding so later onScroll calls test the current state.
        this.scrollState = scrollState;

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        } // end if
    } // onScrollStateChanged


    public void setOnLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    } // setOnLoadMoreListener


    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Keeps the outside listener instead of replacing this view as the platform listener; the
        // latest call wins and null stops forwarding.
        this.scrollListener = listener;
    } // setOnScrollListener


    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only delegates to ListView.
        super.setAdapter(adapter);
    } // setAdapter

} // class LoadMoreListView
