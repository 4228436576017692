/*
 * Static helpers for Honeycomb-level platform APIs used by Main: an action bar SearchView, GCM
 * push registration, and WebView settings for storage, caching, plugins and cookies.
 * createSearchItem builds the menu item whose view search() later clears.
 */
package com.obnenix.general;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.SearchView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ModernUtil {
	public static void search(MenuItem searchItem){
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.clearFocus();
		searchItem.getActionView().setActivated(false);
	}
	
	/**
	 * Main's searchable configuration is attached through SearchManager, so submitted queries
	 * follow what is declared for Main's component. The show flag only sets the starting
	 * visibility.
	 */
	public static MenuItem createSearchItem(Menu menu,Main main, boolean show){
		MenuItem searchItem = menu.add("Search");
		searchItem.setIcon(android.R.drawable.ic_menu_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		SearchManager searchManager = (SearchManager) main.getSystemService(Context.SEARCH_SERVICE);
		SearchView search = new SearchView(main);
		
		search.setQueryHint(main.getLabel("Mobile.App.TeamQueryHint"));
		search.setSearchableInfo(searchManager.getSearchableInfo(main.getComponentName()));
		searchItem.setActionView(search);
		searchItem.setVisible(show);
		
		return searchItem;
	}
	
	public static void registerGCM(Context context) {
		try{
			GCMRegistrar.checkDevice(context);
		    GCMRegistrar.checkManifest(context);
		    final String regId = GCMRegistrar.getRegistrationId(context);
		    // An empty id means no registration is stored. Either that case or an unset server
		    // flag sends a new registration request.
		    if (regId.equals("") || !GCMRegistrar.isRegisteredOnServer(context)) {
		    	
		      GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		      
		    } else {
		      Log.v("GCM","Already registered: "+regId);
		    }
		}catch(Exception e){
			Log.d("GCM", "Exception", e);
		}
		
	  }
	
	public static String getGCMId(Context context){
		// Returns "none" if a check throws before the id is read. Otherwise it returns the stored
		// id, which is empty when the device is not registered.
		String id = "none";
		try{
			GCMRegistrar.checkDevice(context);
		    GCMRegistrar.checkManifest(context);
		    id = GCMRegistrar.getRegistrationId(context);
		}catch(Exception e){
			Log.d("GCM", "Exception", e);
		}
		
		return id;
		
	}
	
	public static void setCache(Main main, WebView wv){
		wv.getSettings().setDomStorageEnabled(true);
		// 1024*1024*64 = 67,108,864 bytes (64 MiB) of application cache, kept in the app's cache
		// directory.
		wv.getSettings().setAppCacheMaxSize(1024*1024*64);
		String appCachePath = main.getApplicationContext().getCacheDir().getAbsolutePath();
		wv.getSettings().setAppCachePath(appCachePath);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setAppCacheEnabled(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}
	
	public static void setPluginsEnabled(WebView wv){
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
	}
	
	public static void setCookiesEnabled(WebView wv){
		// Allows third-party cookies for this WebView only. This CookieManager method exists from
		// API 21.
		CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
	}
	
	
}
