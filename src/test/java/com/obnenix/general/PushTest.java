/*
 * Tests push messaging. Main asks for GCM registration at each start, and the registration id is
 * reported to StubServer as install and push records keyed by the app's UUID. Each message that
 * has a pushNotificationId gets a receipt, and a notification tap opens a tab and page. push
 * delivers a RECEIVE intent through AppHelper.gcm, waits for the notification and returns its
 * saved content intent. Tests then start Main with that intent, or hand it to a running Main.
 */
package com.obnenix.general;

import static com.obnenix.general.AppHelper.gcm;
import static com.obnenix.general.AppHelper.startMain;
import static com.obnenix.general.AppHelper.waitFor;
import static com.obnenix.general.AppHelper.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obnenix.general.gcm.GCMIntentService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(AppTestRunner.class)
public class PushTest {

	private static final String BASE = "http://results.tournament-host.example/42,2026,en";

	/** Delivers a message and returns the intent of the notification it shows. */
	private static Intent push(final Context context, String... extras) throws Exception {
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every message uses notification id 123765, so earlier notifications are cleared first
		// and the wait below can only see this message's one.
		nm.cancelAll();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come as key/value pairs in turn: ("subject", "Goal!") puts subject=Goal!. An odd
		// count would read past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		gcm(context, message);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(123765) != null;
			}
		});
		Notification notification = shadowOf(nm).getNotification(123765);
		// The notification's title is the message's subject extra.
		assertEquals(message.getStringExtra("subject"), notification.extras.getString(Notification.EXTRA_TITLE));
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void registrationIsReportedAndATappedNotificationShowsItsPage() throws Exception {
		ActivityController<Main> controller = startMain();
		Main main = controller.get();
		assertEquals("com.google.android.c2dm.intent.REGISTER",
				shadowOf(main.getApplication()).getNextStartedService().getAction());
		// an id that the server did not take is asked for again at the next start
		StubServer.stop();
		final GCMIntentService service = gcm(main, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "reg-push-0"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		StubServer.start();
		startMain(new Intent(main, Main.class));
		assertEquals("com.google.android.c2dm.intent.REGISTER",
				shadowOf(main.getApplication()).getNextStartedService().getAction());
		AppHelper.register(main, "reg-push-1");
		String token = Util.getUUID(main);
		String records = StubServer.records.toString();
		// Records read "<kind> <token> <json>". The install record must carry the token from
		// Util.getUUID both after the kind and as uuid in its JSON.
		assertTrue(records.matches(".*auth/install " + token + " \\{[^}]*\"uuid\":\"" + token + "\".*"));
		assertTrue(records.matches(".*push " + token + " \\{[^}]*\"pushToken\":\"reg-push-1\".*"));

		Intent tap = push(main, "subject", "Goal!", "body", "Paris FC scores", "url", BASE + "/teams/11",
				"tabCode", "results", "pushNotificationId", "77");
		// A receipt is sent for a message that has a pushNotificationId. The second test shows
		// that a message without one, and without url, adds no record.
		final String receipt = "pushReceived " + token + " {\"pushNotificationId\":\"77\"}";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.records.contains(receipt);
			}
		});
		// The first Main is paused and stopped before a second one is started from the tapped
		// notification's intent.
		controller.pause().stop();
		ActivityController<Main> tapped = startMain(tap);
		waitForPage(tapped.get(), "Add to favourites");

		tap = push(main, "subject", "Kick-off", "body", "Malmö BK - Oslo City", "url", BASE + "/live/102",
				"tabCode", "info");
		// Handing the intent to the running activity switches it to the tab named by tabCode and
		// loads the message's url.
		tapped.newIntent(tap);
		assertEquals("info", tapped.get().tabHost.getCurrentTabTag());
		waitForPage(tapped.get(), "Live 102");
	}

	@Test
	public void aMessageWithoutPageOpensMainAsUsual() throws Exception {
		Main main = startMain().get();
		int records = StubServer.records.size();
		Intent tap = push(main, "subject", "Hello", "body", "Welcome to the cup");
		// A message without url still puts the extra, as the string "null"; Main then opens the
		// results tab with its usual first page.
		assertEquals("null", tap.getStringExtra("url"));
		main = startMain(tap).get();
		assertEquals("results", main.tabHost.getCurrentTabTag());
		waitForPage(main, "Paris FC - Lyon United");
		assertEquals(records, StubServer.records.size());
	}
}
