/*
 * Pages through a list of fragments supplied by the caller: position n returns the n-th fragment,
 * and the page count is the list size.
 */
package com.ixvaza.android.chat.emoji;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class StickerPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public StickerPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super( fm );
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get( position );
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
