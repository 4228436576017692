/*
 * Drives the news tab against StubServer's feed and checks how feed items become HTML loaded into
 * the web view: the list, one item's content, wiki-style markup, links and media. It also checks
 * how internal and external link taps, back and tab reselection behave, and that the second
 * navigation item switches to an outside page. newsTab gives every test a freshly started Main
 * already showing the list. feed and render let tests build RSS items in memory and push them
 * straight into the tab's RSSFragment, so no server feed is needed. Each render call starts a new
 * Main.
 */
package com.obnenix.general;

import static com.obnenix.general.AppHelper.item;
import static com.obnenix.general.AppHelper.loaded;
import static com.obnenix.general.AppHelper.menu;
import static com.obnenix.general.AppHelper.startMain;
import static com.obnenix.general.AppHelper.tap;
import static com.obnenix.general.AppHelper.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.obnenix.general.tabs.AbsoluteURLTabListener;
import com.obnenix.general.tabs.RSSTabListener;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

@RunWith(AppTestRunner.class)
public class NewsTest {

	/**
	 * Returns only once the loaded page contains a newsItem class, so callers can read
	 * loaded(main) at once without waiting again.
	 */
	private static Main newsTab() throws Exception {
		final Main main = startMain().get();
		main.tabHost.setCurrentTabByTag("news");
		waitForPage(main, "class=\"newsItem");
		return main;
	}

	@Test
	public void theNewsTabListsRecentItemsAndShowsOneOnTap() throws Exception {
		Main main = newsTab();
		assertTrue(AppHelper.listener(main) instanceof RSSTabListener);
		String list = loaded(main).data;
		// The list is loaded against the asset folder, so relative sources such as youtube.png and
		// play_overlay.png point at files bundled with the app.
		assertEquals("file:///android_asset/", loaded(main).baseUrl);
		assertTrue(list.contains("<span class=\"header\">Final day</span>"));
		assertTrue(list.contains("src=\"http://results.tournament-host.example/img/opening.jpg\"/>"));
		assertTrue(list.contains("src=\"youtube.png\"/>"));
		assertTrue(list.contains("<a href=\"http://results.tournament-host.example/partner\">our partner</a>"));
		// Not every item of the feed reaches the list: an item with this text must stay out.
		assertFalse(list.contains("Last year"));

		// Items in the list link to internal_<index>, so internal_0 opens the first item's content
		// in the same web view.
		tap(main, "file:///android_asset/internal_0");
		waitForPage(main, "class=\"newscontent\"");
		assertTrue(loaded(main).data.contains("<b>Stade Central</b>"));
		assertTrue(loaded(main).data.contains("<li>Kick-off 15:00</li>"));
		// An outside link is not loaded in the web view; it starts an ACTION_VIEW activity
		// instead.
		tap(main, "http://results.tournament-host.example/partner");
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		// Back from an item reloads the list, which links at least three items since internal_2
		// appears, and does not finish the activity; reselecting the tab then shows the same list
		// again.
		main.onBackPressed();
		waitForPage(main, "internal_2");
		assertFalse(main.isFinishing());
		AppHelper.listener(main).onTabReselected(main.topBar.getSelectedTab(), null);
		waitForPage(main, "internal_2");
	}

	@Test
	public void anOutsideSiteTabLoadsItsPageWithoutSearchOrCamera() throws Exception {
		final Main main = newsTab();
		Menu menu = menu(main);
		// Both items are switched on first, so the asserts below prove that the outside-site tab
		// hides them.
		main.showSearch(true);
		main.showCamera(true);
		// Selecting navigation item 1 on the news tab installs an AbsoluteURLTabListener, which
		// loads the partner page with that URL as its base.
		main.topBar.setSelectedNavigationItem(1);
		assertTrue(AppHelper.listener(main) instanceof AbsoluteURLTabListener);
		waitForPage(main, "Welcome to the partner");
		assertEquals("http://results.tournament-host.example/partner", loaded(main).baseUrl);
		assertFalse(item(menu, "Search").isVisible());
		assertFalse(item(menu, "Photo").isVisible());
	}

