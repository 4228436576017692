package com.obnenix.general;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import com.obnenix.general.gcm.CMGCMBroadcastReceiver;
import com.obnenix.general.gcm.GCMIntentService;
import com.obnenix.general.tabs.MyTabListener;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/**
 * Starts the app as its launcher does and waits for what the loader posts to the UI thread.
 */
public class AppHelper {

	/**
	 * Runs the UI thread, its clock going with real time, until the condition holds, for at most
	 * 15 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Timed out waiting");
	}

	/** Splash with the server up; returns the intent with which it opens Main. */
	public static Intent startSplash() throws Exception {
		StubServer.start();
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(splash).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	public static ActivityController<Main> startMain() throws Exception {
		return startMain(startSplash());
	}

	/** Main from that intent, once its selected page is shown. */
	public static ActivityController<Main> startMain(Intent intent) throws Exception {
		final ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded(controller.get()) != null;
			}
		});
		return controller;
	}

	public static MyTabListener<?> listener(Main main) {
		return main.getTabListener();
	}

	public static WebView webView(Main main) {
		MyTabListener<?> listener = listener(main);
		if (listener == null || listener.fragment == null || listener.fragment.getView() == null) {
			return null;
		}
		return (WebView) listener.fragment.getView().findViewWithTag("webview");
	}

	/** The page last given to the selected tab's WebView, or null. */
	public static ShadowWebView.LoadDataWithBaseURL loaded(Main main) {
		WebView webView = webView(main);
		return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
	}

	/** Waits until the selected tab shows a page that holds the text. */
	public static void waitForPage(final Main main, final String text) throws Exception {
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return loaded(main) != null && loaded(main).data.contains(text);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("No page with " + text + ", shown: " + (loaded(main) == null ? null : loaded(main).data));
		}
	}

	/** What the GCM service hands the app: a REGISTRATION or RECEIVE intent, to its receiver. */
	public static GCMIntentService gcm(Context context, Intent intent) {
		new CMGCMBroadcastReceiver().onReceive(context, intent);
		Intent service;
		do {
			// Main's start also asked the GCM service for an id; that intent is not for the app
			service = shadowOf((Application) context.getApplicationContext()).getNextStartedService();
		} while (service.getComponent() == null);
		return Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1).get();
	}

	public static void register(Context context, final String regId) throws Exception {
		gcm(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.records.toString().contains("\"pushToken\":\"" + regId + "\"");
			}
		});
	}

	/** The options menu, as the window makes it when the action bar shows. */
	public static Menu menu(Main main) {
		Menu menu = new MenuBuilder(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	public static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("No menu item " + title);
	}

	/** A page link that the app acts on and then gives the page its state (setAppState, setUUID). */
	public static void act(Main main, String url) throws Exception {
		final WebView webView = webView(main);
		webView.loadUrl("about:blank");
		tap(main, url);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(webView).getLastLoadedUrl().startsWith("javascript:setUUID");
			}
		});
	}

	/** A link tap: the WebView asks its client. */
	public static boolean tap(Main main, String url) {
		WebView webView = webView(main);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}
}
