package com.obnenix.general;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obnenix.general.tabs.MyTabListener;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/**
 * Starts the app as its launcher does and waits for what the loader posts to the UI thread.
 */
public class AppHelper {

	/** Runs the UI thread until the condition holds, for at most 15 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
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
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded(main) != null && loaded(main).data.contains(text);
			}
		});
	}

	/** A link tap: the WebView asks its client. */
	public static boolean tap(Main main, String url) {
		WebView webView = webView(main);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}
}
