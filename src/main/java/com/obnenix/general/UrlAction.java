package com.obnenix.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.obnenix.general.camera.CameraUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class UrlAction {


	private AppState state;
	private Main main;
	private static Pattern urlPattern = Pattern.compile("cup\\d+://(\\w+)/(\\w+)/(\\d+)/\\?(.+)");
	/**
	 * Pairs with an empty key or value do not match and are skipped.
	 */
	private static Pattern paramPattern = Pattern.compile("([^&]+)=([^&]+)");
	private static String subscribeUrl = "http://tournament-service.example/service,%s,%s,%s/SubscribeService?method=GCM&address=%s&code=%s&request=%s";
	private static String unsubscribeUrl = "http://tournament-service.example/service,%s,%s,%s/UnsubscribeService?address=%s&code=%s&request=%s";
	
	public UrlAction(Main main, SharedPreferences prefs) {
		state = new AppState(main, prefs);
		this.main = main;
	}
	
	public void perform(final WebView view, final String url) {
		
		// Runs on a new thread because the subscription handler performs blocking network I/O.
		new Thread() {
			public void run() {
				try {
					Matcher m = urlPattern.matcher(url);
					if (m.find()) {
						String context = m.group(1);
						String entity = m.group(2);
						String id = m.group(3);
						Map<String, String> params = parse(m.group(4));
						Log.d("UrlAction", "Params:" + params);
						if ("favorite".equalsIgnoreCase(context)) {
							performFavorite(entity, id, params);
						} else if ("subscription".equalsIgnoreCase(context)) {
							// Below API 8, a dialog is shown instead and nothing is sent.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
								main.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										new AlertDialog.Builder(main)
											.setMessage("You need at least Android 2.2 to enable subscriptions!")
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
											.show();
									}
								});
							} else {
								performSubscription(entity, id, params);
							}
						} else if ("camera".equalsIgnoreCase(context)) {
							performCamera(entity, id, params);
						}
					} else {
						Log.d("UrlAction", "Failed parsing: " + url);
					}
				} catch (JSONException e) {
					Log.e("UrlAction", "Failed", e);
				} finally {
					main.runOnUiThread(new Runnable() { public void run() {
						state.setState(view); 
					} });
				}
			}
		}.start();
	}
	
	private void performCamera(String entity, String id, Map<String, String> params) throws JSONException {
		if ("match".equalsIgnoreCase(entity)) {
			Main.photoMatchId = Integer.parseInt(id);
			Log.d("Photo", "Calling for camera, matchId: " + Main.photoMatchId);
			CameraUtil.takePicture(main);
		}
	}
	
	private void performSubscription(String entity, String id, Map<String, String> params) throws JSONException {
		if ("team".equalsIgnoreCase(entity)) {
			// Any value other than "put", or none, counts as removal.
			if ("put".equalsIgnoreCase(params.get("method"))) {
				params.put("teamId", id);
				params.remove("method");
				String regId = ModernUtil.getGCMId(main);
				// Arguments are filled in order: cup id resource, edition id, language code, the
				// encoded registration id, a code, and the encoded request. The code is the first
				// three hex digits of the absolute registration-id hash; for example, hash
				// 0x1abcdef gives "1ab".
				String url = String.format(subscribeUrl, 
						main.getResources().getString(R.string.cup_id), 
						main.getEdition().getAttribute("id"), 
						main.getLanguage().getCode(), 
						URLEncoder.encode(regId), 
						Integer.toHexString(Math.abs(regId.hashCode())).substring(0, 3),
						URLEncoder.encode("2 " + id + "?goals=true"));
				Log.d("UrlAction", url);
				// The response is read fully before the subscription is recorded, so any failure
				// is logged and local state stays unchanged.
				try {
					InputStream is = new URL(url).openStream();
					try {
						Util.read(is);
					} finally {
						is.close();
					}
					state.addTeamSubscription(id, params);
				} catch (Exception e) {
					Log.e("UrlAction", "Subscription failed! " + e.getMessage(), e);
				}
			} else {
				params.put("teamId", id);
				params.remove("method");
				String regId = ModernUtil.getGCMId(main);
				String url = String.format(unsubscribeUrl, 
						main.getResources().getString(R.string.cup_id), 
						main.getEdition().getAttribute("id"), 
						main.getLanguage().getCode(), 
						URLEncoder.encode(regId), 
						Integer.toHexString(Math.abs(regId.hashCode())).substring(0, 3),
						URLEncoder.encode("2 " + id + "?goals=true"));
				Log.d("UrlAction", url);
				try {
					InputStream is = new URL(url).openStream();
					try {
						Util.read(is);
					} finally {
						is.close();
					}
					state.removeTeamSubscription(id, params);
				} catch (Exception e) {
					Log.e("UrlAction", "Subscription failed! " + e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Changes only local state, with no network call; the stored params swap "method" for
	 * "teamId".
	 */
	private void performFavorite(String entity, String id, Map<String, String> params) throws JSONException {
		if ("team".equalsIgnoreCase(entity)) {
			if ("put".equalsIgnoreCase(params.get("method"))) {
				params.put("teamId", id);
				params.remove("method");
				state.addTeamFavorite(id, params);
			} else {
				params.put("teamId", id);
				params.remove("method");
				state.removeTeamFavorite(id, params);
			}
		}
	}
	
	/**
	 * Values are URL-decoded but keys are not, and a repeated key keeps its last value;
	 * "method=put&x=a%20b" gives {method=put, x=a b}.
	 */
	public Map<String, String> parse(String params) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = paramPattern.matcher(params);
		while (m.find()) {
			map.put(m.group(1), URLDecoder.decode(m.group(2)));
		}
		return map;
	}
	
}
