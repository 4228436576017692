/*
 * Tests startup through Splash. Splash fetches the app config, keeps it in the static
 * Splash.configDocument, caches it and starts Main. Without a connection, a first start shows a
 * dialog that retries, while a cached config lets the start go on. Tests stop StubServer, whose
 * state is static and shared with the next test, so serverUp restarts it after each one.
 */
package com.obnenix.general;

import static com.obnenix.general.AppHelper.startMain;
import static com.obnenix.general.AppHelper.startSplash;
import static com.obnenix.general.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(AppTestRunner.class)
public class StartTest {

	@After
	public void serverUp() throws Exception {
		// Runs even when a test fails before it could restart the server itself.
		StubServer.start();
	}

	@Test
	public void splashFetchesTheConfigAndMainShowsTheFirstGroupsPage() throws Exception {
		// Clearing the static document first makes the assert below prove that this run fetched
		// it.
		Splash.configDocument = null;
		Intent intent = startSplash();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		// getElementById works on the downloaded config. The cached-config test below removes the
		// DOCTYPE that declares the ids.
		assertNotNull(Splash.configDocument.getElementById("languages"));
		Main main = startMain(intent).get();
		assertEquals("results", main.tabHost.getCurrentTabTag());
		assertEquals("Groups", main.topBar.getTabAt(0).getText());
		assertEquals("Teams", main.topBar.getTabAt(1).getText());
		assertEquals("http://results.tournament-host.example/42,2026,en", AppHelper.loaded(main).baseUrl);
		assertTrue(AppHelper.loaded(main).data.contains("Paris FC - Lyon United"));
	}

	/**
	 * Builds and sets up a Splash, then waits for whatever condition the caller passes.
	 */
	private Splash splashUntil(final Callable<Boolean> condition) throws Exception {
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor(condition);
		return splash;
	}

	@Test
	public void withoutConnectionTheFirstStartAsksToTryAgain() throws Exception {
		StubServer.stop();
		final Splash splash = splashUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You need a internet connection to initiate the App for the first time!",
				shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing());
		// The server is back before the button is pressed, so the retry it starts reaches the
		// server and goes on to Main.
		StubServer.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(splash).peekNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(Main.class.getName());
			}
		});
	}

	@Test
	public void withoutConnectionACachedConfigStartsTheApp() throws Exception {
		// One run with the server up writes the config into the cache directory.
		startSplash();
		// the cached copy without the document type that declares its ids
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(),
				"cm_" + Math.abs("http://results.tournament-host.example/42,service/mobile.GetAppDataService".hashCode()));
		String config = new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8);
		// (?s) lets . cross line ends, and the lazy .*? stops at the first ]>, so only the DOCTYPE
		// with its internal subset is removed.
		Files.write(cached.toPath(), config.replaceFirst("(?s)<!DOCTYPE.*?\\]>", "").getBytes(StandardCharsets.UTF_8));
		StubServer.stop();
		Splash.configDocument = null;
		final Splash splash = splashUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Splash.configDocument != null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		// A cached config means no dialog is shown.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		StubServer.start();
		// The server is back here so that Main, started from the splash's intent, can load its
		// first page.
		assertEquals("Groups", startMain(shadowOf(splash).getNextStartedActivity()).get().topBar.getTabAt(0).getText());
	}
}
