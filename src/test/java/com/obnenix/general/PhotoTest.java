/*
 * Tests the match-photo flow. The camera item shows only on live pages of the current edition, and
 * the first use asks for a Facebook sign-in. The camera request is then answered by writing a JPEG
 * into the file named in the request, and the upload is checked through StubServer's records and
 * stored photos. Uploads finish on another thread, so every helper hands a condition to waitFor
 * instead of asserting at once. The only state shared between steps is Robolectric's shadow queues
 * and StubServer's static records.
 */
package com.obnenix.general;

import static com.obnenix.general.AppHelper.item;
import static com.obnenix.general.AppHelper.menu;
import static com.obnenix.general.AppHelper.startMain;
import static com.obnenix.general.AppHelper.tap;
import static com.obnenix.general.AppHelper.waitFor;
import static com.obnenix.general.AppHelper.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(AppTestRunner.class)
public class PhotoTest {

	/**
	 * Follows the .../<cup>,<edition>,<language> pattern: cup 42, edition 2026, English.
	 */
	private static final String BASE = "http://results.tournament-host.example/42,2026,en";

	/** The camera's request: the photo file it is to write. */
	private static File cameraRequest(final Main main) throws Exception {
		// A one-element array lets the anonymous Callable pass the found request back out, since
		// captured locals must be effectively final.
		final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the next started activity off the queue, so requests with other
				// codes are dropped until one with code 876 turns up; that one must be an image
				// capture.
				request[0] = shadowOf(main).getNextStartedActivityForResult();
				return request[0] != null && request[0].requestCode == 876;
			}
		});
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request[0].intent.getAction());
		// The camera must write to the file named by EXTRA_OUTPUT, so its path is the file the app
		// will upload.
		return new File(((Uri) request[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** The camera writes a photo and answers. */
	private static void takePhoto(Main main, File photo) throws Exception {
		// Writes a real 64 by 48 JPEG at quality 90, so the app has an actual image file to read
		// and upload.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries an empty intent: with EXTRA_OUTPUT set the photo is in the file, not
		// in the result data.
		shadowOf(main).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent());
	}

	private static void waitForRecord(final String record) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// StubServer.records is matched as one joined string, so a record is found by
				// substring, for example "upload 101 ".
				return StubServer.records.toString().contains(record);
			}
		});
	}

	/** The dialog that tells of an upload, shown once the server has answered. */
	private static AlertDialog uploadedDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Your photo was uploaded.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aPhotoOfALiveMatchIsUploadedAfterSignIn() throws Exception {
		Main main = startMain().get();
		MenuItem camera = item(menu(main), "Photo");
		assertFalse(camera.isVisible());
		// Tapping a live page of the current edition is what makes the camera item visible.
		tap(main, BASE + "/live/101");
		waitForPage(main, "Live 101");
		assertTrue(camera.isVisible());

		shadowOf(main).clickMenuItem(Main.MENU_CAMERA);
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign in with Facebook to upload match photos.", shadowOf(info).getMessage());
		// The positive button starts the sign-in. Idling the main looper runs the tasks it posted,
		// after which access_expires in prefs lies in the future.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.prefs.getLong("access_expires", 0) > System.currentTimeMillis());
		takePhoto(main, cameraRequest(main));
		waitForRecord("upload 101 ");
		// The upload is stored under match id 101, the id taken from the live page's path.
		assertEquals((byte) 0xD8, StubServer.photos.get("101")[1]);
		AlertDialog uploaded = uploadedDialog();

		// Take another: signed in already, so straight to the camera; cancelled, the file goes
		uploaded.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The latest dialog stays the same one, so a second photo goes straight to the camera with
		// no new sign-in dialog. Cancelling deletes the file that had been made ready for the
		// camera.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == uploaded);
		File photo = cameraRequest(main);
		assertTrue(photo.exists());
		shadowOf(main).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
		assertFalse(photo.exists());

		// a page link for another match
		tap(main, "cup42://camera/match/102/?from=page");
		takePhoto(main, cameraRequest(main));
		waitForRecord("upload 102 ");
		uploadedDialog();

		// the server away: the spinner goes, and no dialog tells of an upload
		StubServer.stop();
		tap(main, "cup42://camera/match/103/?from=page");
		takePhoto(main, cameraRequest(main));
		// The latest ImageUpload log entry turning into an error marks the failed upload; idling
		// afterwards lets the main thread close the dialog.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowLog.getLogsForTag("ImageUpload").get(ShadowLog.getLogsForTag("ImageUpload").size() - 1).type == Log.ERROR;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theCameraShowsOnlyOnLivePagesOfTheLatestEdition() throws Exception {
		Main main = startMain().get();
		URLFragment page = (URLFragment) AppHelper.listener(main).fragment;
		// showCamera is called directly: a live page gives true, a team page false.
		assertTrue(page.showCamera(BASE + "/live/101"));
		assertFalse(page.showCamera(BASE + "/teams/11"));
		// Even with the edition preference set to 2025, a live page of the 2025 edition gets no
		// camera, so matching the stored edition alone is not enough.
		main.prefs.edit().putInt("edition", 2025).commit();
		assertFalse(page.showCamera("http://results.tournament-host.example/42,2025,en/live/101"));
	}

	@Test
	public void aLivePageWithoutMatchIdTakesNoPhoto() throws Exception {
		Main main = startMain().get();
		// Seeds a sign-in that is valid for a minute, so photo() gets past sign-in and fails only
		// on the match id.
		main.prefs.edit().putBoolean("facebook_info", true).putString("access_token", "kept")
				.putLong("access_expires", System.currentTimeMillis() + 60000).commit();
		tap(main, BASE + "/live/all");
		waitForPage(main, "<title>Live</title>");
		// /live/all has no numeric match id: the token is kept, no request with code 876 is
		// started, and the Photo log names the URL.
		AppHelper.listener(main).photo();
		assertEquals("kept", main.facebook.getAccessToken());
		for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null;) {
			assertFalse(started.requestCode == 876);
		}
		assertEquals("Could not extract matchId from " + BASE + "/live/all",
				ShadowLog.getLogsForTag("Photo").get(ShadowLog.getLogsForTag("Photo").size() - 1).msg);

		// an expired sign-in is asked for again
		main.prefs.edit().putLong("access_expires", System.currentTimeMillis() - 1000).commit();
		AppHelper.listener(main).photo();
		assertFalse("kept".equals(main.prefs.getString("access_token", null)));
	}
}
