/*
 * Stand-in for the GCM client library's GCMRegistrar (the library is not served by a registry).
 * The registration id is kept in the app's default preferences; register() asks the device's GCM
 * service for an id, which answers with a REGISTRATION intent to the app's receiver.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public final class GCMRegistrar {

	static final String PROPERTY_REG_ID = "gcm_registration_id";
	static final String PROPERTY_ON_SERVER = "gcm_registered_on_server";

	private GCMRegistrar() {
	}

	/** Every device here has the GCM service. */
	public static void checkDevice(Context context) {
	}

	/** The receiver and permissions are declared in the manifest that the build checks. */
	public static void checkManifest(Context context) {
	}

	/**
	 * The library also returns "" after an app version change; this stub never checks the version.
	 */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		// a new id is not on the server yet
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, regId)
				.putBoolean(PROPERTY_ON_SERVER, false).commit();
	}

	/** Whether the app's server took the current registration id. */
	public static boolean isRegisteredOnServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}
}
