/*
 * Supplies the ViewPager with one fragment per action-bar tab. addTab stores the fragment class
 * and arguments in the tab's tag and adds the tab to both its own list and the bar. When the pager
 * needs a page, getItem builds the fragment from that tag and hands it to the tab's MyTabListener,
 * so later tab actions reach it.
 */
package com.obnenix.general.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.obnenix.general.Main;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends FragmentPagerAdapter {

	private List<Tab> tabs = new ArrayList<Tab>();
	private ActionBar bar;
	private Main main;

	public TabsAdapter(Main main, FragmentManager fm) {

		super(fm);

		this.bar = main.getSupportActionBar();
		this.main = main;

	}

	@Override
	public int getCount() {

		return tabs.size();

	}

	public void addTab(Tab tab, Class<? extends Fragment> clazz, Bundle bundle) {

		// Stores the tab's index in the fragment arguments, e.g. 0 for the first tab added; bundle
		// must not be null.
		bundle.putInt("position", tabs.size());

		tab.setTag(new TabInfo(clazz, bundle));
		tabs.add(tab);

		bar.addTab(tab);

		// Lets the pager see that getCount has grown.
		notifyDataSetChanged();

	}

	public void addTab(Tab tab, Class<? extends Fragment> clazz,
			Bundle bundle, boolean selected) {

		bundle.putInt("position", tabs.size());

		tab.setTag(new TabInfo(clazz, bundle));
		tabs.add(tab);

		bar.addTab(tab, selected);

		notifyDataSetChanged();

	}

	@Override
	public Fragment getItem(int position) {

		Log.d("TabsAdapter", "Opening position " + position);

		Tab tab = tabs.get(position);
		TabInfo info = (TabInfo) tab.getTag();

		Fragment fragment = Fragment.instantiate(main,
				info.clazz.getName(), info.bundle);
		// Only listeners derived from MyTabListener receive the new fragment; any other listener
		// gets nothing.
		if (main.getTabListener(tab) instanceof MyTabListener<?>){
			
			((MyTabListener<?>) main.getTabListener(tab)).setFragment(fragment);
			
		}
		
		return fragment;

	}

	public void removeAllTabs() {

		bar.removeAllTabs();
		tabs.clear();

	}

	final static class TabInfo {

		private final Class<? extends Fragment> clazz;
		private final Bundle bundle;

		TabInfo(Class<? extends Fragment> clazz, Bundle bundle) {

			this.clazz = clazz;
			this.bundle = bundle;

		}
	}
}
