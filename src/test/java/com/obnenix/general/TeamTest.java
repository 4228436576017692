package com.obnenix.general;

import static com.obnenix.general.AppHelper.act;
import static com.obnenix.general.AppHelper.item;
import static com.obnenix.general.AppHelper.menu;
import static com.obnenix.general.AppHelper.startMain;
import static com.obnenix.general.AppHelper.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.MenuItem;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(AppTestRunner.class)
public class TeamTest {

	/**
	 * Pages builds action links as cup<cup id>://, and the cup here is 42.
	 */
	private static final String CUP = "cup42://";

	@After
	public void serverUp() throws Exception {
		StubServer.start();
	}

	/** The state that the page was given. */
	private static String state(Main main) throws Exception {
		// A new AppState on each call, so it reflects the prefs as they are at that moment.
		return new AppState(main, main.prefs).getJSONObject().toString();
	}

	@Test
	public void aSearchOnTheTeamsTabShowsTheMatchingTeams() throws Exception {
		ActivityController<Main> controller = startMain();
		Main main = controller.get();
		MenuItem search = item(menu(main), "Search");
		assertFalse(search.isVisible());
		main.topBar.setSelectedNavigationItem(1);
		waitForPage(main, "Lyon United</a>");
		assertTrue(search.isVisible());

		// The query is matched without regard to case, so paris finds Paris FC.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "paris"));
		waitForPage(main, "Search: paris");
		assertTrue(AppHelper.loaded(main).data.contains("Paris FC</a>"));
		assertFalse(AppHelper.loaded(main).data.contains("Lyon"));

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nobody"));
		waitForPage(main, "Search: nobody");
		// A query with no match gives an empty list, with no <li> at all.
		assertFalse(AppHelper.loaded(main).data.contains("<li>"));
	}

	@Test
	public void favouritesAreKeptPerEditionAndGivenToThePage() throws Exception {
		Main main = startMain().get();
		act(main, CUP + "favorite/team/11/?method=put&name=Paris%20FC");
		// The %20 in the link is decoded, so the stored name is Paris FC.
		assertTrue(state(main).matches("\\{\"favorite\":\\{\"teams\":\\{\"11\":\\{[^}]*\"name\":\"Paris FC\".*"));
		act(main, CUP + "favorite/team/12/?method=put&name=Lyon");
		act(main, CUP + "favorite/team/11/?method=delete");
		assertTrue(state(main).startsWith("{\"favorite\":{\"teams\":{\"12\":{"));
		// a link without method removes
		act(main, CUP + "favorite/team/12/?name=Lyon");
		assertTrue(state(main).startsWith("{\"favorite\":{\"teams\":{}"));

		// Favourites are kept per edition: after switching to 2025, both maps are empty.
		main.updateEdition(2025);
		assertEquals("{\"favorite\":{\"teams\":{}},\"subscriptions\":{\"teams\":{}}}", state(main));
	}

	@Test
	public void subscriptionsAreStoredOnlyWhenTheServiceAnswers() throws Exception {
		Main main = startMain().get();
		// The registration id reg-team-1 appears in every subscribe and unsubscribe record.
		AppHelper.register(main, "reg-team-1");
		act(main, CUP + "subscription/team/13/?method=put&name=Malmo");
		act(main, CUP + "subscription/team/14/?method=put&name=Oslo");
		assertTrue(StubServer.records.contains("subscribe 13 reg-team-1"));
		assertTrue(state(main).contains("\"subscriptions\":{\"teams\":{\"13\":{"));
		act(main, CUP + "subscription/team/13/?method=delete");
		assertTrue(StubServer.records.contains("unsubscribe 13 reg-team-1"));
		// A subscription link without method is sent as an unsubscribe, even for a team never
		// followed.
		act(main, CUP + "subscription/team/15/?name=Lund");
		assertTrue(StubServer.records.contains("unsubscribe 15 reg-team-1"));

		StubServer.stop();
		// With the server down the put for 11 is not stored. The regex, which must match the whole
		// JSON, leaves 14 as the only subscribed team, since 13 was deleted and 15 was never
		// added.
		act(main, CUP + "subscription/team/11/?method=put&name=Paris");
		assertTrue(state(main).matches(".*\"subscriptions\":\\{\"teams\":\\{\"14\":\\{[^}]*\\}\\}\\}\\}"));
	}

	@Test
	public void actionUrlsAreParsedIntoTheirParameters() throws Exception {
		UrlAction action = new UrlAction(null, null);
		// Values are URL-decoded, and of name2=a and name2=b the later wins. The entry with an
		// empty value and the one with an empty key are both dropped, which leaves 3 entries.
		Map<String, String> params = action.parse("method=put&name=Paris%20FC&empty=&=x&name2=a&name2=b");
		assertEquals("put", params.get("method"));
		assertEquals("Paris FC", params.get("name"));
		assertEquals("b", params.get("name2"));
		assertFalse(params.containsKey("empty"));
		assertEquals(3, params.size());
	}
}
