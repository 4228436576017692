/*
 * Base tab listener that links each action-bar tab to the fragment the ViewPager shows at that
 * position, and declares the actions that subclasses pass to it. The fragment is either pushed by
 * TabsAdapter.getItem through setFragment or looked up by pager tag on first selection. Selecting
 * a tab saves its position to preferences and moves the pager.
 */
package com.obnenix.general.tabs;

import android.content.SharedPreferences.Editor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.obnenix.general.Main;
import com.obnenix.general.R;

public abstract class MyTabListener<F extends Fragment> implements TabListener {

	private Main main;
	public F fragment;
	protected ViewPager pager;
	private ActionBar bar;
	private Fragment parent;

	public MyTabListener(Main main, ActionBar bar, ViewPager pager) {

		this.main = main;
		this.bar = bar;
		this.pager = pager;

	}

	public void setParent(Fragment parent) {

		this.parent = parent;

	}

	@SuppressWarnings("unchecked")
	private F findFragment(Tab tab) {

		// Searches the parent's child manager when the pager sits inside a fragment, otherwise the
		// activity's manager, by the tag FragmentPagerAdapter gave the page.
		return (F) (parent == null ? main
				.getSupportFragmentManager()
				.findFragmentByTag(
						makeFragmentName(R.id.pager, tab.getPosition()))
				: parent
						.getChildFragmentManager()
						.findFragmentByTag(
								makeFragmentName(R.id.pager, tab.getPosition())));

	}

	public void setFragment(Fragment fragment) {

		this.fragment = (F) fragment;

		Log.d("MyTabListener", this.getClass() + " New Fragment: " + fragment);

	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {

		if (fragment == null) {

			fragment = findFragment(tab);

		}

		// Raised before moving the pager so MyOnPageChangeListener does not push the page change
		// back into the bar; lowered afterwards.
		Main.tabSelected = true;

		Editor e = main.prefs.edit();
		e.putInt("selected_tab", tab.getPosition());
		e.commit();

		// Finds the tab's index by identity in the bar and shows the page with that index.
		for (int i = 0; i < bar.getTabCount(); i++) {

			if (bar.getTabAt(i) == tab) {

				pager.setCurrentItem(i);

			}

		}

		Main.tabSelected = false;

	}

	public abstract boolean back();

	public abstract void refresh();

	public abstract void photo();

	public abstract void search(String query);

	public abstract void reset();

	public static String makeFragmentName(int viewId, int index) {

		// Uses the tag format FragmentPagerAdapter gives its pages, e.g. viewId 5 and index 1 give
		// android:switcher:5:1.
		return "android:switcher:" + viewId + ":" + index;

	}
}
