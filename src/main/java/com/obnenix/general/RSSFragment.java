/*
 * Fetches an RSS feed whose address is chosen by the current language, parses it with RSSReader,
 * and renders it as HTML pages in a single WebView. showRssFeed builds the list page, where each
 * item links to "internal_N". The WebViewClient turns a tap on such a link into showRssItem, which
 * renders one item and converts its wiki-like markup through renderWiki. The fields feed,
 * showingFeedList and title are shared between these paths. back() returns from an item to the
 * list. onCreate must run before onCreateView, because the host activity and the URL map it fills
 * are used by the first load.
 */
package com.obnenix.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class RSSFragment extends SherlockFragment {
	
	/**
	 * Host activity, cast in onCreate; supplies labels, the current language, UI-thread posting
	 * and the progress indicator.
	 */
	private Main main;
	/**
	 * Last feed that parsed successfully; the N in an "internal_N" link is an index into its item
	 * list.
	 */
	public RSSFeed feed;
	private WebView wv;
	/**
	 * Language id to feed URL, filled in onCreate from two parallel argument arrays.
	 */
	private Map<Integer, String> languageUrls = new HashMap<Integer, String>();
	private String titleText;
	/**
	 * True while the list page is shown; back() and onNewContent both read it.
	 */
	private boolean showingFeedList = true;
	/**
	 * Last non-empty page title, restored by select() and onHiddenChanged.
	 */
	private String title = "";
				
	/**
	 * Uses the URL for the current language, falls back to the default language, and returns null
	 * if neither id has a URL.
	 */
	public String getRssUrl() {
		String url = languageUrls.get(main.getLanguage().getId());
		if(url == null) url = languageUrls.get(main.defaultLanguageId);
		return url;
	}
	
	/**
	 * Builds the page in three parts: header markup, the CSS from a raw resource, and the body.
	 * The CSS goes through Util.encodeHtmlSimple when the parts are joined.
	 */
	public void showRssFeed() {
		try {
			StringBuilder preStyle = new StringBuilder();					
			StringBuilder style = new StringBuilder();
			StringBuilder postStyle = new StringBuilder();					
			preStyle.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");					
			
			title = main.getLabel(titleText);

			preStyle.append("<html><head>");
			preStyle.append("<title>"+main.getLabel(titleText)+"</title>");
			preStyle.append("<meta name=\"HandheldFriendly\" content=\"true\" />");
			preStyle.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");					
			preStyle.append("<meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\" />");
			preStyle.append("<style>");
			InputStream cssIS = main.getResources().openRawResource(R.raw.rss_style);
			BufferedReader br = new BufferedReader(new InputStreamReader(cssIS));
			// Lines are joined without newlines, so the CSS ends up on one line.
			for(String line = br.readLine(); line!= null; line = br.readLine()) {
				style.append(line);
			}		
			br.close();
			postStyle.append("</style>");
			postStyle.append("</head>");
			postStyle.append("<body>");

			// i counts every feed item, including skipped ones, so each internal_i link matches
			// the item's position in feed.getItems().
			int i = 0;

			String rsslink = getResources().getString(R.string.rss_header_link);
			// An empty rss_header_link resource gives a plain banner; otherwise the banner is
			// wrapped in a link that the WebViewClient opens externally.
			if (rsslink.isEmpty()) {
				postStyle.append("<div style=\"margin-bottom:5px\"><img style=\"width: 100%\" src=\"newstitle.png\"></img></div>");
			} else {
				postStyle.append("<div style=\"margin-bottom:5px\"><a href=\"" + rsslink + "\" class=\"external\" target=\"_new\"><img style=\"width: 100%\" src=\"newstitle.png\"></img></a></div>");
			}

			// The cutoff below is computed in long: 100 days is 8,640,000,000 ms, which is beyond
			// int range, and the 100L keeps the product from overflowing.
			for (RSSItem item : feed.getItems()) {
				//only items published within the last 100 days are listed, and undated ones
				if (item.getPubDate() == null || item.getPubDate().getTime() > System.currentTimeMillis() - 100L * 24 * 3600 * 1000) {
					String description = item.getDescription() != null ? item.getDescription() : "";
					// The checks below treat an empty result as no image found.
					String image = Util.extract("<img[^>]*(</img>|/>)",description);
					String src = null;
					if(image.length()>0) {
						src = Util.extract("src=\"[^\"]*\"",image);
					} else {
						// Fallback for wiki images. For example, "{{pic.png|left}}" extracts
						// "{{pic.png", substring(2) gives "pic.png", and src becomes
						// src="pic.png".
						image = Util.extract("\\{\\{[^}]*\\}\\}",description);
						if(image.length()>0) {
							src = "src=\"" + Util.extract("\\{\\{[^|}]*",image).substring(2) + "\"";
						}
					}
					// The fixed 60pt height with hidden overflow clips each summary to a preview;
					// the even/odd class follows i, so skipped items still shift the striping.
					postStyle.append("<div style=\"height:60pt; overflow:hidden;\" class=\"newsItem " + (i%2==0?"even":"odd") + "\">");			
					if(image.length()>0) {
						// The image markup is removed from the text so it doesn't appear twice
						// next to the floated thumbnail.
						description = description.replace(image, "");
						postStyle.append("<img style=\"float:left; width: 30%; margin-bottom:5px; margin-right:5px\" "+src+"/>");
					} else {
						//look for video						
						Matcher m = videoPattern.matcher(description);
						// A [video]...[/video] block is replaced by a youtube.png placeholder, and
						// the whole block is removed from the summary text.
						if(m.find()) {
							postStyle.append("<img style=\"float:left; width: 30%; margin-right:5px\" src=\"youtube.png\"/>");
							description = m.replaceAll("");
						}
					}					

					//Convert wiki-style [[url::title]] links to anchors
					String link = Util.extract("\\[\\[[^\\]]*\\]\\]",description);					
					if(link.length()>0) {
						String href = Util.extract("\\[\\[(.*::|[^\\]]*)",link).substring(2).replace("::", "");
						src = "href=\"" + href + "\"";
						String ltitle = link.contains("::") ? Util.extract("::[^\\]]*\\]\\]",link).substring(2).replace("]]","") : href;
						description = description.replace(link, "<a "+src+">"+ltitle+"</a>");
					}

					postStyle.append("<a href=\"internal_"+i+"\">");
					// The header is left out when the link host contains facebook.com; an item
					// with no link still gets one.
					if(item.getLink() == null || !item.getLink().getHost().contains("facebook.com")) {
						postStyle.append("<span class=\"header\">");						
						// String.valueOf renders a null title as the text "null" instead of
						// throwing.
						postStyle.append(TextUtils.htmlEncode(String.valueOf(item.getTitle())));
						postStyle.append("</span>");
					}
					Log.d("RSS","" + item.getTitle());
					Log.d("RSS","" + item.getDescription());
					
					// Strips heading tags but keeps their text, so headings don't break the
					// fixed-height box.
					description = description.replaceAll("</?h\\d>", "");
					
					// Checks the original description, so an item whose description was only an
					// image still gets an empty summary block.
					if (item.getDescription() != null) {
						postStyle.append("<div class=\"summary\"><p>");
						postStyle.append(description);
						postStyle.append("	</p><p class=\"bottom\">  </p></div>");
					} 

					postStyle.append("	</a>");
					postStyle.append("</div>");
					postStyle.append("<div style=\"clear: both;\"/>");
					
				}
				i++;
			}
			postStyle.append("</body></html>");
			// The CSS is inserted between the head and body parts here.
			final String content = preStyle.toString() + Util.encodeHtmlSimple(style.toString()) + postStyle.toString();
			// WebView calls must run on the UI thread, and this method is also reached from the
			// loader callbacks.
			main.runOnUiThread(new Runnable() {
				public void run() {
					wv.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
				}					
			});
			// Set at once, before the posted load has run.
			showingFeedList = true;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}	

	
	private static Pattern linkPattern = Pattern.compile("\\[\\[(.*?)(?:::(.*?))?\\]\\]", Pattern.DOTALL);    //[[url::title]]
	private static Pattern boldPattern = Pattern.compile("\\*(.*?)\\*", Pattern.DOTALL);    //*text*
	private static Pattern italicPattern = Pattern.compile("~(.*?)~", Pattern.DOTALL);    //~text~
	private static Pattern imagePattern = Pattern.compile("\\{\\{(.*?)\\}\\}", Pattern.DOTALL);    //{{file|right}} or {{file|left}} or {{file}}
	/**
	 * Matches a line that starts with two whitespace characters, "*" and a space; with MULTILINE,
	 * ^ and $ apply to each line. "  * milk" becomes "<li>milk</li>".
	 */
	private static String listItem = "^\\s\\s\\*\\s(.*)$";	
	private static Pattern listItemPattern = Pattern.compile(listItem, Pattern.MULTILINE);

	/**
	 * Group 1 must be one character other than a quote, ">" or ":", so addresses already in
	 * attributes or after "mailto:" are left alone; "@@" is accepted.
	 */
	private static Pattern mailPattern = Pattern.compile("([^\">:])([\\w.\\d_-]+@@?[\\w.\\d_-]+\\.\\w+)([^\"<]|$)");
	private static Pattern videoPattern = Pattern.compile("\\[video\\]([^\\[]*)\\[/video\\]");

	private static String urlPart = "[^@)\\s<>*~\"]+\\.[^@)\\s<>*~\"]+";
	/**
	 * The (^|[^\">/]) guard skips URLs that follow a quote, ">" or "/", such as those already
	 * inside href="..." or link text.
	 */
	private static Pattern simpleLinkPattern = Pattern.compile("(^|[^\">/])(https?://"+urlPart+"|www\\."+urlPart+")([^\"<]|$)?");

	/**
	 * Passes run in a fixed order. Lists come first, before newlines become <br/> and before the
	 * bold pass could take "*". Video and image passes produce quoted URLs, which the bare-link
	 * guard then skips.
	 */
	private static String renderWiki(String string) {
		Matcher m = listItemPattern.matcher(string);
		// Each pass replaces the first match and resets the matcher; it ends because the replaced
		// text no longer matches.
		while(m.find()) {
			String content = m.group(1);
			String result = "<li>"+content+"</li>";
			string = m.replaceFirst(Matcher.quoteReplacement(result));
			m.reset(string);
		}

		// A blank line before the first item opens <ul>, and one after the last item closes it.
		// "x\n\n<li>a</li>\n<li>b</li>\n\ny" becomes "x<ul><li>a</li>\n<li>b</li></ul>y".
		string = string.replaceAll("\n *?\n<li", "<ul><li");
		string = string.replaceAll("</li>\n *?\n", "</li></ul>");

		// [video]ID[/video] becomes a YouTube thumbnail linking to the watch page, with a play
		// overlay and a float-clearing div.
		m = videoPattern.matcher(string);
		while(m.find()) {
			String videoId = m.group(1);	
			String repl = "<a style=\"position:relative; float:left; width:100%;\" href=\"http://www.youtube.com/watch?v="+videoId+"\"><div class=\"video\">";
			repl += "<img src=\"http://img.youtube.com/vi/"+videoId+"/0.jpg\" style=\"width: 100%;\"/>";
			repl += "<img src=\"play_overlay.png\" style=\"position: absolute; left:50%; margin-left: -22px; top:50%; margin-top: -22px;\"/>";
			repl +="</div></a>";
			string = m.replaceFirst(Matcher.quoteReplacement(repl+"<div style=\"clear: both;\"></div>"));
			m.reset(string);
		}

		m = imagePattern.matcher(string);
		while(m.find()) {
			String content = m.group(1);
			String style = "";
			// "{{pic.png|right}}" gives <img src="pic.png"  style="float: right" />; any value
			// other than left or right adds no style.
			if(content.contains("|")) {
				String[] parts = content.split("\\|");				
				if(parts[1].equals("right")) {
					style = "float: right";
				}
				if(parts[1].equals("left")) {
					style = "float: left";
				}
				content = parts[0];
			}
			String result = "<img src=\"" + content + "\" ";
			if(style.length()>0) {
				result += " style=\""+style+"\"";
			}			
			string = m.replaceFirst(Matcher.quoteReplacement(result+" />"));
			m.reset(string);
		}
		// The match is spliced by hand, and the region then starts after the inserted anchor, so
		// the address inside it isn't matched again. The link text shows "@@" collapsed to "@".
		m = mailPattern.matcher(string);
		while(m.find()) {
			int index = m.start();
			String mail = m.group(2).trim();
			String name = mail.replace("@@","@");
			String result = m.group(1)+"<a href=\"mailto:"+mail+"\" class=\"external mailLink plainTextLink\" target=\"_new\">"+name+"</a>"+m.group(3);
			string = string.substring(0, index)+result+string.substring(m.end());
			m.reset(string);
			m.region(result.length()+index,string.length());
		}

		m = simpleLinkPattern.matcher(string);
		while(m.find()) {
			String link = m.group(2).trim();
			int index = m.start();
			if(!link.startsWith("http://") && !link.startsWith("https://")) {
				link = "http://" + link;
			}
			char c = link.charAt(link.length()-1);
			String rest = m.group(3) != null ? m.group(3) : "";
			String result;
			if(c == '.' || c==',' || c=='?' || c=='!' || c==':' || c==')') {
				link = link.substring(0,link.length()-1);
				result = m.group(1)+"<a href=\""+link+"\" class=\"external plainTextLink\" target=\"_new\">"+link+"</a>"+c+rest;
			} else {
				result = m.group(1)+"<a href=\""+link+"\" class=\"external plainTextLink\" target=\"_new\">"+link+"</a>"+rest;
			}

			string = string.substring(0, index)+result+string.substring(m.end());
			m.reset(string);
			// When the insert reaches the end, the region stays the whole string; the inserted
			// URLs follow a quote or ">", so the guard skips them.
			if(result.length()+index<string.length()) {
				m.region(result.length()+index,string.length());
			}
		}
		// Runs after the list pass has consumed the "  * " bullets, so only inline *text* pairs
		// remain.
		m = boldPattern.matcher(string);
		while(m.find()) {
			String content = m.group(1);
			String result = "<b>"+content+"</b>";
			string = m.replaceFirst(Matcher.quoteReplacement(result));
			m.reset(string);
		}

		m = italicPattern.matcher(string);
		while(m.find()) {
			String content = m.group(1);
			String result = "<i>"+content+"</i>";
			string = m.replaceFirst(Matcher.quoteReplacement(result));
			m.reset(string);
		}

		// Carriage returns are dropped first, so CRLF gives a single <br/>.
		string = string.replaceAll("\r", "");
		string = string.replaceAll("\n", "<br/>");

		// List items already break lines, so the <br/> after each one is removed.
		string = string.replaceAll("</li><br/>","</li>");

		return string;

	}
	
	/**
	 * Called from shouldOverrideUrlLoading on the UI thread, so the WebView is loaded directly.
	 * Uses the item content, or else the trimmed description; if both are null, the page has only
	 * the banner.
	 */
	public void showRssItem(WebView view, RSSItem item) {		
		try {
			StringBuilder preStyle = new StringBuilder();					
			StringBuilder style = new StringBuilder();
			StringBuilder postStyle = new StringBuilder();
			
			preStyle.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");		
			preStyle.append("<html><head>");
			preStyle.append("	<title>"+main.getLabel(titleText)+"</title>");
			preStyle.append("	<meta name=\"HandheldFriendly\" content=\"true\" />");
			preStyle.append("	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");					
			preStyle.append("	<meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\" />");
			preStyle.append("<style>");
			InputStream cssIS = main.getResources().openRawResource(R.raw.rss_style);
			BufferedReader br = new BufferedReader(new InputStreamReader(cssIS));
			for(String line = br.readLine(); line!= null; line = br.readLine()) {
				style.append(line);
			}		
			br.close();
			
			postStyle.append("</style>");
			postStyle.append("</head>");
			postStyle.append("<body>");	
			
			postStyle.append("<div style=\"margin-bottom:5px\"><img style=\"width: 100%\" src=\"newstitle.png\"></img></div>");
			
			postStyle.append("<div class=\"newsItem\" >");
					
			String body = item.getContent();
			if(body == null && item.getDescription() != null) body = item.getDescription().trim();
			if(body != null) {
				// Besides the first <img>, the pattern takes the wrapper tags, &nbsp; and closing
				// tags around it. "<p><img src=\"a.jpg\"/></p>" is taken whole, so removing it
				// leaves no empty wrapper.
				String image = Util.extract("\\s*(<[^>]*>(\\s|&nbsp;)*)*\\s*<img[^>]*(</img>|/>)\\s*(</\\w[^>]*>)*\\s*",body).trim();
				Log.d("RSS", image);
				String src = null;
				if(image.length()>0) {
					src = Util.extract("src=\"[^\"]*\"",image);
				} else {
					image = Util.extract("\\s*\\{\\{[^}]*\\}\\}\\s*",body).trim();
					if(image.length()>0) {
						src = "src=\"" + Util.extract("\\{\\{[^|}]*",image).substring(2) + "\"";
					}
				}

				// The negative top margin pulls the floated image up over the banner.
				if(image.length()>0) {
					body = body.replace(image, "");
					if(item.getLink() != null && item.getLink().getHost().contains("facebook.com")) {
						postStyle.append("<img style=\"border:3px solid white; float:left; position:relative; width: 45&#37;; margin-top:-45px; margin-bottom:5px; margin-right:10px\" "+src+"/>");
					} else {
						postStyle.append("<img style=\"border:3px solid white; float:left; position:relative; width: 45&#37;; margin-top:-45px; margin-bottom:5px; margin-right:10px\" "+src+"/>");
					}
				} else {
					//look for video
					Matcher m = videoPattern.matcher(body);
					// Only the placeholder is added; the [video] markup stays in the body and
					// renderWiki turns it into a thumbnail.
					if(m.find()) {
						postStyle.append("<img style=\"float:left;width: 25%; position:relative; margin-top:-45px; margin-bottom:5px; margin-right:10px\" src=\"youtube.png\"/>");
					}
				}
				
				//Convert wiki-style [[url::title]] links to anchors
				String link = Util.extract("\\[\\[[^\\]]*\\]\\]",body);					
				if(link.length()>0) {
					String href = Util.extract("\\[\\[(.*::|[^\\]]*)",link).substring(2).replace("::", "");
					src = "href=\"" + href + "\"";
					String ltitle = link.contains("::") ? Util.extract("::[^\\]]*\\]\\]",link).substring(2).replace("]]","") : href;
					body = body.replace(link, "<a "+src+">"+ltitle+"</a>");
				}
				
				body = body.replaceAll("</?h\\d>", "");
				if(item.getLink() == null || !item.getLink().getHost().contains("facebook.com")) {
					postStyle.append("<span class=\"header\">");						
					postStyle.append(TextUtils.htmlEncode(String.valueOf(item.getTitle())));
					postStyle.append("</span>");
				}											

				postStyle.append("<span class=\"newscontent\">");
				postStyle.append(renderWiki(Util.fixImageWidth(body)));
				postStyle.append("	<div style=\"clear: both;\"></div>");
				postStyle.append("</span>");
			}
			postStyle.append("</body></html>");
			final String content = preStyle.toString() + Util.encodeHtmlSimple(style.toString()) + postStyle.toString();
			wv.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
			// Makes back() return to the list instead of leaving the fragment.
			showingFeedList = false;
		} catch(IOException e){
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	

		LinearLayout layout = new LinearLayout(container.getContext());		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// Stores only non-empty titles, so a page with no title keeps the previous one.
		WebView wv = createWebView(new Main.TitleListener() {
			public void onTitleChange(String title) {				
				if(title.length()>0) {
					RSSFragment.this.title = title;					
				}				
			}				
		});		
		wv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		wv.setTag("webview");		
		layout.addView(wv);
		// Turns zoom back on, after createWebView has turned it off.
		wv.getSettings().setBuiltInZoomControls(true);
		this.wv = wv;
		
		// Replaces the client installed by createWebView, so link handling and page-finished
		// handling for this view use the overrides below.
		wv.setWebViewClient(new WebViewClient() {
						
		    @Override
		    public boolean shouldOverrideUrlLoading (WebView view, String url) {
		    	if(url.startsWith("file:///android_asset/internal_")) {
		    		int itemIndex = Integer.parseInt(url.substring("file:///android_asset/internal_".length()));		    		
		    		showRssItem(view, feed.getItems().get(itemIndex));		    		    		
		    	} else if(url.startsWith(".")) {
		    		String rssurl = getRssUrl();
		    		rssurl = rssurl.substring(0,rssurl.lastIndexOf("/")+1);
		    		String s = rssurl+url;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(s));
					main.startActivity(i);
		    	} else {		    		
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					main.startActivity(i);
		    	}
				// Returning true means the WebView never navigates by itself; every tap either
				// renders an item or opens another app.
				return true;
		    }
		        		 
		    public void onPageFinished(WebView view, String url) {
				// Sets the title only when this fragment's "position" argument matches the
				// selected navigation index.
				if(getArguments().getInt("position")==main.getSupportActionBar().getSelectedNavigationIndex() && view.getTitle() != null) {
					main.setTitle(view.getTitle());
				}
	            super.onPageFinished(view, url);	           
	            main.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
					}
				});
		    }
		    
		    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		    	main.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
					}
				});
		    };				    		 
		});				
		// Starts the first fetch; it needs main and languageUrls from onCreate.
		loadUrl();
		return layout;			
	}
	
	/**
	 * Shows progress, then lets UrlLoader report back. Every callback hides progress again.
	 */
	private void loadUrl() {
		showProgress();
		UrlLoader.loadUrl(main, getRssUrl(), new UrlLoader.UrlLoaderCallback() {			
			@Override
			public void onNoConnection(String url, InputStream content, UrlLoader.TryAgain tryAgain) {
				hideProgress();
			}
			
			@Override
			public void onNewContent(String url, InputStream content) {				
				hideProgress();
				RSSReader reader = new RSSReader();				
				try {
					feed = reader.loadStream(content);					
					// New content replaces feed but redraws only while the list is shown, so an
					// open item stays on screen.
					if(showingFeedList) {
						showRssFeed();
					}
				} catch(Exception e) {
					// If parsing throws, feed is not reassigned and the previous feed is kept; the
					// error is only logged.
					Log.d("RSSReader",e.getMessage(),e);
				}
			}
			
			@Override
			public void onMalformedUrl(String url) {
				hideProgress();
			}
			
			@Override
			public void onContentLoaded(String url, InputStream content) {
				hideProgress();
				RSSReader reader = new RSSReader();				
				try {
					feed = reader.loadStream(content);
					Log.d("RSSReader","Number of items: "+feed.getItems().size());
					showRssFeed();
				} catch(Exception e) {
					Log.d("RSSReader",e.getMessage(),e);
				}
			}
		});
	}

	/**
	 * Returns false while the list is shown so the caller handles back; otherwise it redraws the
	 * list from the current feed.
	 */
	public boolean back() {
		if(showingFeedList) {
			return false;
		}
		showRssFeed();
		return true;
	}
	
	public void refresh() {
		loadUrl();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (Main)getActivity();
		Bundle bundle = getArguments();
		titleText = bundle.getString("title");
		int[] languageIds = bundle.getIntArray("languageIds");
		String[] urls = bundle.getStringArray("urls");
		for(int i = 0; i < urls.length; i++) {
			this.languageUrls.put(languageIds[i], urls[i]);
		}		
	}		
	
	/**
	 * Posted to the UI thread so the loader callbacks can call it.
	 */
	public void showProgress() {
		main.runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				main.showProgress();
			}
		});

	}
	
	public void hideProgress() {
		main.runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				main.hideProgress();
			}
		});

	}	
	
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {						
			main.setTitle(title);
		}
	};
	
	/**
	 * Builds a WebView whose client sends URLs containing "maps" to the maps app, sends .f4v, .mp4
	 * and .mov files to a video viewer, and loads all other URLs in place.
	 */
	WebView createWebView(final Main.TitleListener listener) {
		WebView wv = new WebView(main);
		wv.setWebViewClient(new WebViewClient() {					
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl) {
				// On a load error the view is blanked with empty HTML.
				view.loadData("", "text/html", "UTF-8");													
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("URL", url);
				if(url.matches(".*maps.*"))
				{
					Log.d("URL", "Found maps url");
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					intent.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					startActivity(intent);
				} else if (url.endsWith(".f4v") || url.endsWith(".mp4") || url.endsWith(".mov"))
				{
					Intent viewMediaIntent = new Intent();
					viewMediaIntent.setAction(Intent.ACTION_VIEW);
					viewMediaIntent.setDataAndType((Uri.parse(url)), "video/*");
					viewMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(viewMediaIntent);
				} else
				{
					view.loadUrl(url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				if(view.getTitle()!=null && view.getTitle().length()>0) {
					if(view.isShown()) {
						main.setTitle(view.getTitle());
					}
					listener.onTitleChange(view.getTitle());
				}
				super.onPageFinished(view, url);
				main.hideProgress();

				// Pairs with the 300 ms fade to 0.8 in onPageStarted; setFillAfter keeps the final
				// alpha once the animation ends.
				AlphaAnimation a1 = new AlphaAnimation(0.8f, 1f);
				a1.setDuration(100);
				a1.setFillAfter(true);
				view.startAnimation(a1);
				Log.d("Done",url);

			}

			@Override
			public void onPageStarted(WebView view, String url,android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				main.showProgress();

				AlphaAnimation a1 = new AlphaAnimation(1f, 0.8f);
				a1.setDuration(300);
				a1.setFillAfter(true);
				view.startAnimation(a1);
				Log.d("Start",url);

			}
		});
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setBuiltInZoomControls(false);
		// the feed's own markup is shown as it comes, so it runs no script
		wv.getSettings().setJavaScriptEnabled(false);
		return wv;
	}

	/**
	 * Restores the stored title only when the fragment is visible and attached to main.
	 */
	public void select() {
		if(!isHidden() && main != null) {
			main.setTitle(title);
		}
	}
}
