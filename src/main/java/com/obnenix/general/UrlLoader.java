/*
 * Fetches URL content for the app, keeping a file cache in the app's cache directory keyed by the
 * URL's hash. loadUrl reads any cached copy first and may pass it to the callback at once. It then
 * always starts a UrlLoaderThread, which downloads the URL, compares it with the cached text and,
 * when they differ, reports the new text and rewrites the cache. Failed downloads retry through
 * TryAgain; after the last retry the callback gets onNoConnection with the old page, if any. The
 * dialog helpers post their work with runOnUiThread, so loader callbacks can call them from
 * background threads.
 */
package com.obnenix.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlLoader {
	public static boolean loadUrl(Activity context, String url, UrlLoaderCallback callback) {
		return loadUrl(context, url, callback, 0, false);
	}

	/**
	 * Returns the cached text for url without using the network, or null when no cache file exists
	 * or reading it throws.
	 */
	public static String getLoadedUrl(Activity context, String url) {
		File file = getFile(context, url);
		
		try {
			
		if(file.exists()) {
			Log.d("UrlLoader", "Found cache for: "+url);
			FileInputStream fi = new FileInputStream(file);
			try {
				return Util.read(fi);
			} finally {
				fi.close();
			}
		}
		} catch(Exception e) {
			return null;
		}
		return null;
		
	}
	
	/**
	 * trialNr counts the retries already made, and alwaysTry stops the cached copy from being
	 * delivered at once. The result is true only when the cached copy was already passed to the
	 * callback on the calling thread.
	 */
	public static boolean loadUrl(Activity context, String url, UrlLoaderCallback callback, int trialNr, boolean alwaysTry) {
		boolean result = false;
		File file = getFile(context, url);
		
		String page = null;
		
		try {
			
		if(file.exists()) {
			Log.d("UrlLoader", "Found cache for: "+url);
			FileInputStream fi = new FileInputStream(file);
			try {
				page = Util.read(fi);
			} finally {
				fi.close();
			}
			// With alwaysTry the cached text is kept only as oldPage, so the thread below reports
			// the download as new content.
			if(!alwaysTry) {
				callback.onContentLoaded(url, new ByteArrayInputStream(page.getBytes()));
				result = true;
			}
		} else {
			Log.d("UrlLoader", "No cached file: "+url);
		}
		
		} catch(IOException e) {
			// A failed cache read counts as no cache: oldPage stays null and the download goes to
			// onContentLoaded.
			page = null;
		} catch(Exception e) {
			page = null;
		}
		
		
		// The download runs even after a cache hit, so a caller may get onContentLoaded and then
		// onNewContent for the same URL.
		new UrlLoaderThread(context, url, callback, page, trialNr, alwaysTry).start();
		
		return result;
	}

	/**
	 * Downloads one URL on its own thread; oldPage is the cached text to compare against and
	 * trialNr is the number of retries so far.
	 */
	public static class UrlLoaderThread extends Thread {
		private Activity context;
		private UrlLoaderCallback callback;
		private String url;
		private String oldPage;
		private int trialNr;
		boolean alwaysTry;
		
		public UrlLoaderThread(Activity context, String url,
				UrlLoaderCallback callback, String oldPage, int trialNr, boolean alwaysTry) {
			this.context = context;
			this.callback = callback;
			this.url = url;
			this.oldPage = oldPage;
			this.trialNr = trialNr;
			this.alwaysTry = alwaysTry;
			
		}

		@Override
		public void run() {
			try {
				Log.d("UrlLoader", "Loading: "+url);
				InputStream is = new URL(url).openStream();
				String page;
				try {
					page = Util.read(is);
				} finally {
					is.close();
				}
				Log.d("UrlLoader", "Loaded URL: "+url);
				// Identical content is neither reported nor rewritten. Util.equals treats a null
				// oldPage as a change.
				if(!Util.equals(page, oldPage) || alwaysTry) {
					if(oldPage == null) {
						Log.d("UrlLoader", "New content (old null): "+url);
						callback.onContentLoaded(url, new ByteArrayInputStream(page.getBytes()));
					} else {
						Log.d("UrlLoader", "new content: "+url);
						callback.onNewContent(url, new ByteArrayInputStream(page.getBytes()));
					}
					// The cache is written only after the callback returns. A runtime exception
					// thrown by the callback skips the write and goes to the retry branch below.
					File file = getFile(context, url);
					FileOutputStream fo = new FileOutputStream(file);
					try {
						fo.write(page.getBytes());
						fo.flush();
					} finally {
						fo.close();
					}
					if(!file.exists())
						throw new RuntimeException("Failed creating file: "+file);
					Log.d("UrlLoader", "Created cachefile: "+Boolean.toString(getFile(context, url).exists()));
				}
			} catch(MalformedURLException e) {
				Log.d("UrlLoader", "Malformed URL: "+url);
				callback.onMalformedUrl(url);
			} catch(IOException e) {
				Log.d("UrlLoader", "IOException: "+url+" "+e.getMessage());
				// Try again
				if(trialNr < 5) {
					// Attempts with trialNr 0 to 4 retry after 50 ms on a new thread, so a call
					// starting at 0 makes six downloads before onNoConnection.
					try {
						sleep(50);
					} catch (InterruptedException e1) {
					}
					new TryAgain(context, callback, url, oldPage, alwaysTry).tryAgain(trialNr+1);
				}  else {
					// The cached text, if any, is passed along so the caller can still show it,
					// together with a TryAgain that restarts at trial 0.
					InputStream content = null;
					if(oldPage != null)
						content = new ByteArrayInputStream(oldPage.getBytes());
					callback.onNoConnection(url, content, new TryAgain(context, callback, url, oldPage, alwaysTry));
				}
			} catch(RuntimeException e) {
				// Runtime errors, including the failed cache-file check above, retry on the same
				// schedule but are rethrown after the last attempt, ending the loader thread.
				Log.d("UrlLoader", "IOException: "+url+" "+e.getMessage());
				if(trialNr < 5) {
					try {
						sleep(50);
					} catch (InterruptedException e1) {
					}
					new TryAgain(context, callback, url, oldPage, alwaysTry).tryAgain(trialNr+1);
				} else {
					throw e;
				}
			}
		}	
		
	}
	
	/**
	 * Moves loadUrl, including its cache read, off the caller's thread, so even a cache hit
	 * reaches the callback from a background thread.
	 */
	public static void loadUrlAsync(final Activity context, final String url, final UrlLoaderCallback callback, final int trialNr, final boolean alwaysTry) {
		Thread t = new Thread() {
			public void run() {
				loadUrl(context, url, callback, trialNr, alwaysTry);				
			}			
		};
		t.start();
	}

	public static void loadUrlAsync(final Activity context, final String url, final UrlLoaderCallback callback) {
		loadUrlAsync(context, url, callback,0, false);
	}
	
	/**
	 * Runs on a background thread like loadUrlAsync but with alwaysTry set, so the cache is not
	 * delivered first and every successful download is reported and re-cached.
	 */
	public static void loadUrlSync(final Activity context, final String url, final UrlLoaderCallback callback) {
		loadUrlAsync(context, url, callback,0, true);
	}

	/**
	 * For example, a hashCode of -42 gives the file name cm_42.
	 */
	private static File getFile(Activity context, String url) {
		String filename = "cm_"+Math.abs(url.hashCode());
		return new File(context.getCacheDir(), filename);
	}
	
	/**
	 * Methods are called from background threads, except the cache hit in loadUrl, which runs on
	 * the caller's thread.
	 */
	public static interface UrlLoaderCallback {
		void onMalformedUrl(String url);
		void onNoConnection(String url, InputStream content, TryAgain tryAgain);
		void onNewContent(String url, InputStream content);
		void onContentLoaded(String url, InputStream content);		
	}
	
	/**
	 * Holds what is needed to restart a download for the same URL and old page; tryAgain() resets
	 * the retry count to 0.
	 */
	public static class TryAgain {
		private Activity context;
		private UrlLoaderCallback callback;
		private String url;
		private String oldPage;
		private boolean alwaysTry;

		public TryAgain(Activity context, UrlLoaderCallback callback, String url, String oldPage, boolean alwaysTry) {
			this.context = context;
			this.callback = callback;
			this.url = url;
			this.oldPage = oldPage;
			this.alwaysTry = alwaysTry;
		}
		public void tryAgain() {
			new UrlLoaderThread(context, url, callback, oldPage, 0, alwaysTry).start();
		}
		public void tryAgain(int trialNr) {
			new UrlLoaderThread(context, url, callback, oldPage, trialNr, alwaysTry).start();
		}
	}
	
	/**
	 * All buttons share one listener, which tells them apart by the button argument: Continue is
	 * positive, Go back is negative, and Try again is neutral in both dialogs.
	 */
	public static void showNoConnectionDialog(final Main main, final boolean isInCache, final DialogInterface.OnClickListener listener) {
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isInCache) {
					AlertDialog.Builder builder = new AlertDialog.Builder(main);
					builder.setMessage(main.getLabel("Mobile.App.NoConnectionDialog.InCache"))
					.setPositiveButton(main.getLabel("Mobile.App.NoConnectionDialog.Continue"), listener)
					.setNeutralButton(main.getLabel("Mobile.App.NoConnectionDialog.TryAgain"), listener).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(main);
					builder.setMessage(main.getLabel("Mobile.App.NoConnectionDialog.NotInCache"))
					.setNegativeButton(main.getLabel("Mobile.App.NoConnectionDialog.GoBack"), listener)
					.setNeutralButton(main.getLabel("Mobile.App.NoConnectionDialog.TryAgain"), listener).show();
				}
			}
		});
		
	}


	/**
	 * Shows a fixed English dialog with a positive Try again button and a negative Close button,
	 * both sent to listener.
	 */
	public static void showNoConnectionDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setMessage("You need a internet connection to initiate the App for the first time!")
				.setPositiveButton("Try again", listener)
				.setNegativeButton("Close", listener).show();
			}
		});
		
	}

}
