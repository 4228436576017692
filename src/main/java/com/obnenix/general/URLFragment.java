/*
 * Shows one configured page in a WebView wrapped in a pull-to-refresh layout, loading pages
 * through UrlLoader callbacks and rendering the HTML itself with loadDataWithBaseURL. The start
 * page is handled by an inline callback in loadStartUrl that renders only while the history stack
 * is empty. Pages opened later go through UrlLoaderCallbackImpl, which pushes each one onto that
 * stack. The last non-external page is saved in SharedPreferences under a key built from the
 * configured url's hash, so a new view resumes there. onCreate must run before onCreateView, which
 * sets up prefs, layout and webView for every later call.
 */
package com.obnenix.general;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.obnenix.Language;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLFragment extends SherlockFragment {
	
	private Main main;
	/**
	 * Configured address from the arguments, relative or absolute; its hashCode keys the saved
	 * last page, so fragments with different urls keep separate entries.
	 */
	String url;
	private Bundle langUrls;
	/**
	 * Page most recently reported by a loader callback; select and onHiddenChanged use it for the
	 * camera decision.
	 */
	public String currentUrl = "";
	SharedPreferences prefs;
	private SwipeRefreshLayout layout;
	WebView webView;
	AppState state;
	private String title = "";
	/**
	 * Pages reached after the start page, newest on top; empty means the start page is showing.
	 */
	private Stack<String> history = new Stack<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("URLFragment", "onCreateView " + url);
		// A null or empty url skips all setup and ends in the exception below.
		if (url != null && url.length() > 0) {
			layout = new SwipeRefreshLayout(main);
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					
					@Override
					public void onRefresh() {
						layout.setRefreshing(true);
						// An empty history means the start page.
						if (history.isEmpty()) {
							loadStartUrl();
						} else {
							// A non-empty history reloads its top page through loadUrlSync and the
							// same callback class as link navigation.
							UrlLoader.loadUrlSync(main, history.peek(), new UrlLoaderCallbackImpl());
						}
					}
				});
			WebView wv = createWebView(new Main.TitleListener(){

					@Override
					public void onTitleChange(String title) {
						// Null or empty titles are ignored, so the last real title stays.
						if (title != null && title.length() > 0) {
							URLFragment.this.title = title;
						}
					}
					
				});
			wv.setTag("webview");
			layout.addView(wv);
			wv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	
			prefs = PreferenceManager.getDefaultSharedPreferences(main);
			state = new AppState(main, prefs);
			main.webViews.put(wv, this.url);
			webView = wv;
			// A saved page is loaded with loadUrl, so its callback pushes it onto history and
			// back() later returns to the start page.
			if (prefs.contains("last_page_" + url.hashCode())) {
				loadUrl(prefs.getString("last_page_" + url.hashCode(), ""));
			} else {
				loadStartUrl();
			}
			return layout;
		}
		throw new RuntimeException("No view created!");
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the hosting activity is a Main; every UI call below goes through it.
		main = (Main) getActivity();
		this.url = getArguments().getString("url");
		this.langUrls = getArguments().getBundle("langUrls");
		Log.d("URLFragment", "Created UrlFragment " + url);
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("URLFragment", "Destroy View UrlFragment " + url);
	}
	
	public void onDestroy() {
		super.onDestroy();
		Log.d("URLFragment", "Destroy UrlFragment " + url);
	}
	
	public void loadStartUrl() {
		// Both histories are cleared and the saved last page removed, so a new view starts here
		// unless a later load saves another page.
		history.clear();
		webView.clearHistory();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("last_page_" + this.url.hashCode());
		editor.commit();
		main.runOnUiThread(new Runnable() { public void run() { main.showProgress(); } });
		String url = getStartUrl();
		
		UrlLoader.loadUrl(main, url, new UrlLoader.UrlLoaderCallback() {
			
			@Override
			public void onNoConnection(String url, final InputStream content, 
				final UrlLoader.TryAgain tryAgain) {
			
				boolean hasContent = content != null;
				// The dialog is also held back once a linked page is on the history stack, because
				// the start page is no longer shown.
				if ((!hasContent || System.currentTimeMillis() > main.lastAlert + (5 * 60 * 1000))
						&& history.isEmpty()) {
					// If it has content, only show once per 5 minutes
					UrlLoader.showNoConnectionDialog(main, hasContent, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_NEUTRAL:
										tryAgain.tryAgain();
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										main.hideProgress();
										layout.setRefreshing(false);
										dialog.dismiss();
										break;
									// Unlike the other buttons, this one leaves the progress
									// indicator and spinner as they are and only starts the
									// five-minute quiet period.
									case DialogInterface.BUTTON_POSITIVE:
										main.lastAlert = System.currentTimeMillis();
										dialog.dismiss();
										break;
									}
								}
							});
				}
			}
			
			@Override
			public void onNewContent(final String urlStr, final InputStream content) {
				// A page reached by link meanwhile stays the current and last page.
				if (history.isEmpty()) currentUrl = urlStr;
				// Pages whose url contains "external_" are never saved as the last page.
				if (!urlStr.contains("external_") && history.isEmpty()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("last_page_" + URLFragment.this.url.hashCode(), urlStr);
					editor.commit();
				}
				main.runOnUiThread(new Runnable() { public void run() { 
					if (history.isEmpty()) {
						main.hideProgress();
						layout.setRefreshing(false);
						try {
							if (getArguments().getInt("position") == main.getSupportActionBar()
									.getSelectedNavigationIndex()) {
								Log.d("Camera", "Show camera for url: " + urlStr);
								main.showCamera(showCamera(urlStr));
							}
							// Clearing the WebView history after rendering keeps the WebView's own
							// back navigation from reaching earlier pages.
							load(Util.read(content), urlStr);
							webView.clearHistory();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 
				} });
			}
			
			// A malformed start url is ignored, and the progress indicator is not hidden here.
			@Override
			public void onMalformedUrl(String url) {
			}
			
			@Override
			public void onContentLoaded(final String url, final InputStream content) {
				if (history.isEmpty()) currentUrl = url;
				if (!url.contains("external_") && history.isEmpty()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("last_page_" + URLFragment.this.url.hashCode(), url);
					editor.commit();
				}
				main.runOnUiThread(new Runnable() { public void run() { 
					main.hideProgress(); 
					layout.setRefreshing(false);
						// Unlike onNewContent, the progress and camera updates here run even when
						// a linked page is already showing.
						if (getArguments().getInt("position") == main.getSupportActionBar()
							.getSelectedNavigationIndex()) {
								Log.d("Camera", "Show camera for url: " + url);
								main.showCamera(showCamera(url));
						}
						try {
							// As in onNewContent: a page reached by link meanwhile stays shown.
							if (history.isEmpty()) {
								load(Util.read(content), url);
								webView.clearHistory();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 
				});
			
			}
		});
	}

	/**
	 * With langUrls, the url for the current language's id is chosen, then the default language's,
	 * then the configured url; for example, a language id of 3 looks up key "3". Without langUrls,
	 * a url containing "http" is used as is, and any other is appended to main.getBaseUrl(), so
	 * "/live" becomes base plus "/live".
	 */
	private String getStartUrl() {
		String url;
		if (langUrls != null) {
			Language lang = main.getLanguage();
			if (lang != null && langUrls.containsKey("" + lang.getId())) {
				url = langUrls.getString("" + lang.getId());
			} else if (langUrls.containsKey("" + main.defaultLanguageId)) {
				url = langUrls.getString("" + main.defaultLanguageId);
			} else {
				url = this.url;
			}
		} else {
			if (this.url.contains("http")) {
				url = this.url;
			} else {
				url = main.getBaseUrl() + this.url;
			}
		}
		return url;
	}
	
	/**
	 * Returns true only when the enable_image_upload resource is "true", the page url contains
	 * "/live/" and main reports the latest edition. An IllegalStateException from getResources,
	 * thrown when the fragment is not attached, leaves the result false.
	 */
	boolean showCamera(String urlStr) {
		boolean show = false;
		try {
			if ("true".equals(getResources().getString(R.string.enable_image_upload))) {
				show = urlStr.contains("/live/") && main.isLatestEdition();
			}
		} catch (IllegalStateException e) {
		}
		return show;
	}
	
	private void load(String content, String url) {
		Pattern p = Pattern.compile("(<a[^>]*)target=\"_new\"([^>]*href=\"https?://)([^\"]*)");
		Matcher m = p.matcher(content);
		while (m.find()) {
			content = m.replaceFirst(m.group(1) + m.group(2) + "external_"
					+ m.group(3));
			// The matcher is rebuilt on the changed string after each single replacement. The loop
			// ends because each pass removes one target="_new".
			m = p.matcher(content);
		}
		// Same rewrite for anchors whose target="_new" comes after href; group 4 keeps the closing
		// quote and the attributes between href and target.
		p = Pattern.compile("(<a[^>]*)([^>]*href=\"https?://)([^\"]*)(\"[^>]*)target=\"_new\"");
		m = p.matcher(content);
		while (m.find()) {
			content = m.replaceFirst(m.group(1) + m.group(2) + "external_"
					+ m.group(3) + m.group(4));
			m = p.matcher(content);
		}
		// For an absolute configured url, the base for relative links is built from the loaded
		// page's host and path with an http scheme. A malformed page url leaves that base empty.
		if (this.url.startsWith("http")) {
			String baseUrl = ""; 
			try {
				URL parsedUrl = new URL(url);
				baseUrl = "http://" + parsedUrl.getHost() + parsedUrl.getPath();
			} catch (MalformedURLException e) {
			}
			Log.d("UrlFragment", "Load with absolute path " + baseUrl);
			webView.loadDataWithBaseURL(baseUrl, content, 
					"text/html", "UTF-8", null);
		} else {
			Log.d("UrlFragment", "Load with cup path" + this.url);
			webView.loadDataWithBaseURL(main.getBaseUrl(), content, 
					"text/html", "UTF-8", null);
		}
	}

	/**
	 * Results arrive in UrlLoaderCallbackImpl, which renders the page and pushes it onto history.
	 */
	public void loadUrl(final String url) {
		main.runOnUiThread(new Runnable() { public void run() { main.showProgress(); } });
		UrlLoader.loadUrl(main, url, new UrlLoaderCallbackImpl());
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs on both hiding and showing. Configured urls containing "http" get a fixed title;
		// others go through setTitle.
		if (url.contains("http")) {
			main.setFixedTitle(title);
		} else {
			main.setTitle(title);
		}
		Log.d("Camera", "Show camera for url: " + url);
		if (getArguments().getInt("position") == main.getSupportActionBar()
			.getSelectedNavigationIndex()) {
			main.showCamera(showCamera(currentUrl));
		}
		// The search action is offered only for configured urls containing "teams", which search()
		// targets.
		main.showSearch(url.contains("teams"));
	}
	
	public void search(String query) {
		loadUrl(main.getBaseUrl() + "/teams/search?q=" + URLEncoder.encode(query));
	}

	/**
	 * Returns false at the start page so the caller can handle back itself. With history [A, B], B
	 * is popped and A reloaded; onContentLoaded then sees A already on top and does not push it
	 * again.
	 */
	public boolean back() {
		Log.d("UrlFragment", "History: " + history);
		if (history.isEmpty()) {
			return false;
		}
		if (history.size() == 1) {
			history.pop();
			loadStartUrl();
			return true;
		} else {
			history.pop();
			loadUrl(history.peek());
			return true;
		}
	}
	
	public void refresh() {
		if (history.isEmpty()) {
			loadStartUrl();
		} else {
			loadUrl(history.peek());
		}
	}

	/**
	 * Updates title, camera and search only when this fragment is the selected, visible tab.
	 */
	public void select() {
		if (getArguments().getInt("position") == main.getSupportActionBar()
				.getSelectedNavigationIndex() && !isHidden() && main != null) {
			if (url.contains("http")) {
				main.setFixedTitle(title);
			} else {
				main.setTitle(title);
			}
			main.showCamera(showCamera(currentUrl));
			main.showSearch(url.contains("teams"));
		}
	}

	WebView createWebView(Main.TitleListener listener) {
		WebView wv = new WebView(main);
		// WebViewClientV11 is used from API 11 and WebViewClientV4 below it. Plugin settings are
		// applied from API 11, cookie settings from API 21 and cache settings from API 7.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv.setWebViewClient(new WebViewClientV11(this, main, listener));
		} else {
			wv.setWebViewClient(new WebViewClientV4(this, main, listener));
		} 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			ModernUtil.setPluginsEnabled(wv);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ModernUtil.setCookiesEnabled(wv);
		}
        wv.setWebChromeClient(new WebChromeClient());
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			ModernUtil.setCache(main, wv);
		}
        return wv;
	}
	
	/**
	 * Handles every load after the start page; onContentLoaded is the only place pages are added
	 * to history.
	 */
	private class UrlLoaderCallbackImpl implements UrlLoader.UrlLoaderCallback {

		@Override
		public void onNoConnection(String url, final InputStream content, 
			final UrlLoader.TryAgain tryAgain) {
		
			boolean hasContent = content != null;
			// Shows the dialog when nothing was returned, or when cached content came back for the
			// page on top of history.
			if ((hasContent && !history.isEmpty() && history.peek().equals(url))
				|| !hasContent) {
				UrlLoader.showNoConnectionDialog(main, hasContent, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEUTRAL:
									tryAgain.tryAgain();
									dialog.dismiss();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									main.hideProgress();
									layout.setRefreshing(false);
									dialog.dismiss();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Here the positive button also stops the progress indicator
									// and spinner, unlike the start-page dialog.
									main.hideProgress();
									layout.setRefreshing(false);
									dialog.dismiss();
									break;
								}
							}
						});
			}
		}
		
		@Override
		public void onNewContent(final String urlStr, final InputStream content) {
			// Renders only when the new content belongs to the page on top of history; otherwise
			// it just updates currentUrl and the saved page.
			currentUrl = urlStr;
			if (!urlStr.contains("external_")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("last_page_" + URLFragment.this.url.hashCode(), urlStr);
				editor.commit();
			}
			main.runOnUiThread(new Runnable() { public void run() { 
				main.hideProgress();
				layout.setRefreshing(false);
				if (getArguments().getInt("position") == main.getSupportActionBar()
						.getSelectedNavigationIndex()) {
					Log.d("Camera", "Show camera for url: " + urlStr);
					main.showCamera(showCamera(urlStr));
				}
				try {
					if (!history.isEmpty() && history.peek().equals(urlStr)) {
						String pageContent = Util.read(content);
						// The extracted match still begins with "<title>", which is stripped next;
						// an empty result keeps the previous title.
						String pageTitle = Util.extract("<title>[^<]+", pageContent);
						if (pageTitle.length() > 0 && getArguments().getInt("position") 
								== main.getSupportActionBar().getSelectedNavigationIndex()) {
							pageTitle = pageTitle.replaceAll("<title>", "");
							title = pageTitle;
							if (url.contains("http")) {
								main.setFixedTitle(title);
							} else {
								main.setTitle(title);
							}
						}
						load(pageContent, urlStr);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} });
		}
		
		@Override
		public void onMalformedUrl(String url) {
		}
		
		@Override
		public void onContentLoaded(final String url, final InputStream content) {
			currentUrl = url;
			if (!url.contains("external_")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("last_page_" + URLFragment.this.url.hashCode(), url);
				editor.commit();
			}
			main.runOnUiThread(new Runnable() { public void run() { 
				main.hideProgress(); 
				layout.setRefreshing(false);
					if (getArguments().getInt("position") == main.getSupportActionBar()
						.getSelectedNavigationIndex()) {
							Log.d("Camera", "Show camera for url: " + url);
							main.showCamera(showCamera(url));
					}
					try {
						String pageContent = Util.read(content);
						String title = Util.extract("<title>[^<]+", pageContent);
						if (title.length() > 0) {
							title = title.replaceAll("<title>", "");
							URLFragment.this.title = title;
							if (getArguments().getInt("position") == main.getSupportActionBar()
									.getSelectedNavigationIndex()) {
								if (URLFragment.this.url.contains("http")) {
									main.setFixedTitle(URLFragment.this.title);
								} else {
									main.setTitle(URLFragment.this.title);
								}
							}
						}
						load(pageContent, url);
						// External pages and a repeat of the top page are not pushed, so back()
						// and refresh(), which reload the top page, do not add duplicates.
						if (!url.contains("external_") && (history.isEmpty() 
								|| !history.peek().equals(url))) {
							history.add(url);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
			});
		}
	}
	
}
