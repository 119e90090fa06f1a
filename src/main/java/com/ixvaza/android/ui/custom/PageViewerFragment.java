/*
 * Shows a ViewPager whose pages are fragments created by class name from the arguments, with a row
 * of clickable indicator dots and an optional action button in the host activity.
 * onActivityCreated reads "actionButtonText" and "pageFragmentClassNames", then wires the adapter,
 * a page-change listener and one indicator per page. onStart lights the first indicator when the
 * pager is on page 0. Swipes and indicator clicks both go through updatePageIndicators. The action
 * button finishes the activity.
 */
package com.ixvaza.android.ui.custom;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

import java.util.ArrayList;
import java.util.List;

public class PageViewerFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = PageViewerFragment.class.getSimpleName();
        
    /**
     * Set only when the arguments contain a class-name list.
     */
    private ViewPager pager;
    
	/**
	 * Dot views in page order, so list index equals page position.
	 */
	private List<View> indicatorViews;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DalApplication.DEBUG) {
    		String message = "onCreateView() - " + this + (savedInstanceState == null ? "" : " with saved instance state");
    	}

		return inflater.inflate(R.layout.dal_page_viewer_fragment, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        if (DalApplication.DEBUG) {
    		String message = "onActivityCreated() - " + this + (savedInstanceState == null ? "" : " with saved instance state");
    	}
    	
    	Bundle bundle = getArguments();
    	
    	if (bundle != null) {    		
    		// Looked up in the activity's view hierarchy, not the fragment's.
    		Button actionButton = (Button) getActivity().findViewById(R.id.actionButton);
    		
    		// Show or hide action button. 
    		String actionButtonText = bundle.getString("actionButtonText");
    		// Missing or empty text hides the button; INVISIBLE still keeps its layout space.
    		if (TextUtils.isEmpty(actionButtonText)) {
    			actionButton.setVisibility(View.INVISIBLE);
    		} else {
    			actionButton.setText(actionButtonText);
    			actionButton.setOnClickListener(this);
    			actionButton.setVisibility(View.VISIBLE);
    		}
    		
    		List<String> fragmentClassNames = bundle.getStringArrayList("pageFragmentClassNames");
    	    if (fragmentClassNames != null) {
		        // The child fragment manager nests the page fragments under this fragment.
		        FragmentPageAdapter pagerAdapter = new FragmentPageAdapter(getChildFragmentManager(), fragmentClassNames);
		        
		        pager = (ViewPager) getView().findViewById(R.id.viewPager);
				pager.setAdapter(pagerAdapter);
				pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						updatePageIndicators(position);
				    	
				        if (DalApplication.DEBUG) {
				            String message = "Page " + position + " selected.";
				        }
					}
				});
				
		    	ViewGroup pageIndicatorsLayout = (ViewGroup) getView().findViewById(R.id.pageIndicatorsLayout);
		    	indicatorViews = new ArrayList<View>();
		    	
		    	int numberOfPageIndicators = fragmentClassNames.size();
		    	for (int i = 0; i < numberOfPageIndicators; i++) {
		    		// The parent supplies layout params but attachToRoot is false, so the view is
		    		// added by hand; the tag holds the page index onClick reads back.
		    		View indicatorLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dal_page_indicator, pageIndicatorsLayout, false);
		    		indicatorLayout.setOnClickListener(this);
		    		indicatorLayout.setTag(Integer.valueOf(i));
		    		pageIndicatorsLayout.addView(indicatorLayout);
		    		
		    		// Only the inner dot is kept, because its background is what gets switched.
		    		indicatorViews.add(indicatorLayout.findViewById(R.id.indicatorDot));
		    	}
    	    }
    	}
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
    	if (DalApplication.DEBUG) {
            String message = "onStart()  mViewPager.getCurrentItem() "+ pager.getCurrentItem();
        }
    	
		// Selecting the first page fires no onPageSelected, so dot 0 is lit here.
		if (pager.getCurrentItem() == 0) {
			updatePageIndicators(0);
		}
    }

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The tag gives the page index; setCurrentItem then fires onPageSelected if the page
		// changes, which repeats the same update.
		if (id == R.id.indicatorLayout) {
			int position = (Integer) view.getTag();
			updatePageIndicators(position);
			
			pager.setCurrentItem(position);
			
		} else if (id == R.id.actionButton) {
			getActivity().finish();
		}
	}
	
	/**
	 * Lights the dot at position and dims the rest, e.g. position 2 of 4 turns dot 2 on and dots
	 * 0, 1 and 3 off; an out-of-range position dims all.
	 */
	private void updatePageIndicators(int position) {
    	int index = 0;
    	for (View indicatorView : indicatorViews) {
    		if (position == index++) {
    			indicatorView.setBackgroundResource(R.drawable.dal_page_indicator_on_bg);
    		} else {
    			indicatorView.setBackgroundResource(R.drawable.dal_page_indicator_off_bg);
    		}
    	}
	}

	private class FragmentPageAdapter extends FragmentPagerAdapter {

		private List<String> classNames;
		
		private FragmentManager fragmentManager;

		public FragmentPageAdapter(FragmentManager fragmentManager, List<String> classNames) {
			super(fragmentManager);
			
			this.fragmentManager = fragmentManager;
			this.classNames = classNames;
		}
		
		@Override
		public int getCount() {
			return classNames.size();
		}

		/**
		 * Called by FragmentPagerAdapter when it needs a page fragment for a position.
		 */
		@Override
		public Fragment getItem(int position) {
			if (DalApplication.DEBUG) {
	            String message = "DalPageViewerPagerAdapter.getItem() called with position " + position;
	        }
			
			// Builds the page from its class name through the FragmentFactory with the activity's
			// class loader; the name must be a Fragment class the factory can create.
			return fragmentManager.getFragmentFactory().instantiate(PageViewerFragment.this.getActivity().getClassLoader(),
		    					         classNames.get(position));

		}
	}
}
