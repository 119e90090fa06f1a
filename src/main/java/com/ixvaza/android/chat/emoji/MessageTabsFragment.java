package com.ixvaza.android.chat.emoji;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.viewpager.widget.ViewPager;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

import java.util.List;
import java.util.Vector;

/**
 * Hosts two swipeable pages behind two tabs. Tab index and pager position must stay equal, so tabs
 * and fragments are added in the same order.
 */
public class MessageTabsFragment extends Fragment implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private static final String logTag = MessageTabsFragment.class
			.getSimpleName();

	private TabHost tabHost;
	private ViewPager viewPager;

	/**
	 * Adds one tab whose content is an empty view; the visible page comes from the ViewPager, kept
	 * in step by onTabChanged.
	 */
	private void addTab(String tabName) {
		// Get the tab spec from the tab host
		final TabHost.TabSpec spec = tabHost.newTabSpec(tabName);

		// Create a content view
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.msg_options_tab_indicator,
				tabHost.getTabWidget(), false);

		// Update the content view with a label text
		TextView textView = (TextView) view.findViewById(android.R.id.title);
		textView.setText(tabName);

		// Set the content view as our custom indicator
		spec.setIndicator(view);

		// Define a factory that will return an empty view
		// This is needed along with the onTabChanged event handler to implement
		// tab selection
		spec.setContent(new EmptyTabContentFactory(getActivity()));

		// Add the view as a tab
		tabHost.addTab(spec);
	}

	// Doing tab setup
	private void setupTabs() {
		// Runs from onActivityCreated, after onCreateView, so getView() is set here.
		tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
		// setup() must come before any addTab; the view was found by id rather than created by
		// TabActivity.
		tabHost.setup();

		// Index 0 is stickers and index 1 is emoji, matching the fragment order in setupPager.
		addTab(getString(R.string.stickers));
		addTab(getString(R.string.emoji));

		// Set after the tabs are added, so adding them does not move the pager before it exists.
		tabHost.setOnTabChangedListener(this);
	}

	// Do page setup for swiping
	private void setupPager() {
		// Returns quietly if detached or without a view; viewPager then stays null and
		// onTabChanged would throw.
		if (getActivity() == null || getView() == null) {
			return;
		}

		FragmentFactory fragmentFactory = getActivity()
				.getSupportFragmentManager().getFragmentFactory();

		// Order here decides the pager position of each page and must match the tab order above.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(fragmentFactory.instantiate(getActivity().getClassLoader(), StickerFragment.class.getName()));
		fragments.add(fragmentFactory.instantiate(getActivity().getClassLoader(), EmojiFragment.class.getName()));

		// The child fragment manager ties the pages to this fragment's lifecycle, not the
		// activity's.
		StickerPagerAdapter adapter = new StickerPagerAdapter(
				getChildFragmentManager(), fragments);
		viewPager = (ViewPager) getView().findViewById(R.id.tabviewpager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
	}

	// Manages the state of the view (including disposing of it)
	@Override
	public void onDestroyView() {
		if (DalApplication.DEBUG) {
			String message = "onDestroyView() - " + this;
		}

		super.onDestroyView();
	}

	// Mirrors the activity state
	@Override
	public void onDestroy() {
		if (DalApplication.DEBUG) {
			String message = "onDestroy() - " + this;
		}

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		if (DalApplication.DEBUG) {
			String message = "onDetach() - " + this;
		}

		super.onDetach();
	}

	// Mirrors the activity state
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

	// Occurs every time the fragment becomes visible to the user
	@Override
	public void onStart() {
		super.onStart();

		if (DalApplication.DEBUG) {
			String message = "onStart() - " + this;
		}
	}

	// Mirrors the activity state
	@Override
	public void onStop() {
		if (DalApplication.DEBUG) {
			String message = "onStop() - " + this;
		}

		super.onStop();
	}

	// Called after onCreateView()
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (DalApplication.DEBUG) {
			String message = "onActivityCreated() - " + this;
		}

		setupTabs();
		setupPager();
	}

	@Override
	public void onPageSelected(int position) {
		// Pager position maps straight to tab index; setting the current tab fires onTabChanged,
		// which sets the same item, so the two do not loop.
		this.tabHost.setCurrentTab(position);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (DalApplication.DEBUG) {
			String message = "onAttach() - " + this;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DalApplication.DEBUG) {
			String message = "onCreate() - " + this;
		}
	}

	// TabHost.OnTabChangeListener
	@Override
	public void onTabChanged(String tabId) {
		// Reads the index rather than the tabId, since the ids are translated labels.
		int position = tabHost.getCurrentTab();

		viewPager.setCurrentItem(position);
	}

	// Main entry point to the UI of the fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (DalApplication.DEBUG) {
			String message = "onCreateView() - " + this;
		}

		View v = inflater.inflate(R.layout.icon_msg_fragment, container, false);

		return v;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
    // Provide an empty view, which is needed for tabSpec.setContent(TabContentFactory)
class EmptyTabContentFactory implements TabHost.TabContentFactory {
    private final Context context;

    public EmptyTabContentFactory( Context context )
    {
        this.context = context;
    }

    public View createTabContent( String tag )
    {
        View v = new View( context );
        v.setMinimumWidth( 0 );
        v.setMinimumHeight( 0 );
        return v;
    }
}
}
