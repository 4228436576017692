/*
 * Passes tab events and app actions to an RSSFragment. Reselecting and refresh both call refresh,
 * reset calls showRssFeed, and search and photo do nothing. Selection runs the base pager sync,
 * then selects the fragment and hides Main's search and camera controls.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.obnenix.general.Main;
import com.obnenix.general.RSSFragment;

public class RSSTabListener extends MyTabListener<RSSFragment> {

	private Main main;

	public RSSTabListener(Main main, ActionBar bar, ViewPager pager) {

		super(main, bar, pager);

		this.main = main;

	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {

		if (fragment != null) {

			fragment.refresh();

		}

	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {

		super.onTabSelected(tab, ft);

		if (fragment != null) {

			fragment.select();

		}

		this.main.showSearch(false);
		this.main.showCamera(false);

	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void search(String query) {

	}

	@Override
	public boolean back() {

		// Returns false until a fragment is attached.
		return (fragment != null ? fragment.back() : false);

	}

	@Override
	public void refresh() {

		if (fragment != null) {

			fragment.refresh();

		}

	}

	@Override
	public void photo() {

	}

	@Override
	public void reset() {
		
		if (fragment != null) {

			fragment.showRssFeed();

		}
		
	}

}