	/**
	 * Wraps the given item XML in an RSS 2.0 channel and parses it from memory with RSSReader,
	 * with no network involved.
	 */
	private static RSSFeed feed(String items) throws Exception {
		String feed = "<rss version=\"2.0\"><channel>" + items + "</channel></rss>";
		return new RSSReader().loadStream(new ByteArrayInputStream(feed.getBytes("UTF-8")));
	}

	/**
	 * The description goes inside CDATA so its markup reaches the renderer unescaped. The returned
	 * text starts at the newscontent span, so asserts see only the item body and not the page
	 * around it.
	 */
	private static String render(String description) throws Exception {
		RSSItem item = feed("<item><title>T</title><link>http://example.org/1</link>"
				+ "<description><![CDATA[" + description + "]]></description>"
				+ "<pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate></item>").getItems().get(0);
		final Main main = newsTab();
		RSSFragment news = (RSSFragment) AppHelper.listener(main).fragment;
		news.showRssItem(null, item);
		return loaded(main).data.substring(loaded(main).data.indexOf("<span class=\"newscontent\">"));
	}

	@Test
	public void wikiMarkupLinksAndMediaAreRendered() throws Exception {
		String item = render("Mail info@cup.example or see www.cup.example/page. Then *bold* and ~it~ "
				+ "[video]abc123[/video]");
		assertTrue(item.contains("<a href=\"mailto:info@cup.example\" class=\"external mailLink plainTextLink\""));
		assertTrue(item.contains("<a href=\"http://www.cup.example/page\" class=\"external plainTextLink\" target=\"_new\">"
				+ "http://www.cup.example/page</a>."));
		assertTrue(item.contains("<b>bold</b> and <i>it</i>"));
		assertTrue(item.contains("href=\"http://www.youtube.com/watch?v=abc123\""));
		assertTrue(item.contains("src=\"play_overlay.png\""));

		// An img tag already in the description is dropped (a.jpg never appears), while
		// {{b.png|left}} becomes an image floated left.
		item = render("<img src=\"http://example.org/a.jpg\" width=\"640\" height=\"480\"/>Text {{b.png|left}}");
		assertTrue(item.contains("<img src=\"b.png\"  style=\"float: left\" />"));
		assertFalse(item.contains("a.jpg"));

		// An https URL stops before the following <br/> tag, which stays in the output.
		item = render("Tickets: https://tickets.example/final<br/>");
		assertTrue(item.contains("<a href=\"https://tickets.example/final\" class=\"external plainTextLink\" target=\"_new\">"
				+ "https://tickets.example/final</a><br/>"));
	}

	@Test
	public void undatedItemsAndItemsWithoutDescriptionAreListedWithTheirTitleAsText() throws Exception {
		Main main = newsTab();
		RSSFragment news = (RSSFragment) AppHelper.listener(main).fragment;
		// Setting feed directly and calling showRssFeed renders the list without any fetch. The
		// first item has neither date nor description, and its escaped title stays escaped in the
		// header. The second turns {{url}} into an image and [[url]] into a link whose text is the
		// URL.
		news.feed = feed("<item><title>Goals &lt;b&gt; &amp; more</title></item>"
				+ "<item><title>Map</title><description>{{http://example.org/map.png}}See [[http://example.org/map]]</description></item>");
		news.showRssFeed();
		String list = loaded(main).data;
		assertTrue(list.contains("<span class=\"header\">Goals &lt;b&gt; &amp; more</span>"));
		assertTrue(list.contains("<a href=\"http://example.org/map\">http://example.org/map</a>"));
		assertTrue(list.contains("src=\"http://example.org/map.png\"/>"));
		// JavaScript stays off in the web view that shows the feed.
		assertFalse(AppHelper.webView(main).getSettings().getJavaScriptEnabled());
	}
}
