package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * ListView whose rows are reordered by dragging them by their left edge (the reorder touch area).
 * It moves the rows in the items list it is given, which must be the adapter's own list, and tells
 * the OnListReorderedListener when a drag that changed the order ends.
 */
public class DynamicListView extends ListView {

	/**
	 * Told when a drag has reordered the list.
	 */
	public interface OnListReorderedListener {
		void onListReordered();
	}

	private List<?> itemsList;
	private int reorderTouchAreaWidth;
	private OnListReorderedListener onListReorderedListener;

	// position (in the items list) of the row being dragged, -1 when none
	private int draggedPosition = -1;
	private boolean reordered;

	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setItemsList(List<?> itemsList) {
		this.itemsList = itemsList;
	}

	public void setReorderTouchAreaWidth(int reorderTouchAreaWidth) {
		this.reorderTouchAreaWidth = reorderTouchAreaWidth;
	}

	public void setOnListReorderedListener(OnListReorderedListener listener) {
		this.onListReorderedListener = listener;
	}

	/**
	 * The item position under the point, or -1 for none (headers and footers included).
	 */
	private int itemPositionAt(float x, float y) {
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION || itemsList == null) {
			return -1;
		}
		position -= getHeaderViewsCount();
		return (position >= 0 && position < itemsList.size()) ? position : -1;
	}

	/**
	 * Moves the dragged row one step at a time to the target position.
	 */
	private void moveDraggedTo(int target) {
		while (draggedPosition != target) {
			int next = draggedPosition < target ? draggedPosition + 1 : draggedPosition - 1;
			Collections.swap(itemsList, draggedPosition, next);
			draggedPosition = next;
			reordered = true;
		}
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getX() < reorderTouchAreaWidth) {
			draggedPosition = itemPositionAt(event.getX(), event.getY());
			reordered = false;
			if (draggedPosition >= 0) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (draggedPosition < 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int target = itemPositionAt(event.getX(), event.getY());
				if (target >= 0 && target != draggedPosition) {
					moveDraggedTo(target);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				draggedPosition = -1;
				if (reordered && onListReorderedListener != null) {
					onListReorderedListener.onListReordered();
				}
				reordered = false;
				return true;
			default:
				return true;
		}
	}
}
