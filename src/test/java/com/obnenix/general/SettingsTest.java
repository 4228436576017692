/*
 * Tests settings and languages. The settings menu item starts the Preferences activity, whose
 * titles come from the app's labels and whose e-mail entry is kept in the default shared
 * preferences. A language menu choice relabels tabs and reloads pages with the ,sv suffix. Main
 * parses mapped values written as <id>:<value> pairs joined by |.
 */
package com.obnenix.general;

import static com.obnenix.general.AppHelper.loaded;
import static com.obnenix.general.AppHelper.startMain;
import static com.obnenix.general.AppHelper.waitFor;
import static com.obnenix.general.AppHelper.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppTestRunner.class)
public class SettingsTest {

	@SuppressWarnings("deprecation")
	@Test
	public void settingsShowTheAccountLabelsAndKeepWhatIsEntered() throws Exception {
		Main main = startMain().get();
		shadowOf(main).clickMenuItem(Main.MENU_SETTINGS);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		// Preferences is built from the very intent that Main started, so any extras Main put in
		// it are used.
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		assertEquals("Account", settings.findPreference("account_preferences").getTitle());
		assertEquals("Status", settings.findPreference("status").getTitle());
		assertEquals("Not signed in", settings.findPreference("auth_success").getTitle());
		EditTextPreference email = (EditTextPreference) settings.findPreference("email");
		assertEquals("E-mail", email.getTitle());
		// Acts out the edit dialog: text entered, positive button, dismiss. After that the value
		// is in the default shared preferences.
		email.getEditText().setText("fan@cup.example");
		email.onClick(null, DialogInterface.BUTTON_POSITIVE);
		email.onDismiss(null);
		assertEquals("fan@cup.example", PreferenceManager.getDefaultSharedPreferences(main).getString("email", null));
	}

	@Test
	public void anotherLanguageRelabelsTheTabsAndLoadsItsPages() throws Exception {
		final Main main = startMain().get();
		// Picks the language item at offset 2 from MENU_LANGUAGE. The wait below shows this is the
		// language whose pages end in ,sv.
		shadowOf(main).clickMenuItem(Main.MENU_LANGUAGE + 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// loaded(main) can still be null while the reload starts, so it is checked before
				// baseUrl is read.
				return loaded(main) != null && loaded(main).baseUrl.endsWith(",2026,sv");
			}
		});
		assertEquals("Grupper", main.topBar.getTabAt(0).getText());
		assertEquals("Lag", main.topBar.getTabAt(1).getText());
		assertEquals("Resultat", ((TextView) ((ViewGroup) main.tabHost).getChildAt(1)).getText());
		assertEquals("Status", main.getLabel("Mobile.App.Account.StatusTitle"));
		// A key with no label comes back unchanged.
		assertEquals("Mobile.App.Unknown", main.getLabel("Mobile.App.Unknown"));

		main.tabHost.setCurrentTabByTag("news");
		waitForPage(main, "Finaldagen");
	}

	@Test
	public void mappedValuesGiveOneValuePerLanguage() throws Exception {
		Main main = startMain().get();
		// "1:...|2:..." splits on | into a Bundle keyed by the number before the colon. A string
		// with no such prefix, even one holding a colon like a URL, gives null.
		Bundle values = main.getMappedValues("1:http://a.example/en|2:http://a.example/sv");
		assertEquals("http://a.example/sv", values.getString("2"));
		assertEquals(2, values.size());
		assertNull(main.getMappedValues("http://a.example/"));
		assertNull(main.getMappedValues("Mobile.App.Teams"));
		assertEquals("Mobile.App.Teams", main.getKeyMappedValue("Mobile.App.Teams"));
		// With both entries present the value for 1 is returned, although it is listed second.
		// With only 2: given, that entry is returned rather than the raw string.
		assertEquals("Groups", main.getKeyMappedValue("2:Grupper|1:Groups"));
		assertEquals("Grupper", main.getKeyMappedValue("2:Grupper"));
		// One of the mapped values is picked; a string with no mapping comes back as it is.
		assertTrue(main.getRandomMappedValue("1:a|2:b").matches("a|b"));
		assertEquals("/teams", main.getRandomMappedValue("/teams"));
	}

	@Test
	public void theGalleryOpensWithItsLayoutAndMenu() throws Exception {
		// The gallery needs only its galleryUrl extra to set up one content view and build its
		// menu.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra("galleryUrl", "http://results.tournament-host.example/gallery")).setup().get();
		assertEquals(1, ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildCount());
		assertTrue(gallery.onCreateOptionsMenu(new RoboMenu(gallery)));
	}
}
