/*
 * The app's start as its users see it, with Robolectric as the device: starts the stand-in
 * server, launches Splash, follows its start of Main and prints what the screen then shows.
 * Run by the README's start command; not part of the test run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.Main;
import com.obnenix.general.Splash;
import com.obnenix.general.tabs.MyTabListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("Splash did not open Main");
		}
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		ShadowWebView.LoadDataWithBaseURL page = null;
		for (int i = 0; i < 200 && page == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment fragment = ((MyTabListener<?>) main.getTabListener(main.topBar.getSelectedTab())).fragment;
			if (fragment != null && fragment.getView() != null) {
				page = shadowOf((WebView) fragment.getView().findViewWithTag("webview")).getLastLoadDataWithBaseURL();
			}
		}
		System.out.println("== " + main.getString(com.obnenix.general.R.string.app_name) + " ==");
		System.out.println("Title:       " + main.topBar.getTitle());
		// Robolectric's TabHost keeps the tab indicators as its own children
		StringBuilder tabs = new StringBuilder();
		int tab = 0;
		for (int i = 0; i < main.tabHost.getChildCount(); i++) {
			if (main.tabHost.getChildAt(i) instanceof TextView) {
				boolean selected = tab++ == main.tabHost.getCurrentTab();
				tabs.append(selected ? " [" : "  ").append(((TextView) main.tabHost.getChildAt(i)).getText())
						.append(selected ? "]" : "");
			}
		}
		System.out.println("Bottom tabs:" + tabs);
		tabs.setLength(0);
		for (int i = 0; i < main.topBar.getTabCount(); i++) {
			ActionBar.Tab pageTab = main.topBar.getTabAt(i);
			boolean selected = pageTab == main.topBar.getSelectedTab();
			tabs.append(selected ? " [" : "  ").append(pageTab.getText()).append(selected ? "]" : "");
		}
		System.out.println("Page tabs:  " + tabs);
		if (page == null) {
			System.out.println("Page:        (not loaded)");
		} else {
			System.out.println("Page base:   " + page.baseUrl);
			System.out.println("Page:        " + page.data.substring(0, Math.min(400, page.data.length())));
		}
		StubServer.stop();
	}
}
