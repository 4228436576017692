/*
 * A fragment for one bottom tab that builds a ViewPager of pages from the "tabs" bundle in its
 * arguments and mirrors them as action bar tabs on the activity. onCreate must run first: it takes
 * the hosting Main, reads the "code" argument and creates the TabsAdapter that onCreateView
 * attaches to the pager. Each page gets a tab listener, registered in main.tabListeners, and a
 * fragment class chosen from its type. Translated titles are stored in main.tabs. A listener on
 * the activity's TabHost hides search on every tab change and calls showTabs when the tab id
 * equals this fragment's code.
 */
package com.obnenix.general;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.tabs.AbsoluteURLTabListener;
import com.obnenix.general.tabs.MyOnPageChangeListener;
import com.obnenix.general.tabs.MyTabListener;
import com.obnenix.general.tabs.RSSTabListener;
import com.obnenix.general.tabs.TabsAdapter;
import com.obnenix.general.tabs.URLTabListener;

public class BottomFragment extends Fragment { 
	private TabsAdapter tabsAdapter;
	AppState state;
	SharedPreferences prefs;
	private String code;
	WebView webView;
	private ViewPager viewPager;
	private String title = "";
	private Main main; 
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// main is set in onCreate, which the framework calls before onCreateView, so it is
		// non-null here.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.main);
		View view = inflater.inflate(R.layout.tab_bottom, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(tabsAdapter); 
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener(main, main.topBar));
        createTabs();
        createEditionWarning(view);
        return view;
	}
	
	private void createEditionWarning(View view){
		TextView tv = (TextView) view.findViewById(R.id.warning);
        tv.setText(main.getLabel("Mobile.App.OldEditionWarning"));
        // Records the TextView against its label key in main.texts, pairing the view with the text
        // id it shows.
        main.texts.put(tv, "Mobile.App.OldEditionWarning");
        tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the warning switches to the edition number in the editions element's
				// "latest" attribute. parseInt throws if that attribute is not an integer.
				main.updateEdition(Integer.parseInt(main.editionsElement.getAttribute("latest")));
			}
		});
   	 
        // The warning is visible only when the current edition is not the latest.
        if(main.isLatestEdition()){
        	view.findViewById(R.id.warning).setVisibility(View.GONE);
        } else {
        	view.findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (Main) getActivity();
		// The arguments must carry "code". It is compared with TabHost tab ids to decide whether
		// this fragment's tab is active.
		code = getArguments().getString("code");
		tabsAdapter = new TabsAdapter(main, getChildFragmentManager());
		
		// Setting this replaces any listener already on the shared TabHost, so the most recently
		// created BottomFragment handles every tab change.
		main.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				main.showSearch(false);
				if(code.equals(tabId)){
					showTabs();
				} else {
					hideTabs();
				}	
			}
		});
		Log.d("BOTTOM", "CREATE: ");
	}
	@SuppressWarnings("deprecation")
	private void createTabs() {
		// Clearing first means a repeated call rebuilds the pages instead of appending duplicates.
		tabsAdapter.removeAllTabs();
		// The three arrays are read in parallel by index, so they need equal lengths and at least
		// one entry, because urls[0] is read unconditionally.
		String[] urls = this.getArguments().getBundle("tabs").getStringArray("urls");
		String[] titles = this.getArguments().getBundle("tabs").getStringArray("titles");
		String[] types = this.getArguments().getBundle("tabs").getStringArray("types");
		// With two or more URLs the action bar shows tabs. With one, it stays in standard mode,
		// the fragment's "title" argument becomes the activity title, and the single page is added
		// already selected.
		if(urls.length > 1){
			
			
			main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			for(int i = 0; i < urls.length; i++){	
			 	ActionBar.Tab tab = main.topBar.newTab();
			 	
			 	String title = titles[i];
			 	// The raw title is first passed to parseTranslations and then replaced by
			 	// getKeyMappedValue's result, which is the key given to getLabel and stored in
			 	// main.tabs.
			 	main.parseTranslations(title);
			 	title = main.getKeyMappedValue(title);
			 	tab.setText(main.getLabel(title));
			 	main.tabs.put(tab, title);
			 	addPage(tab, urls[i], types[i], title, false);
			}
		}else{ 
			main.setTitle(main.getLabel(this.getArguments().getString("title")));
			String title = titles[0];
			main.parseTranslations(title);
			title = main.getKeyMappedValue(title);
			main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			ActionBar.Tab tab = main.topBar.newTab();
		 	tab.setText(main.getLabel(title));
		 	main.tabs.put(tab, title);
		 	addPage(tab, urls[0], types[0], title, true);
		}
		// Search is shown only when the first URL contains "teams".
		main.showSearch( urls[0].contains("teams"));
	}
	/**
	 * An rss page gets an RSSFragment, an absolute url an outside-site tab, others a cup page.
	 */
	private void addPage(ActionBar.Tab tab, String url, String type, String title, boolean selected) {
		// The "rss" type takes precedence over the URL. The "http" prefix test also matches
		// "https" addresses. Both non-rss cases use URLFragment.
		boolean rss = "rss".equals(type);
		MyTabListener<?> tl = rss ? new RSSTabListener(main, main.topBar, viewPager)
				: url.startsWith("http") ? new AbsoluteURLTabListener(main, main.topBar, viewPager)
				: new URLTabListener(main, main.topBar, viewPager);
		tl.setParent(this);
		tab.setTabListener(tl);
		main.tabListeners.put(tab, tl);
		Bundle bundle = new Bundle();
		// The page's "url" is one value picked by getRandomMappedValue. The full per-language set
		// from getMappedValues travels as "langUrls" and may be null.
		bundle.putString("url", main.getRandomMappedValue(url));
		Bundle langUrls = main.getMappedValues(url);
		bundle.putBundle("langUrls", langUrls);
		if (rss) {
			// With no mapped languages, a one-entry bundle pairs the default language id with the
			// raw URL, so an rss page always gets at least one URL.
			if (langUrls == null) {
				langUrls = new Bundle();
				langUrls.putString("" + main.defaultLanguageId, url);
			}
			// Both arrays are filled together in keySet order, so languageIds[i] is the language
			// of rssUrls[i]. Every key must parse as an integer or parseInt throws.
			int[] languageIds = new int[langUrls.size()];
			String[] rssUrls = new String[languageIds.length];
			int i = 0;
			for (String languageId : langUrls.keySet()) {
				languageIds[i] = Integer.parseInt(languageId);
				rssUrls[i++] = langUrls.getString(languageId);
			}
			bundle.putString("title", title);
			bundle.putIntArray("languageIds", languageIds);
			bundle.putStringArray("urls", rssUrls);
		}
		Class<? extends Fragment> clazz = rss ? RSSFragment.class : URLFragment.class;
		// Only the single-page case passes selected=true to the adapter's four-argument addTab.
		if (selected) {
			this.tabsAdapter.addTab(tab, clazz, bundle, true);
		} else {
			this.tabsAdapter.addTab(tab, clazz, bundle);
		}
	}
	public void showTabs(){
		// Removes every action bar tab, including those added by createTabs.
		main.topBar.removeAllTabs();
		
	}
	public void hideTabs(){
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.d("BOTTOM", "HIDDEN: "+hidden);
	}
	
}
