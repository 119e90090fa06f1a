/*
 * Shows a scrollable grid of emoji images and reports the one the user taps to the hosting
 * activity. When attached, the fragment requires its activity to implement Callbacks and keeps
 * that reference. After the activity is created, it builds the private adapter, finds the grid in
 * the activity's view hierarchy and registers itself as the grid's click listener. The adapter
 * serves a fixed array of drawable resource ids, one cell per entry, and inflates or reuses a
 * small cell layout for each position. A tap turns the cell position back into the stored drawable
 * id and passes that id, not the position, to Callbacks.onEmojiSelected.
 */
package com.ixvaza.android.chat.emoji;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

/**
 * Acts both as the fragment that owns the picker and as the item-click listener for its own grid,
 * so clicks arrive in onItemClick without a separate listener object. It relies on the framework's
 * lifecycle order: onAttach sets callbacks before onActivityCreated wires the grid, and only then
 * can any click reach onItemClick.
 */
public class EmojiFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private static final String TAG = EmojiFragment.class.getSimpleName();
	
	/**
	 * Contract the hosting activity must implement; onAttach casts the activity to this type and
	 * fails with a ClassCastException if it does not.
	 */
	public interface Callbacks {
		/**
		 * Receives a drawable resource id taken from the adapter's array, such as
		 * R.drawable.emoji_1f604 for the first cell, so the receiver can pass it straight to
		 * setImageResource or to a Resources lookup.
		 */
		public void onEmojiSelected(int id);
	}
	
	/**
	 * Assigned in onActivityCreated from the activity's view hierarchy; it stays null until that
	 * method has run.
	 */
	private GridView gridView;
	/**
	 * Created in onActivityCreated and read by onItemClick to map a position to a drawable id;
	 * clicks can only arrive after setOnItemClickListener, which runs after this field is set.
	 */
	private EmojiAdapter adapter;
	/**
	 * The host activity, assigned in onAttach, which runs before any view or click callback, so
	 * onItemClick can call it without a null check.
	 */
	private Callbacks callbacks;
	
	/**
	 * Runs before onCreate and every view callback, so the cast below is the earliest point at
	 * which a host that lacks the interface is detected.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (DalApplication.DEBUG) {
			String message = "onAttach() - " + this;
		}
		
		try {
			// A successful cast stores the same object as the activity; no wrapper is made, so the
			// activity receives the selection calls directly.
			this.callbacks = (Callbacks) activity;
		} catch (ClassCastException e) {
			// Replaces the bare cast failure with one whose message names the offending activity,
			// which makes a missing "implements EmojiFragment.Callbacks" clause easy to spot.
			throw new ClassCastException(activity.toString() + " must implement EmojiFragment.Callbacks");
		}
	}
	
	/**
	 * Does no setup of its own; the adapter and grid are created later in onActivityCreated
	 * because they need the activity's views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DalApplication.DEBUG) {
			String message = "onCreate() - " + this;
		}
	}
	
	/**
	 * Only inflates the fragment layout; the grid inside it is not looked up here but through the
	 * activity in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DalApplication.DEBUG) {
			String message = "onCreateView() - " + this;
		}
		// Passing false for attachToRoot returns the inflated tree unattached, because the
		// fragment manager adds the returned view to container itself; passing true would make
		// inflate return container instead of the fragment's own root.
		return inflater.inflate(R.layout.emoji_fragment, container, false);
	}
	
	/**
	 * Wires adapter, grid and click listener in that order, and the order matters: the grid can
	 * only be given an adapter that already exists, and the listener is registered only once the
	 * grid has been found.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (DalApplication.DEBUG) {
			String message = "onActivityCreated() - " + this;
		}
		
		// The adapter keeps the object returned by getActivity() as its Context and uses it to inflate every
		// grid cell, so it lives as long as this adapter does.
		adapter = new EmojiAdapter(getActivity());
		
		// The grid is looked up through getActivity() rather than through a view held by this fragment.
		// R.id.emojiGridView must be reachable from there by the time this method runs, or the
		// lookup returns null and setAdapter throws.
		gridView = (GridView) getActivity().findViewById(R.id.emojiGridView);
		// From here the grid calls the adapter's getCount and getView to lay out one cell per
		// entry in the emoji array.
		gridView.setAdapter(adapter);
		// Registers this fragment, so every cell tap lands in onItemClick with the tapped
		// position.
		gridView.setOnItemClickListener(this);
		
		// getDimensionPixelSize converts the dimension resource to a whole number of pixels for
		// the current screen density, rounding so that a nonzero size never becomes zero.
		int width = this.getResources().getDimensionPixelSize(R.dimen.emoji_grid_element_width);
		int height = this.getResources().getDimensionPixelSize(R.dimen.emoji_grid_element_height);
		
		if (DalApplication.DEBUG) {
			String message = "Converted R.dimen.emoji_grid_element_width: " + width + " Converted R.dimen.emoji_grid_element_height: " + height;
		}
	}
	
	/**
	 * Adds nothing to the superclass behaviour beyond the debug-only block.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (DalApplication.DEBUG) {
			String message = "onStart() - " + this;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (DalApplication.DEBUG) {
			String message = "onResume() - " + this;
		}
	}
	
	/**
	 * The debug block runs before super.onPause, so the fragment is still fully resumed while it
	 * executes; the stop and destroy callbacks below follow the same ordering.
	 */
	@Override
	public void onPause() {
		if (DalApplication.DEBUG) {
			String message = "onPause() - " + this;
		}
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (DalApplication.DEBUG) {
			String message = "onStop() - " + this;
		}
		
		super.onStop();
	}
	
	/**
	 * The adapter and grid fields are not cleared here, so they keep pointing at the old grid and
	 * activity context until onActivityCreated replaces them with new ones.
	 */
	@Override
	public void onDestroyView() {
		if (DalApplication.DEBUG) {
			String message = "onDestroyView() - " + this;
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		if (DalApplication.DEBUG) {
			String message = "onDestroy() - " + this;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Leaves callbacks as it is; only the next onAttach assigns it again.
	 */
	@Override
	public void onDetach() {
		if (DalApplication.DEBUG) {
			String message = "onDetach() - " + this;
		}
		
		super.onDetach();
	}
	
	/**
	 * Maps the tapped position to a drawable id through the adapter rather than using the id
	 * argument; with getItemId returning the position, that argument carries the same number
	 * anyway.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The grid reports positions from 0 to getCount() - 1, so getItem returns a non-null
		// Integer here; a null would fail when it is unboxed for getResourceEntryName or for the
		// int parameter of onEmojiSelected.
		Integer emojiId = (Integer) adapter.getItem(position);
		
		if (DalApplication.DEBUG) {
			// getResourceEntryName turns the resource id back into its name, for example
			// "emoji_1f604" for position 0.
			String message = "Emoji selected: " + this.getResources().getResourceEntryName(emojiId);
		}
		
		// Unboxes the Integer to the int the interface expects and hands it to the host activity,
		// which decides what the selection does.
		callbacks.onEmojiSelected(emojiId);
	}
	
	/**
	 * An inner, non-static class, so each instance holds a reference to the enclosing fragment as
	 * well as to the context passed to its constructor. It exposes the emoji array to the grid,
	 * with position i showing emojiIds[i].
	 */
	private class EmojiAdapter extends BaseAdapter {
		
		/**
		 * The activity passed in from onActivityCreated; getView uses it to obtain the
		 * LayoutInflater for each new cell.
		 */
		private Context context;
		/**
		 * Drawable resource ids in display order; the grid shows them left to right, row by row,
		 * and the index of an entry is its grid position. Reordering, adding or removing entries
		 * changes which id a given position selects, and getCount follows the array length
		 * automatically.
		 */
		private Integer[] emojiIds = {
				R.drawable.emoji_1f604, R.drawable.emoji_1f603, R.drawable.emoji_1f600, R.drawable.emoji_1f60a, R.drawable.emoji_263a, R.drawable.emoji_1f609,
				R.drawable.emoji_1f60d, R.drawable.emoji_1f618, R.drawable.emoji_1f61a, R.drawable.emoji_1f617, R.drawable.emoji_1f619, R.drawable.emoji_1f61c,
				R.drawable.emoji_1f61d, R.drawable.emoji_1f61b, R.drawable.emoji_1f633, R.drawable.emoji_1f601, R.drawable.emoji_1f614, R.drawable.emoji_1f60c,
				R.drawable.emoji_1f612, R.drawable.emoji_1f61e, R.drawable.emoji_1f623, R.drawable.emoji_1f622, R.drawable.emoji_1f602, R.drawable.emoji_1f62d,
				R.drawable.emoji_1f62a, R.drawable.emoji_1f625, R.drawable.emoji_1f630, R.drawable.emoji_1f605, R.drawable.emoji_1f613, R.drawable.emoji_1f629,
				R.drawable.emoji_1f62b, R.drawable.emoji_1f628, R.drawable.emoji_1f631, R.drawable.emoji_1f620, R.drawable.emoji_1f621, R.drawable.emoji_1f624,
				R.drawable.emoji_1f616, R.drawable.emoji_1f606, R.drawable.emoji_1f60b, R.drawable.emoji_1f637, R.drawable.emoji_1f60e, R.drawable.emoji_1f634,
				R.drawable.emoji_1f635, R.drawable.emoji_1f632, R.drawable.emoji_1f61f, R.drawable.emoji_1f626, R.drawable.emoji_1f627, R.drawable.emoji_1f608,
				R.drawable.emoji_1f47f, R.drawable.emoji_1f62e, R.drawable.emoji_1f62c, R.drawable.emoji_1f610, R.drawable.emoji_1f615, R.drawable.emoji_1f62f,
				R.drawable.emoji_1f636, R.drawable.emoji_1f607, R.drawable.emoji_1f60f, R.drawable.emoji_1f611, R.drawable.emoji_1f472, R.drawable.emoji_1f473,
				R.drawable.emoji_1f46e, R.drawable.emoji_1f477, R.drawable.emoji_1f482, R.drawable.emoji_1f476, R.drawable.emoji_1f466, R.drawable.emoji_1f467,
				R.drawable.emoji_1f468, R.drawable.emoji_1f469, R.drawable.emoji_1f474, R.drawable.emoji_1f475, R.drawable.emoji_1f471, R.drawable.emoji_1f47c,
				R.drawable.emoji_1f478, R.drawable.emoji_1f63a, R.drawable.emoji_1f638, R.drawable.emoji_1f63b, R.drawable.emoji_1f63d, R.drawable.emoji_1f63c,
				R.drawable.emoji_1f640, R.drawable.emoji_1f63f, R.drawable.emoji_1f639, R.drawable.emoji_1f63e, R.drawable.emoji_1f479, R.drawable.emoji_1f47a,
				R.drawable.emoji_1f648, R.drawable.emoji_1f649, R.drawable.emoji_1f64a, R.drawable.emoji_1f480, R.drawable.emoji_1f47d, R.drawable.emoji_1f4a9,
				R.drawable.emoji_1f525, R.drawable.emoji_2728, R.drawable.emoji_1f31f, R.drawable.emoji_1f4a2, R.drawable.emoji_1f4a5, R.drawable.emoji_1f4a6,
				R.drawable.emoji_1f4a7, R.drawable.emoji_1f4a4, R.drawable.emoji_1f4a8, R.drawable.emoji_1f442, R.drawable.emoji_1f440, R.drawable.emoji_1f443,
				R.drawable.emoji_1f445, R.drawable.emoji_1f444, R.drawable.emoji_1f44d, R.drawable.emoji_1f44e, R.drawable.emoji_1f44c, R.drawable.emoji_1f44a,
				R.drawable.emoji_270a, R.drawable.emoji_270c, R.drawable.emoji_1f44b, R.drawable.emoji_270b, R.drawable.emoji_1f450, R.drawable.emoji_1f446,
				R.drawable.emoji_1f447, R.drawable.emoji_1f448, R.drawable.emoji_1f449, R.drawable.emoji_1f64c, R.drawable.emoji_1f64f, R.drawable.emoji_261d,
				R.drawable.emoji_1f44f, R.drawable.emoji_1f4aa, R.drawable.emoji_1f6b6, R.drawable.emoji_1f3c3, R.drawable.emoji_1f483, R.drawable.emoji_1f46b,
				R.drawable.emoji_1f46a, R.drawable.emoji_1f46c, R.drawable.emoji_1f46d, R.drawable.emoji_1f48f, R.drawable.emoji_1f491, R.drawable.emoji_1f46f,
				R.drawable.emoji_1f646, R.drawable.emoji_1f645, R.drawable.emoji_1f481, R.drawable.emoji_1f64b, R.drawable.emoji_1f486, R.drawable.emoji_1f487,
				R.drawable.emoji_1f485, R.drawable.emoji_1f470, R.drawable.emoji_1f64e, R.drawable.emoji_1f64d, R.drawable.emoji_1f647, R.drawable.emoji_1f3a9,
				R.drawable.emoji_1f451, R.drawable.emoji_1f452, R.drawable.emoji_1f45f, R.drawable.emoji_1f45e, R.drawable.emoji_1f461, R.drawable.emoji_1f460,
				R.drawable.emoji_1f462, R.drawable.emoji_1f455, R.drawable.emoji_1f454, R.drawable.emoji_1f45a, R.drawable.emoji_1f457, R.drawable.emoji_1f3bd,
				R.drawable.emoji_1f456, R.drawable.emoji_1f458, R.drawable.emoji_1f459, R.drawable.emoji_1f4bc, R.drawable.emoji_1f45c, R.drawable.emoji_1f45d,
				R.drawable.emoji_1f45b, R.drawable.emoji_1f453, R.drawable.emoji_1f380, R.drawable.emoji_1f302, R.drawable.emoji_1f484, R.drawable.emoji_1f49b,
				R.drawable.emoji_1f499, R.drawable.emoji_1f49c, R.drawable.emoji_1f49a, R.drawable.emoji_2764, R.drawable.emoji_1f494, R.drawable.emoji_1f497,
				R.drawable.emoji_1f493, R.drawable.emoji_1f495, R.drawable.emoji_1f496, R.drawable.emoji_1f49e, R.drawable.emoji_1f498, R.drawable.emoji_1f48c,
				R.drawable.emoji_1f48b, R.drawable.emoji_1f48d, R.drawable.emoji_1f48e, R.drawable.emoji_1f464, R.drawable.emoji_1f465, R.drawable.emoji_1f4ac,
				R.drawable.emoji_1f463, R.drawable.emoji_1f4ad, R.drawable.emoji_1f436, R.drawable.emoji_1f43a, R.drawable.emoji_1f431, R.drawable.emoji_1f42d,
				R.drawable.emoji_1f439, R.drawable.emoji_1f430, R.drawable.emoji_1f438, R.drawable.emoji_1f42f, R.drawable.emoji_1f428, R.drawable.emoji_1f43b,
				R.drawable.emoji_1f437, R.drawable.emoji_1f43d, R.drawable.emoji_1f42e, R.drawable.emoji_1f417, R.drawable.emoji_1f435, R.drawable.emoji_1f412,
				R.drawable.emoji_1f434, R.drawable.emoji_1f411, R.drawable.emoji_1f418, R.drawable.emoji_1f43c, R.drawable.emoji_1f427, R.drawable.emoji_1f426,
				R.drawable.emoji_1f424, R.drawable.emoji_1f425, R.drawable.emoji_1f423, R.drawable.emoji_1f414, R.drawable.emoji_1f40d, R.drawable.emoji_1f422,
				R.drawable.emoji_1f41b, R.drawable.emoji_1f41d, R.drawable.emoji_1f41c, R.drawable.emoji_1f41e, R.drawable.emoji_1f40c, R.drawable.emoji_1f419,
				R.drawable.emoji_1f41a, R.drawable.emoji_1f420, R.drawable.emoji_1f41f, R.drawable.emoji_1f42c, R.drawable.emoji_1f433, R.drawable.emoji_1f40b,
				R.drawable.emoji_1f404, R.drawable.emoji_1f40f, R.drawable.emoji_1f400, R.drawable.emoji_1f403, R.drawable.emoji_1f405, R.drawable.emoji_1f407,
				R.drawable.emoji_1f409, R.drawable.emoji_1f40e, R.drawable.emoji_1f410, R.drawable.emoji_1f413, R.drawable.emoji_1f415, R.drawable.emoji_1f416,
				R.drawable.emoji_1f401, R.drawable.emoji_1f402, R.drawable.emoji_1f432, R.drawable.emoji_1f421, R.drawable.emoji_1f40a, R.drawable.emoji_1f42a,
				R.drawable.emoji_1f42b, R.drawable.emoji_1f406, R.drawable.emoji_1f408, R.drawable.emoji_1f429, R.drawable.emoji_1f43e, R.drawable.emoji_1f490,
				R.drawable.emoji_1f338, R.drawable.emoji_1f337, R.drawable.emoji_1f340, R.drawable.emoji_1f339, R.drawable.emoji_1f33b, R.drawable.emoji_1f33a,
				R.drawable.emoji_1f341, R.drawable.emoji_1f343, R.drawable.emoji_1f342, R.drawable.emoji_1f33f, R.drawable.emoji_1f33e, R.drawable.emoji_1f344,
				R.drawable.emoji_1f335, R.drawable.emoji_1f334, R.drawable.emoji_1f332, R.drawable.emoji_1f333, R.drawable.emoji_1f330, R.drawable.emoji_1f331,
				R.drawable.emoji_1f33c, R.drawable.emoji_1f310, R.drawable.emoji_1f31e, R.drawable.emoji_1f31d, R.drawable.emoji_1f31a, R.drawable.emoji_1f311,
				R.drawable.emoji_1f313, R.drawable.emoji_1f314, R.drawable.emoji_1f315, R.drawable.emoji_1f316, R.drawable.emoji_1f317, R.drawable.emoji_1f318,
				R.drawable.emoji_1f31c, R.drawable.emoji_1f31b, R.drawable.emoji_1f319, R.drawable.emoji_1f30d, R.drawable.emoji_1f30e, R.drawable.emoji_1f30f,
				R.drawable.emoji_1f30b, R.drawable.emoji_1f30c, R.drawable.emoji_1f303, R.drawable.emoji_2b50, R.drawable.emoji_2600, R.drawable.emoji_26c5,
				R.drawable.emoji_2601, R.drawable.emoji_26a1, R.drawable.emoji_2614, R.drawable.emoji_2744, R.drawable.emoji_26c4, R.drawable.emoji_1f300,
				R.drawable.emoji_1f301, R.drawable.emoji_1f308, R.drawable.emoji_1f30a, R.drawable.emoji_1f38d, R.drawable.emoji_1f49d, R.drawable.emoji_1f38e,
				R.drawable.emoji_1f392, R.drawable.emoji_1f393, R.drawable.emoji_1f38f, R.drawable.emoji_1f386, R.drawable.emoji_1f387, R.drawable.emoji_1f390,
				R.drawable.emoji_1f391, R.drawable.emoji_1f383, R.drawable.emoji_1f47b, R.drawable.emoji_1f385, R.drawable.emoji_1f384, R.drawable.emoji_1f381,
				R.drawable.emoji_1f38b, R.drawable.emoji_1f389, R.drawable.emoji_1f38a, R.drawable.emoji_1f388, R.drawable.emoji_1f38c, R.drawable.emoji_1f52e,
				R.drawable.emoji_1f3a5, R.drawable.emoji_1f4f7, R.drawable.emoji_1f4f9, R.drawable.emoji_1f4fc, R.drawable.emoji_1f4bf, R.drawable.emoji_1f4c0,
				R.drawable.emoji_1f4bd, R.drawable.emoji_1f4be, R.drawable.emoji_1f4bb, R.drawable.emoji_1f4f1, R.drawable.emoji_260e, R.drawable.emoji_1f4de,
				R.drawable.emoji_1f4df, R.drawable.emoji_1f4e0, R.drawable.emoji_1f4e1, R.drawable.emoji_1f4fa, R.drawable.emoji_1f4fb, R.drawable.emoji_1f50a,
				R.drawable.emoji_1f509, R.drawable.emoji_1f507, R.drawable.emoji_1f514, R.drawable.emoji_1f515, R.drawable.emoji_1f4e2, R.drawable.emoji_1f4e3,
				R.drawable.emoji_23f3, R.drawable.emoji_231b, R.drawable.emoji_23f0, R.drawable.emoji_231a, R.drawable.emoji_1f513, R.drawable.emoji_1f512,
				R.drawable.emoji_1f50f, R.drawable.emoji_1f510, R.drawable.emoji_1f511, R.drawable.emoji_1f50e, R.drawable.emoji_1f4a1, R.drawable.emoji_1f526,
				R.drawable.emoji_1f506, R.drawable.emoji_1f505, R.drawable.emoji_1f50b, R.drawable.emoji_1f50c, R.drawable.emoji_1f50d, R.drawable.emoji_1f6c1,
				R.drawable.emoji_1f6c0, R.drawable.emoji_1f6bf, R.drawable.emoji_1f6bd, R.drawable.emoji_1f527, R.drawable.emoji_1f507, R.drawable.emoji_1f528,
				R.drawable.emoji_1f6aa, R.drawable.emoji_1f6ac, R.drawable.emoji_1f4a3, R.drawable.emoji_1f52b, R.drawable.emoji_1f52a, R.drawable.emoji_1f48a,
				R.drawable.emoji_1f48a, R.drawable.emoji_1f4b0, R.drawable.emoji_1f4b4, R.drawable.emoji_1f4b5, R.drawable.emoji_1f4b7,
				R.drawable.emoji_1f4b6, R.drawable.emoji_1f4b8, R.drawable.emoji_1f4b8, R.drawable.emoji_1f4f2, R.drawable.emoji_1f4b8,
				R.drawable.emoji_1f4e5, R.drawable.emoji_1f4b4, R.drawable.emoji_2709, R.drawable.emoji_1f4e9, R.drawable.emoji_1f438, R.drawable.emoji_1f4ef,
				R.drawable.emoji_1f4eb, R.drawable.emoji_1f4ea, R.drawable.emoji_1f4ec, R.drawable.emoji_1f4ed, R.drawable.emoji_1f4ee, R.drawable.emoji_1f4e6,
				R.drawable.emoji_1f4dd, R.drawable.emoji_1f4c4, R.drawable.emoji_1f4c3, R.drawable.emoji_1f4d1, R.drawable.emoji_1f4ca, R.drawable.emoji_1f4c8,
				R.drawable.emoji_1f4c9, R.drawable.emoji_1f4dc, R.drawable.emoji_1f4cb, R.drawable.emoji_1f4c5, R.drawable.emoji_1f4c6, R.drawable.emoji_1f4c7,
				R.drawable.emoji_1f4c1, R.drawable.emoji_1f4c2, R.drawable.emoji_2702, R.drawable.emoji_1f4cc, R.drawable.emoji_1f4ce, R.drawable.emoji_2712,
				R.drawable.emoji_270f, R.drawable.emoji_1f4cf, R.drawable.emoji_1f4d0, R.drawable.emoji_1f4d5, R.drawable.emoji_1f4d7, R.drawable.emoji_1f4d8,
				R.drawable.emoji_1f4d9, R.drawable.emoji_1f4d3, R.drawable.emoji_1f4d4, R.drawable.emoji_1f4d2, R.drawable.emoji_1f4da, R.drawable.emoji_1f4d6,
				R.drawable.emoji_1f516, R.drawable.emoji_1f4db, R.drawable.emoji_1f52c, R.drawable.emoji_1f52d, R.drawable.emoji_1f4f0, R.drawable.emoji_1f3a8,
				R.drawable.emoji_1f3ac, R.drawable.emoji_1f3a3, R.drawable.emoji_1f3a7, R.drawable.emoji_1f3bc, R.drawable.emoji_1f3b5, R.drawable.emoji_1f3b6,
				R.drawable.emoji_1f3b9, R.drawable.emoji_1f3bb, R.drawable.emoji_1f3ba, R.drawable.emoji_1f3b7, R.drawable.emoji_1f3b8, R.drawable.emoji_1f47e,
				R.drawable.emoji_1f3ae, R.drawable.emoji_1f0cf, R.drawable.emoji_1f3b4, R.drawable.emoji_1f004, R.drawable.emoji_1f3b2, R.drawable.emoji_1f3af,
				R.drawable.emoji_1f3c8, R.drawable.emoji_1f3c0, R.drawable.emoji_26bd, R.drawable.emoji_26be, R.drawable.emoji_1f3be, R.drawable.emoji_1f3b1,
				R.drawable.emoji_1f3c9, R.drawable.emoji_1f3b3, R.drawable.emoji_26f3, R.drawable.emoji_1f6b5, R.drawable.emoji_1f6b4, R.drawable.emoji_1f3c1,
				R.drawable.emoji_1f3c7, R.drawable.emoji_1f3c6, R.drawable.emoji_1f3bf, R.drawable.emoji_1f3c2, R.drawable.emoji_1f3ca, R.drawable.emoji_1f3c4,
				R.drawable.emoji_1f3a3, R.drawable.emoji_2615, R.drawable.emoji_1f375, R.drawable.emoji_1f376, R.drawable.emoji_1f37c, R.drawable.emoji_1f37a,
				R.drawable.emoji_1f37b, R.drawable.emoji_1f378, R.drawable.emoji_1f379, R.drawable.emoji_1f377, R.drawable.emoji_1f374, R.drawable.emoji_1f355,
				R.drawable.emoji_1f354, R.drawable.emoji_1f35f, R.drawable.emoji_1f357, R.drawable.emoji_1f356, R.drawable.emoji_1f35d, R.drawable.emoji_1f35b,
				R.drawable.emoji_1f364, R.drawable.emoji_1f371, R.drawable.emoji_1f363, R.drawable.emoji_1f365, R.drawable.emoji_1f359, R.drawable.emoji_1f358,
				R.drawable.emoji_1f35a, R.drawable.emoji_1f35c, R.drawable.emoji_1f372, R.drawable.emoji_1f362, R.drawable.emoji_1f361, R.drawable.emoji_1f373,
				R.drawable.emoji_1f35e, R.drawable.emoji_1f369, R.drawable.emoji_1f36e, R.drawable.emoji_1f366, R.drawable.emoji_1f368, R.drawable.emoji_1f367,
				R.drawable.emoji_1f382, R.drawable.emoji_1f370, R.drawable.emoji_1f36a, R.drawable.emoji_1f36b, R.drawable.emoji_1f36c, R.drawable.emoji_1f36d,
				R.drawable.emoji_1f36f, R.drawable.emoji_1f34e, R.drawable.emoji_1f34f, R.drawable.emoji_1f34a, R.drawable.emoji_1f34b, R.drawable.emoji_1f352,
				R.drawable.emoji_1f347, R.drawable.emoji_1f349, R.drawable.emoji_1f353, R.drawable.emoji_1f351, R.drawable.emoji_1f348, R.drawable.emoji_1f34c,
				R.drawable.emoji_1f350, R.drawable.emoji_1f34d, R.drawable.emoji_1f360, R.drawable.emoji_1f346, R.drawable.emoji_1f345, R.drawable.emoji_1f33d,
				R.drawable.emoji_1f3e0, R.drawable.emoji_1f3e1, R.drawable.emoji_1f3eb, R.drawable.emoji_1f3e2, R.drawable.emoji_1f3e3, R.drawable.emoji_1f3e5,
				R.drawable.emoji_1f3e6, R.drawable.emoji_1f3ea, R.drawable.emoji_1f3e9, R.drawable.emoji_1f3e8, R.drawable.emoji_1f492, R.drawable.emoji_26ea,
				R.drawable.emoji_1f3ec, R.drawable.emoji_1f3e4, R.drawable.emoji_1f307, R.drawable.emoji_1f306, R.drawable.emoji_1f3ef, R.drawable.emoji_1f3f0,
				R.drawable.emoji_26fa, R.drawable.emoji_1f3ed, R.drawable.emoji_1f5fc, R.drawable.emoji_1f5fe, R.drawable.emoji_1f5fb, R.drawable.emoji_1f304,
				R.drawable.emoji_1f305, R.drawable.emoji_1f5fd, R.drawable.emoji_1f309, R.drawable.emoji_1f3a0, R.drawable.emoji_1f3a1, R.drawable.emoji_26f2,
				R.drawable.emoji_1f3a2, R.drawable.emoji_1f6a2, R.drawable.emoji_26f5, R.drawable.emoji_1f6a4, R.drawable.emoji_1f6a3, R.drawable.emoji_2693,
				R.drawable.emoji_1f680, R.drawable.emoji_2708, R.drawable.emoji_1f4ba, R.drawable.emoji_1f681, R.drawable.emoji_1f682, R.drawable.emoji_1f68a,
				R.drawable.emoji_1f689, R.drawable.emoji_1f69e, R.drawable.emoji_1f686, R.drawable.emoji_1f684, R.drawable.emoji_1f688, R.drawable.emoji_1f69d,
				R.drawable.emoji_1f683, R.drawable.emoji_1f68e, R.drawable.emoji_1f68c, R.drawable.emoji_1f68d, R.drawable.emoji_1f699, R.drawable.emoji_1f698,
				R.drawable.emoji_1f697, R.drawable.emoji_1f695, R.drawable.emoji_1f698, R.drawable.emoji_1f69b, R.drawable.emoji_1f69a, R.drawable.emoji_1f6a8,
				R.drawable.emoji_1f693, R.drawable.emoji_1f694, R.drawable.emoji_1f692, R.drawable.emoji_1f691, R.drawable.emoji_1f690, R.drawable.emoji_1f6b2,
				R.drawable.emoji_1f6a1, R.drawable.emoji_1f69f, R.drawable.emoji_1f6a0, R.drawable.emoji_1f69c, R.drawable.emoji_1f488, R.drawable.emoji_1f68f,
				R.drawable.emoji_1f3ab, R.drawable.emoji_1f6a6, R.drawable.emoji_1f6a5, R.drawable.emoji_26a0, R.drawable.emoji_1f6a7, R.drawable.emoji_1f530,
				R.drawable.emoji_26fd, R.drawable.emoji_1f3ee, R.drawable.emoji_1f3ae, R.drawable.emoji_2668, R.drawable.emoji_1f5ff, R.drawable.emoji_1f3aa,
				R.drawable.emoji_1f3ad, R.drawable.emoji_1f4cd, R.drawable.emoji_1f6a9, R.drawable.emoji_1f1e9_1f1ea, R.drawable.emoji_1f1ec_1f1e7, R.drawable.emoji_1f1e8_1f1f3,
				R.drawable.emoji_1f1ef_1f1f5, R.drawable.emoji_1f1f0_1f1f7, R.drawable.emoji_1f1eb_1f1f7, R.drawable.emoji_1f1ea_1f1f8, R.drawable.emoji_1f1ee_1f1f9, R.drawable.emoji_1f1fa_1f1f8,
				R.drawable.emoji_1f1f7_1f1fa, R.drawable.emoji_30_20e3, R.drawable.emoji_31_20e3, R.drawable.emoji_32_20e3, R.drawable.emoji_33_20e3, R.drawable.emoji_34_20e3,
				R.drawable.emoji_35_20e3, R.drawable.emoji_36_20e3, R.drawable.emoji_37_20e3, R.drawable.emoji_38_20e3, R.drawable.emoji_39_20e3, R.drawable.emoji_1f51f,
				R.drawable.emoji_1f522, R.drawable.emoji_23_20e3, R.drawable.emoji_1f523, R.drawable.emoji_2b06, R.drawable.emoji_2b07, R.drawable.emoji_2b05,
				R.drawable.emoji_27a1, R.drawable.emoji_1f520, R.drawable.emoji_1f521, R.drawable.emoji_1f524, R.drawable.emoji_2197, R.drawable.emoji_2196,
				R.drawable.emoji_2198, R.drawable.emoji_2199, R.drawable.emoji_2194, R.drawable.emoji_2195, R.drawable.emoji_1f504, R.drawable.emoji_25b6,
				R.drawable.emoji_25c0, R.drawable.emoji_1f53c, R.drawable.emoji_1f53d, R.drawable.emoji_21a9, R.drawable.emoji_21aa, R.drawable.emoji_2139,
				R.drawable.emoji_23ea, R.drawable.emoji_23e9, R.drawable.emoji_23eb, R.drawable.emoji_23ec, R.drawable.emoji_2935, R.drawable.emoji_2934,
				R.drawable.emoji_1f197, R.drawable.emoji_1f500, R.drawable.emoji_1f501, R.drawable.emoji_1f502, R.drawable.emoji_1f195, R.drawable.emoji_1f199,
				R.drawable.emoji_1f192, R.drawable.emoji_1f193, R.drawable.emoji_1f196, R.drawable.emoji_1f4f6, R.drawable.emoji_1f3a6, R.drawable.emoji_1f201,
				R.drawable.emoji_1f22f, R.drawable.emoji_1f233, R.drawable.emoji_1f235, R.drawable.emoji_1f234, R.drawable.emoji_1f232, R.drawable.emoji_1f250,
				R.drawable.emoji_1f239, R.drawable.emoji_1f23a, R.drawable.emoji_1f236, R.drawable.emoji_1f21a, R.drawable.emoji_1f6bb, R.drawable.emoji_1f6b9,
				R.drawable.emoji_1f6ba, R.drawable.emoji_1f6bc, R.drawable.emoji_1f6be, R.drawable.emoji_1f6b0, R.drawable.emoji_1f6ae, R.drawable.emoji_1f17f,
				R.drawable.emoji_267f, R.drawable.emoji_1f6ad, R.drawable.emoji_1f237, R.drawable.emoji_1f238, R.drawable.emoji_1f202, R.drawable.emoji_24c2,
				R.drawable.emoji_1f6c2, R.drawable.emoji_1f6c4, R.drawable.emoji_1f6c5, R.drawable.emoji_1f6c3, R.drawable.emoji_1f251, R.drawable.emoji_3297,
				R.drawable.emoji_3299, R.drawable.emoji_1f191, R.drawable.emoji_1f198, R.drawable.emoji_1f194, R.drawable.emoji_1f6ab, R.drawable.emoji_1f51e,
				R.drawable.emoji_1f4f5, R.drawable.emoji_1f6af, R.drawable.emoji_1f6b1, R.drawable.emoji_1f6b3, R.drawable.emoji_1f6b7, R.drawable.emoji_1f6b8,
				R.drawable.emoji_26d4, R.drawable.emoji_2733, R.drawable.emoji_2747, R.drawable.emoji_274e, R.drawable.emoji_2705, R.drawable.emoji_2734,
				R.drawable.emoji_1f49f, R.drawable.emoji_1f19a, R.drawable.emoji_1f4f3, R.drawable.emoji_1f4f4, R.drawable.emoji_1f170, R.drawable.emoji_1f171,
				R.drawable.emoji_1f18e, R.drawable.emoji_1f17e, R.drawable.emoji_1f4a0, R.drawable.emoji_27bf, R.drawable.emoji_267b, R.drawable.emoji_2648,
				R.drawable.emoji_2649, R.drawable.emoji_264a, R.drawable.emoji_264b, R.drawable.emoji_264c, R.drawable.emoji_264d, R.drawable.emoji_264e,
				R.drawable.emoji_264f, R.drawable.emoji_2650, R.drawable.emoji_2651, R.drawable.emoji_2652, R.drawable.emoji_2653, R.drawable.emoji_1f3e7,
				R.drawable.emoji_1f4b9, R.drawable.emoji_1f4b2, R.drawable.emoji_1f4b1, R.drawable.emoji_a9, R.drawable.emoji_ae, R.drawable.emoji_2122,
				R.drawable.emoji_303d, R.drawable.emoji_3030, R.drawable.emoji_1f51a, R.drawable.emoji_1f519, R.drawable.emoji_1f51b, R.drawable.emoji_1f51c,
				R.drawable.emoji_274c, R.drawable.emoji_2b55, R.drawable.emoji_2757, R.drawable.emoji_2753, R.drawable.emoji_2755, R.drawable.emoji_2754,
				R.drawable.emoji_1f503, R.drawable.emoji_1f55b, R.drawable.emoji_1f567, R.drawable.emoji_1f550, R.drawable.emoji_1f55c, R.drawable.emoji_1f551,
				R.drawable.emoji_1f55d, R.drawable.emoji_1f552, R.drawable.emoji_1f55e, R.drawable.emoji_1f553, R.drawable.emoji_1f55f, R.drawable.emoji_1f554,
				R.drawable.emoji_1f560, R.drawable.emoji_1f555, R.drawable.emoji_1f561, R.drawable.emoji_1f556, R.drawable.emoji_1f562, R.drawable.emoji_1f557,
				R.drawable.emoji_1f563, R.drawable.emoji_1f558, R.drawable.emoji_1f564, R.drawable.emoji_1f559, R.drawable.emoji_1f565, R.drawable.emoji_1f55a,
				R.drawable.emoji_1f566, R.drawable.emoji_2728, R.drawable.emoji_2795, R.drawable.emoji_2796, R.drawable.emoji_2797, R.drawable.emoji_2660,
				R.drawable.emoji_2665, R.drawable.emoji_2663, R.drawable.emoji_2666, R.drawable.emoji_1f4ae, R.drawable.emoji_1f4af, R.drawable.emoji_2714,
				R.drawable.emoji_2611, R.drawable.emoji_1f518, R.drawable.emoji_1f517, R.drawable.emoji_27b0, R.drawable.emoji_1f531, R.drawable.emoji_1f532,
				R.drawable.emoji_1f533, R.drawable.emoji_25fc, R.drawable.emoji_25fb, R.drawable.emoji_25fe, R.drawable.emoji_25fd, R.drawable.emoji_25aa,
				R.drawable.emoji_25ab, R.drawable.emoji_1f53a, R.drawable.emoji_2b1c, R.drawable.emoji_2b1b, R.drawable.emoji_26aa, R.drawable.emoji_26ab,
				R.drawable.emoji_1f534, R.drawable.emoji_1f535, R.drawable.emoji_1f53b, R.drawable.emoji_1f536, R.drawable.emoji_1f537, R.drawable.emoji_1f538,
				R.drawable.emoji_1f539
		};
		
		/**
		 * Keeps the context for later inflation; nothing is inflated or loaded here.
		 */
		public EmojiAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * The grid shows exactly as many cells as the array has entries, and the valid positions
		 * run from 0 to this value minus one.
		 */
		@Override
		public int getCount() {
			return emojiIds.length;
		}
		
		/**
		 * Returns the boxed drawable id for a position, which onItemClick casts back to Integer.
		 */
		@Override
		public Object getItem(int position) {
			// Guards both ends of the range: position -1, or a position equal to emojiIds.length,
			// gets null instead of an ArrayIndexOutOfBoundsException.
			if (position >= 0 && position < emojiIds.length) {
				return emojiIds[position];
			} else {
				return null;
			}
		}
		
		/**
		 * Uses the position itself as the row id, so position 7 has id 7; ids therefore follow
		 * positions, and the grid treats them that way because hasStableIds is not overridden.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Caches the ImageView of one cell so a reused cell does not need another findViewById
		 * call on each bind.
		 */
		private class ViewHolder {
			ImageView imageView;
		}
		
		/**
		 * Inflates a cell only when the grid offers no view to reuse, then binds the image for the
		 * requested position in both cases.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A null convertView means the grid has no recycled cell for this slot, so a new one
			// has to be built; otherwise the offered view is reused.
			if (convertView == null) {
				// Asks the stored context for its LayoutInflater; LAYOUT_INFLATER_SERVICE is the
				// Context constant, reached here through Activity.
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				// Supplying parent with attachToRoot false gives the cell layout parameters from
				// the GridView without adding it, since the grid adds the returned view itself.
				convertView = inflater.inflate(R.layout.emoji_grid_element, parent, false);
				
				holder = new ViewHolder();
				// R.id.emojiImageView must exist in R.layout.emoji_grid_element; otherwise the
				// holder keeps a null ImageView and setImageResource below throws.
				holder.imageView = (ImageView) convertView.findViewById(R.id.emojiImageView);

				// Stores the holder on the view so the else branch can recover it when the grid
				// passes this view back as convertView.
				convertView.setTag(holder);
			} else {
				// Assumes every recycled view came from this method and so carries a ViewHolder
				// tag; a view with a different tag would fail this cast.
				holder = (ViewHolder) convertView.getTag();
			}

			// Runs for both new and recycled cells, because a recycled cell still shows the image
			// of the position it displayed before; skipping this for reused views would show wrong
			// emoji while scrolling.
			holder.imageView.setImageResource(emojiIds[position]);
			
			// The grid places this view at the given position; a recycled view comes back as the
			// same object that was passed in.
			return convertView;
		}
		
	}

}
