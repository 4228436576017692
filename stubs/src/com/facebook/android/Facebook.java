/*
 * Stand-in for the Facebook SDK's sign-in (a sign-in service is not rebuilt here): authorize()
 * grants a local token that expires in 60 days and reports it to the listener.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final long EXPIRES_IN = 60L * 24 * 3600 * 1000;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * No dialog is shown and the permissions are ignored, unlike the SDK.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		accessExpires = System.currentTimeMillis() + EXPIRES_IN;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "" + EXPIRES_IN / 1000);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
