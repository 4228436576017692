/*
 * Captures a photo with the system camera into a timestamped JPEG in the album directory, then
 * scales it down and uploads it on a background thread. setUpPhotoFile stores the file's path in
 * the static currentPhotoPath, and getBitmap, removeImageFile and saveAndUpload all read that
 * path. So setUpPhotoFile, which takePicture calls, must run first, and only the most recent photo
 * can be reached. The directory strategy is chosen once, when the class loads, from the platform
 * version.
 */
package com.obnenix.general.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.obnenix.general.ClientHttpRequest;
import com.obnenix.general.FacebookUtil;
import com.obnenix.general.Main;
import com.obnenix.general.R;
import com.obnenix.general.Util;
import com.obnenix.general.tabs.MyTabListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUtil {

	/**
	 * Absolute path of the last file made by setUpPhotoFile; null until then and overwritten by
	 * each new photo.
	 */
	private static String currentPhotoPath;
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static AlbumStorageDirFactory albumStorageDirFactory = null;
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			albumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			albumStorageDirFactory = new BaseAlbumDirFactory();
		}
	}
	
	private static String getAlbumName(Main main) {
		return main.getString(R.string.album_name);
	}

	/**
	 * Returns null when external storage is not mounted or the directory cannot be made. mkdirs
	 * also returns false when the directory already exists, so exists() is checked before that is
	 * treated as a failure.
	 */
	private static File getAlbumDir(Main main) {
		File storageDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = albumStorageDirFactory.getAlbumStorageDir(getAlbumName(main));
			if (storageDir != null) {
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}
		} else {
			Log.v(main.getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
		}
		return storageDir;
	}

	private static File createImageFile(Main main) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir(main);
		// A null album directory makes createTempFile fall back to the default temporary-file
		// directory, and the unique number it inserts before the suffix keeps two photos taken in
		// the same second apart.
		return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
	}

	public static File setUpPhotoFile(Main main) throws IOException {
		File f = createImageFile(main);
		currentPhotoPath = f.getAbsolutePath();
		return f;
	}

	public static void takePicture(Main main) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(setUpPhotoFile(main)));
			// The camera writes the picture to the file given in EXTRA_OUTPUT, and the activity
			// gets the result in onActivityResult with request code 876. Any failure, such as
			// being unable to create the file, is logged and the camera is not started.
			main.startActivityForResult(takePictureIntent, 876);
		} catch (Exception e) {
			Log.e("Photo", e.getMessage(), e);
		}
	}
	
	public static void removeImageFile(Main main) {
		new File(currentPhotoPath).delete();
	}
	
	public static Bitmap getBitmap(Main main) {
		int targetW = 1000, targetH = 1000;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Integer division gives the sample size: a 3264x2448 photo gives min(3, 2) = 2 and
		// decodes at 1632x1224. A side under 1000 gives 0, which the decoder treats as 1, meaning
		// full size.
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		return BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
	}
	
	/**
	 * The upload runs on a background thread. The confirmation dialog is posted once the server
	 * has answered; a failed upload only hides the spinner.
	 */
	public static void saveAndUpload(final Main main, Intent data) {
		main.showUploadSpinner();
		Thread uploadThread = new Thread() {
			@Override
			public void run() {
				// Decoding reads and scales the whole file, so it runs here rather than on the UI
				// thread.
				Bitmap bitmap = getBitmap(main);

				String cupId 			= main.getString(R.string.cup_id);
				int editionId 			= Integer.parseInt(main.getEdition().getAttribute("id"));
				
				String url_string = "https://reg.tournament.example/" +cupId+ "," +editionId+ ",service/website.UploadMatchImageService" +
										"?raw=true" +
										"&contentUpload=false" +
										"&id=237465" +
										"&matchId=" + Main.photoMatchId +
										"&auth_token=" + FacebookUtil.getAuthToken(main);
				// the auth token is left out of the log
				Log.d("ImageUpload", "Url: " +url_string.substring(0, url_string.indexOf("&auth_token=")));
				
				try {
					ClientHttpRequest request = new ClientHttpRequest(url_string);		  
					// Random upload name from fb_0.jpg to fb_9999.jpg, unrelated to the name of
					// the file on the device.
					String filename = "fb_" + (int) (Math.random()*10000) + ".jpg";
					request.setParameter(filename, filename, bitmap);
					InputStream is = request.post() ;
					String s;
					// The response is read in full and the stream is closed even if reading fails.
					// Its content is only logged, so any response that reads without an exception
					// counts as a successful upload.
					try {
						s = Util.read(is);
					} finally {
						is.close();
					}
					Log.d("ImageUpload", "Response: " + s);
					// Dialog and spinner changes must run on the UI thread.
					main.runOnUiThread(new Runnable() {
						public void run() {
							main.hideUploadSpinner();

							AlertDialog.Builder builder = new AlertDialog.Builder(main);
							builder.setMessage(main.getLabel("Mobile.App.Camera.PhotoUploaded"))
									.setNegativeButton(main.getLabel("Mobile.App.Camera.TakeAnother"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// The selected tab's listener must be a MyTabListener,
											// or the cast below throws; its photo() is called
											// after the dialog closes.
											dialog.dismiss();
											((MyTabListener) main.getTabListener(main.getSupportActionBar().getSelectedTab())).photo();
										}
									})
									.setNeutralButton(main.getLabel("Mobile.App.Camera.OK"),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											}).show();
						}
					});
				} catch (Exception e) {
					Log.e("ImageUpload", e.getMessage(), e);
					main.runOnUiThread(new Runnable() { public void run() { main.hideUploadSpinner(); } });
				}
			}
		};
		uploadThread.start();
	}
}
