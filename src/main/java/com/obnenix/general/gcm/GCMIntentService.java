/*
 * Receives push messages from GCM and shows each one as a notification that opens Main with the
 * message's url and tabCode. When a message carries a pushNotificationId, it also reports receipt
 * to the results server. On registration it sends the device's install details and then the push
 * token to the same server, and records on GCMRegistrar whether both were accepted. The private
 * post and put helpers send a JSON body with the app token header and return true only for a
 * status below 300; errors and unregistration are ignored.
 */
package com.obnenix.general.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnenix.general.Main;
import com.obnenix.general.R;
import com.obnenix.general.Util;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	/* ======  Constructors  ====== */

    public GCMIntentService() {
        // Sender ID that the base class uses when registering with GCM.
        super("YOUR_GCM_SENDER_ID");
    }
  
	/* ======  on  ====== */

    /** Callback **/
    
    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	return super.onRecoverableError(context, errorId);
    }
  
    @Override
    protected void onMessage(Context context, Intent intent) {

    	Log.d("GCM", "Message Received: " + intent);
    	// Assumes the message carries extras, since getExtras() is dereferenced here and
    	// throughout.
    	for (String key: intent.getExtras().keySet()) {
    		Log.d("GCM", "Extra: " + key + " => " + intent.getExtras().get(key));
    	}
    	
    	Intent notificationIntent = new Intent(this, Main.class);
    	// Concatenating with "" turns a missing extra into the text "null" rather than a null
    	// value, and the same happens to subject and body below.
    	notificationIntent.putExtra("url", "" + intent.getExtras().getString("url"));
    	notificationIntent.putExtra("tabCode", "" + intent.getExtras().getString("tabCode"));
    	// FLAG_CANCEL_CURRENT replaces any earlier pending intent for Main with request code 0, so
    	// tapping the notification delivers the newest message's extras.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
  
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      
        builder.setContentIntent(contentIntent)
               .setSmallIcon(R.drawable.ic_stat_notification)
               .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_stat_notification))
               .setTicker("" + intent.getExtras().getString("subject"))
               .setWhen(System.currentTimeMillis())
               .setAutoCancel(true)
               .setSound(uri)
               .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
	           .setStyle(new NotificationCompat.BigTextStyle().bigText("" + intent.getExtras().getString("body")))
               .setContentTitle("" + intent.getExtras().getString("subject"))
               .setContentText("" + intent.getExtras().getString("body"));
	    
        Notification n = builder.build();
        
        // The fixed ID 123765 makes each new message replace the previous notification instead of
        // adding another.
        nm.notify(123765, n);

        try {
			// The acknowledgement is sent after the notification is already shown, so a failure
			// here is only logged.
			if(intent.getExtras().containsKey("pushNotificationId")) {
		    	String urlReceived =  "https://results.tournament.example/rest/app/pushReceived";
		    	JSONObject pushContent = new JSONObject();
		    	pushContent.accumulate("pushNotificationId", "" + intent.getExtras().get("pushNotificationId"));
		    	post(urlReceived, pushContent, context);
			}
		} catch (Exception e) {
			Log.e("GCM-Registered", "Error", e);
		}
    }
  
    @Override
    protected void onRegistered(Context context, String regId) {
    	Log.d("GCM", "New regId: " + regId);

    	// For example, a cup_id of 42 gives CupApp_42.
    	String packageName 	= "CupApp_" + getResources().getString(R.string.cup_id);
    	String deviceName 	= Build.DEVICE;
    	String system 		= Build.VERSION.RELEASE;
    	// ANDROID_ID identifies the device. The uuid field below takes the value from
    	// Util.getUUID, which also goes in the X-ObneNix-AppToken header of each request.
    	String deviceUuid	= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    	String urlInstall =  "https://results.tournament.example/rest/app/auth/install";
    	String urlPush =  "https://results.tournament.example/rest/app/push";

    	// The install record is posted before the push token is sent, in that order and on the
    	// same thread. Any exception thrown while building the JSON skips both requests. Only when
    	// the server took both is the device registered on it; else the next start registers again.
    	try {
	    	JSONObject installContent = new JSONObject();
	    	installContent.accumulate("uuid", 			Util.getUUID(context));
	    	installContent.accumulate("deviceUuid", 	deviceUuid);
	    	installContent.accumulate("deviceModel", 	deviceName);
	    	installContent.accumulate("devicePlatform", "android");
	    	installContent.accumulate("deviceOSVersion", system);
	    	installContent.accumulate("appPackageName", packageName);
	    	
	    	JSONObject pushContent = new JSONObject();
	    	pushContent.accumulate("pushToken", regId);
	    	pushContent.accumulate("pushMethod", "GCM");
	    	
	    	boolean sent = post(urlInstall, installContent, context);
	    	// put is the left operand of &&, so the push token is sent even when the install post
	    	// failed.
	    	GCMRegistrar.setRegisteredOnServer(context, put(urlPush, pushContent, context) && sent);
    	} catch (Exception e) {
			Log.e("GCM-Registered", "Error", e);
    	}
    }

    /**
     * Nothing is sent to the server on unregistration.
     */
    @Override
    protected void onUnregistered(Context context, String regId) {
    	
    }
	
	/* ======  private  ====== */
    
    private boolean post(String url, JSONObject content, Context context) {
    	// Blocks until the server answers; each call makes its own HttpClient and shuts down its
    	// connection manager after reading the status.
    	Log.d("ObneNix", "Post: " + url + " with " + content.toString());
    	
    	try {
    		HttpPost p = new HttpPost(new URI(url));
    		
    		// put header
    		p.setHeader("X-ObneNix-AppToken", Util.getUUID(context));
    		
    		// put post message
    		p.setEntity(new StringEntity(content.toString(), "UTF8"));
    		p.setHeader("Accept", "application/json");
    		p.setHeader("Content-type", "application/json");

    		// execute request
    		HttpClient hc = new DefaultHttpClient();
    		HttpResponse resp = hc.execute(p);
    		Log.d ("Status line", resp.getStatusLine().getStatusCode() + ":" + resp.getStatusLine().getReasonPhrase());
    		hc.getConnectionManager().shutdown();
    		// Any status below 300 counts as accepted: 200 or 201 returns true, while 404 or 500
    		// returns false. Any exception, such as a bad URI or a network error, also returns
    		// false.
    		return resp.getStatusLine().getStatusCode() < 300;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Same request and result rules as post, sent with the PUT method.
     */
    private boolean put(String url, JSONObject content, Context context) {
    	Log.d("ObneNix", "Post: " + url + " with " + content.toString());
    	
    	try {
    		HttpPut p = new HttpPut(new URI(url));
    		
    		// put header
    		p.setHeader("X-ObneNix-AppToken", Util.getUUID(context));
    		
    		// put post message
    		p.setEntity(new StringEntity(content.toString(), "UTF8"));
    		p.setHeader("Accept", "application/json");
    		p.setHeader("Content-type", "application/json");

    		// execute request
    		HttpClient hc = new DefaultHttpClient();
    		HttpResponse resp = hc.execute(p);
    		Log.d ("Status line", resp.getStatusLine().getStatusCode() + ":" + resp.getStatusLine().getReasonPhrase());
    		hc.getConnectionManager().shutdown();
    		return resp.getStatusLine().getStatusCode() < 300;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
}
