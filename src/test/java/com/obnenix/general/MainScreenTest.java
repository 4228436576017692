package com.obnenix.general;

import static com.obnenix.general.AppHelper.loaded;
import static com.obnenix.general.AppHelper.startMain;
import static com.obnenix.general.AppHelper.tap;
import static com.obnenix.general.AppHelper.waitFor;
import static com.obnenix.general.AppHelper.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

	private static final String TEAM = "http://results.tournament-host.example/42,2026,en/teams/11";

	@After
	public void serverUp() throws Exception {
		StubServer.start();
	}

	private static AlertDialog dialogWith(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void bottomTabsShowTheirGroupsPageTabs() throws Exception {
		final Main main = startMain().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		assertEquals(1, main.topBar.getSelectedNavigationIndex());
		waitForPage(main, "Lyon United</a>");
		assertEquals("/teams", AppHelper.listener(main).fragment.getArguments().getString("url"));

		main.tabHost.setCurrentTabByTag("news");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.topBar.getTabCount() == 2 && "Partner".equals(main.topBar.getTabAt(1).getText());
			}
		});
		assertEquals("News", main.topBar.getTabAt(0).getText());

		main.tabHost.setCurrentTabByTag("info");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.topBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD;
			}
		});
		assertEquals("Arenas", main.getTitle());
		waitForPage(main, "Arena map");
	}

	@Test
	public void linksLoadInTheTabAndBackReturnsPageByPage() throws Exception {
		final Main main = startMain().get();
		assertTrue(tap(main, TEAM));
		waitForPage(main, "Add to favourites");
		assertEquals("Paris FC", main.getTitle());
		tap(main, "http://results.tournament-host.example/42,2026,en/live/101");
		waitForPage(main, "Live 101");

		main.onBackPressed();
		waitForPage(main, "Add to favourites");
		main.onBackPressed();
		waitForPage(main, "Paris FC - Lyon United");
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void reselectingOrRefreshingReloadsTheStartPage() throws Exception {
		Main main = startMain().get();
		tap(main, TEAM);
		waitForPage(main, "Add to favourites");
		shadowOf(main).clickMenuItem(Main.MENU_REFRESH);
		waitForPage(main, "Add to favourites");
		AppHelper.listener(main).onTabReselected(main.topBar.getSelectedTab(), null);
		waitForPage(main, "Paris FC - Lyon United");
		assertFalse(AppHelper.listener(main).back());
	}

	@Test
	public void linksThatLeaveTheAppBecomeIntents() throws Exception {
		Main main = startMain().get();
		String[][] links = {
				{ "http://external_www.partner.example/", "http://www.partner.example/" },
				{ "http://maps.example/?q=Stade", "com.google.android.maps.MapsActivity" },
				{ "http://results.tournament-host.example/video/arena.mp4", "video/*" },
				{ "http://results.tournament-host.example/files/arena-map.pdf", "arena-map.pdf" },
				{ "intent://match/101#Intent;scheme=cupmanagerlive;package=com.obnenix.live;end", "market://details?id=com.obnenix.live" } };
		for (String[] link : links) {
			assertTrue(tap(main, link[0]));
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue(link[1], (intent.getDataString() + intent.getType() + intent.getComponent()).contains(link[1]));
		}
		assertFalse(tap(main, "https://reg.obnenix.example/register"));
		assertNull(shadowOf(main).getNextStartedActivity());
		// pages load in the tab
		assertTrue(tap(main, "http://results.tournament-host.example/rules.html"));
		assertTrue(tap(main, "http://www.partner.example.com"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// with the live app: a match link opens the match there, another link its store page
		PackageInfo live = new PackageInfo();
		live.packageName = "com.obnenix.live";
		shadowOf(main.getPackageManager()).installPackage(live);
		tap(main, links[4][0]);
		assertEquals("cupmanagerlive://match/101", shadowOf(main).getNextStartedActivity().getDataString());
		tap(main, "intent://match/101#Intent;scheme=cupmanagerlive;package=com.obnenix.live;S.from=page;end");
		assertEquals(links[4][1], shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void aRestartBringsBackTheLastPageAndTab() throws Exception {
		Main main = startMain().get();
		tap(main, TEAM);
		waitForPage(main, "Paris FC</h1>");
		main.finish();

		main = startMain(new Intent(main, Main.class)).get();
		waitForPage(main, "Paris FC</h1>");
		assertEquals(0, main.topBar.getSelectedNavigationIndex());
		main.topBar.setSelectedNavigationItem(1);
		waitForPage(main, "Lyon United</a>");
		tap(main, TEAM);
		waitForPage(main, "Add to favourites");
		main.finish();

		main = startMain(new Intent(main, Main.class)).get();
		waitForPage(main, "Add to favourites");
		assertEquals(1, main.topBar.getSelectedNavigationIndex());
	}

	@Test
	public void offlinePagesShowTheCachedOrNotCachedDialog() throws Exception {
		Main main = startMain().get();
		tap(main, TEAM);
		waitForPage(main, "Add to favourites");
		main.onBackPressed();
		waitForPage(main, "Paris FC - Lyon United");
		// the start pages' own fetches end first, or their saved-copy dialog may come last
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread instanceof UrlLoader.UrlLoaderThread) {
						return false;
					}
				}
				return true;
			}
		});
		StubServer.stop();

		tap(main, "http://results.tournament-host.example/42,2026,en/teams/12");
		AlertDialog dialog = dialogWith("No connection, and this page is not saved.");
		assertEquals("Go back", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		StubServer.start();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitForPage(main, "Lyon United</h1>");

		StubServer.stop();
		tap(main, TEAM);
		waitForPage(main, "Paris FC</h1>");
		dialog = dialogWith("No connection. You are seeing a saved copy.");
		assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void anOldEditionShowsTheWarningThatLeadsToTheLatest() throws Exception {
		final Main main = startMain().get();
		assertEquals(View.GONE, main.findViewById(R.id.warning).getVisibility());
		shadowOf(main).clickMenuItem(Main.MENU_EDITION + 2025);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.warning) != null
						&& main.findViewById(R.id.warning).getVisibility() == View.VISIBLE
						&& loaded(main) != null && loaded(main).baseUrl.contains(",2025,");
			}
		});
		main.findViewById(R.id.warning).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.warning).getVisibility() == View.GONE
						&& loaded(main) != null && loaded(main).baseUrl.contains(",2026,");
			}
		});
		assertTrue(main.isLatestEdition());
	}
}
