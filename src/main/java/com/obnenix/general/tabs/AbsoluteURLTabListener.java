/*
 * Passes action-bar tab events and the app's back, refresh, search and reset requests to the
 * URLFragment in the inherited fragment field, after the base class has moved the pager. Selecting
 * the tab also hides Main's search and camera controls, while reselecting or resetting reloads the
 * start URL.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.obnenix.general.Main;
import com.obnenix.general.URLFragment;

public class AbsoluteURLTabListener extends
		MyTabListener<URLFragment> {

	private Main main;

	public AbsoluteURLTabListener(Main main, ActionBar bar, ViewPager pager) {

		super(main, bar, pager);

		this.main = main;

	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {

		if (fragment != null) {

			fragment.loadStartUrl();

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

		// Needs fragment to be set already, either by TabsAdapter.getItem or by an earlier
		// selection, since no null check is made here.
		fragment.search(query);

	}

	@Override
	public boolean back() {

		// Returns false while no fragment is attached; otherwise passes on the fragment's own
		// answer.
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

			fragment.loadStartUrl();

		}

	}
}
