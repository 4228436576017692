/*
 * Runs an action only behind a valid Facebook session, using the SDK object held by Main and a
 * token cached in main.prefs. authorizeFacebook first shows an explanation dialog until the user
 * accepts it. After acceptance, and on every later call, testAccessToken restores the saved token
 * and expiry. If the session is then valid it runs the Runnable at once; otherwise it starts the
 * SDK login, asking for "publish_actions".
 */
package com.obnenix.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookUtil {
	public static void authorizeFacebook(final Main main,final Runnable runOnSuccess){
		showInfoDialog(main, runOnSuccess);
	}
	public static String getAuthToken(final Main main){
		return main.prefs.getString("access_token", null);
	}
	
	private static void showInfoDialog(final Main main,final Runnable runOnSuccess){
		boolean hasSeenFacebook = main.prefs.getBoolean("facebook_info", false);
		// The flag is stored only when the user presses Enable, so cancelling brings the dialog
		// back next time and the Runnable does not run.
		if(!hasSeenFacebook){
        	
	        AlertDialog.Builder builder = new AlertDialog.Builder(main);
	        builder.setMessage(main.getLabel("Mobile.App.Facebook.Why"))
	    	       .setPositiveButton(main.getLabel("Mobile.App.Facebook.Enable"), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   dialog.dismiss();
	    	        	   SharedPreferences.Editor editor = main.prefs.edit();
	    	        	   editor.putBoolean("facebook_info", true);
	    	        	   editor.commit();
	    	        	   testAccessToken(main, runOnSuccess);
	    	           }
	    	       })
	    	       .setNegativeButton(main.getLabel("Mobile.App.Facebook.Cancel"), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	               dialog.dismiss();
	    	           }
	    	       }).show();
		} else {
			testAccessToken(main, runOnSuccess);
		}
	}
	
	private static void testAccessToken(final Main main, final Runnable runOnSuccess){
		String access_token = main.prefs.getString("access_token", null);
        long expires = main.prefs.getLong("access_expires", 0);
        // Stored values are applied only when present: a missing token reads as null and a missing
        // expiry as 0.
        if(access_token != null) {
            main.facebook.setAccessToken(access_token);
        }
        if(expires != 0) {
            main.facebook.setAccessExpires(expires);
        }
        if(main.facebook.isSessionValid()){
        	 runOnSuccess.run();
        } else {
	        // On a successful login the new token and expiry are committed before the Runnable
	        // runs. On an error or cancel nothing is saved and the Runnable does not run.
	        main.facebook.authorize(main, new String[] { "publish_actions" }, new Facebook.DialogListener() {
	        	
	            public void onComplete(Bundle values){
	            	SharedPreferences.Editor editor = main.prefs.edit();
	                editor.putString("access_token", main.facebook.getAccessToken());
	                editor.putLong("access_expires", main.facebook.getAccessExpires());
	                editor.commit();
	                runOnSuccess.run();
	            }
	        	public void onFacebookError(FacebookError e) {}
		        public void onError(DialogError e) {}
		        public void onCancel() {}
	        });
        }
	}
	
}
