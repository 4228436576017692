/*
 * Selects the action-bar tab that matches the page the ViewPager has swiped to.
 */
package com.obnenix.general.tabs;

import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.Main;

public class MyOnPageChangeListener implements OnPageChangeListener {

	private ActionBar bar;
	private Main main;

	public MyOnPageChangeListener(Main main, ActionBar bar) {

		this.bar = bar;
		this.main = main;

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// MyTabListener raises this flag while it moves the pager itself, so skipping here keeps a
		// tab click from re-selecting its tab.
		if (!Main.tabSelected) {

			// Ignores positions with no tab, e.g. position 3 when the bar holds 3 tabs.
			if (bar.getTabCount() > position) {

				bar.setSelectedNavigationItem(position);

			}

		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
