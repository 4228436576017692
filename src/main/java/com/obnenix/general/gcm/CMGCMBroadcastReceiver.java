/*
 * Points the GCM library's base receiver at GCMIntentService by returning its fully qualified
 * class name.
 */
package com.obnenix.general.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CMGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.obnenix.general.gcm.GCMIntentService";
	}

}
