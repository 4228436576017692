/*
 * Routes links clicked in a fragment's WebView. Intent links open the live app or its store page;
 * maps, video and file links open other activities; cup links go to UrlAction; other pages load
 * through the fragment. When a page finishes, the title and camera button change only if this
 * fragment's position is the selected navigation tab, and the WebView state is saved in the
 * fragment.
 */
package com.obnenix.general;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewClientV4 extends WebViewClient {

	protected Main main;
	private URLFragment fragment;
	private Main.TitleListener listener;
	/**
	 * Captures the numeric match id from the intent link that opens a match in the live app.
	 */
	private static Pattern liveMatchPattern = Pattern.compile("intent://match/(\\d+)#Intent;scheme=cupmanagerlive;package=com.obnenix.live;end");
	
	public WebViewClientV4(URLFragment fragment, Main main, Main.TitleListener listener) {
		super();
		this.fragment = fragment;
		this.main = main;
		this.listener = listener;
	}
	/**
	 * Only logs each resource, at error level.
	 */
	public void onLoadResource (WebView view, String url) {
		android.util.Log.e("UrlFragment", "onLoadResource: "+url);
	}
	
	  public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		  Log.d("UrlFragment", "WebView error: "+errorCode+", "+description+", "+failingUrl);
		  // Replaces the failed page with an empty document, so the WebView's own error page is
		  // not shown.
		  view.loadData("", "text/html", "UTF-8");
	  }

	/**
	 * A missing package raises NameNotFoundException, which gives false.
	 */
	private boolean isPackageInstalled(WebView view) {
		PackageManager packageManager = view.getContext().getPackageManager();
		try {
			packageManager.getPackageInfo("com.obnenix.live", PackageManager.GET_ACTIVITIES);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	  
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("URL", url);
		

		if(url.startsWith("intent")) {
			// If the live app is installed and the link has the match id, the match goes straight to
			// it; otherwise its store page opens.
			Matcher m = liveMatchPattern.matcher(url);
			if (isPackageInstalled(view) && m.find()) {
				int matchId = Integer.parseInt(m.group(1));
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cupmanagerlive://match/"+matchId));
				intent.setClassName("com.obnenix.live", "com.obnenix.live.MainActivity");
				fragment.startActivity(intent);
			} else {
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse("market://details?id=com.obnenix.live"));
				fragment.startActivity(intent);
			}
		} else if (url.matches(".*maps.*")) {
			Log.d("URL", "Found maps url");
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Any URL containing maps anywhere is sent to this one fixed maps activity class.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			fragment.startActivity(intent);
		} else if (url.endsWith(".f4v") || url.endsWith(".mp4") || url.endsWith(".mov")) {
			Intent viewMediaIntent = new Intent();
			viewMediaIntent.setAction(Intent.ACTION_VIEW);
			viewMediaIntent.setDataAndType(Uri.parse(url), "video/*");
			viewMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			fragment.startActivity(viewMediaIntent);
		} else if (url.startsWith("cup")) {
			UrlAction action = new UrlAction(main, fragment.prefs);
			action.perform(view, url);			
		} else if(url.contains("external_")) {
			Log.d("URL", "External");
			// Every occurrence of the marker is removed before the URL goes to whichever app can
			// view it.
			url = url.replace("external_", "");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			main.startActivity(i);
		} else if(url.matches(".*//[^/]+/.*\\.\\w\\w\\w\\w?") && !url.matches(".*\\.html?")) {
    		Log.d("URL", "File");
    		Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			main.startActivity(i);
		} else {
			
			if(url.contains("reg.obnenix") || url.contains("login.obnenix")) {
				// Allow loading of this url
				return false; 
			} else {
				Log.d("URL", "Ordinary");
				// Ordinary pages load through the fragment instead of directly in this WebView.
				fragment.loadUrl(url);
			}
		}
		
		Log.d("URL", "2: "+url);
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		if(view.getTitle() != null && view.getTitle().length() > 0) {
			// Only set title if current position equals webview position
			if(fragment.getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
				Log.d("Done", url+"( Current URL: "+fragment.currentUrl+", Title: "+view.getTitle()+") at index: "+fragment.getArguments().getInt("position")+" ("+main.getSupportActionBar().getSelectedNavigationIndex()+")");
				// The fragment's own url, not the finished one, decides between setFixedTitle and
				// setTitle.
				if(fragment.url.contains("http"))
					main.setFixedTitle(view.getTitle());
				else
					main.setTitle(view.getTitle());
			}
			// The listener hears every non-empty title, even from a tab that is not selected.
			listener.onTitleChange(view.getTitle());
		}

		if(fragment.getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
			main.showCamera(fragment.showCamera(fragment.currentUrl));
		}

		// The state is saved after every finished page, whether or not its tab is selected.
		fragment.state.setState(fragment.webView);
		super.onPageFinished(view, url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.d("Start", url);
	}
}
