/*
 * Keeps per-edition favorite and subscription team lists as JSON strings in SharedPreferences and
 * pushes them into a WebView page. Keys are the current edition's id plus ".favorites" or
 * ".subscriptions", so each edition has its own lists, and a missing key yields an object with an
 * empty "teams" map. Each add or remove method reads the stored JSON, changes its "teams" object
 * and commits it back. setState serializes both lists through getJSONObject and passes them to
 * JavaScript functions in the loaded page.
 */
package com.obnenix.general;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppState {
	private SharedPreferences prefs;
	private Main main;
	public AppState(Main main, SharedPreferences prefs){
		this.prefs = prefs;
		this.main = main;
	}
	public void setState(WebView wv) {
		try{
	    	// Loading a javascript: URL runs setAppState in whatever page the WebView currently
	    	// shows, with both lists written out as an object literal.
	    	wv.loadUrl("javascript:setAppState("+getJSONObject()+");");
	    	String UUID = Settings.Secure.getString(wv.getContext().getContentResolver(),  
	                Settings.Secure.ANDROID_ID);  
	    	// The ANDROID_ID value is placed between single quotes, so it reaches setUUID as a
	    	// string argument.
	    	wv.loadUrl("javascript:setUUID('"+UUID+"')");
	    	Log.d("AppState", "javascript:setAppState("+getJSONObject()+");");
	    	Log.d("UUID", UUID);
	    	}
	    	catch(JSONException e){
	    		Log.e("AppState","Could not set AppState", e);
	    	}
	}
	public JSONObject getJSONObject() throws JSONException{
		JSONObject object = new JSONObject();
		// The stored text is parsed back into a JSONObject so that it nests as an object rather
		// than a string. For edition id 7 the key is "7.favorites". The default has an unquoted
		// key, which the lenient org.json parser accepts.
		object.put("favorite", new JSONObject(prefs.getString(main.getEdition().getAttribute("id")+".favorites","{teams: {}}")));
		object.put("subscriptions", new JSONObject(prefs.getString(main.getEdition().getAttribute("id")+".subscriptions","{teams: {}}")));
		return object;
	}
	/**
	 * Adds or overwrites the team's entry with the map's key/value pairs, so adding the same team
	 * twice keeps only the newer data. Throws JSONException if the stored text has no "teams"
	 * object.
	 */
	public void addTeamSubscription(String team, Map<String, String> data) throws JSONException {
		JSONObject json = new JSONObject(prefs.getString(main.getEdition().getAttribute("id")+".subscriptions", "{teams: {}}"));
		JSONObject teams = json.getJSONObject("teams");
		teams.put(team, new JSONObject(data));
		
		SharedPreferences.Editor e = prefs.edit();
		Log.d("AppState", "Subscriptions=" + json.toString());
		e.putString(main.getEdition().getAttribute("id")+".subscriptions", json.toString());
		// commit writes synchronously, so the new list is stored before the method returns.
		e.commit();
		
	}
	public void removeTeamSubscription(String team, Map<String, String> data) throws JSONException {
		JSONObject json = new JSONObject(prefs.getString(main.getEdition().getAttribute("id")+".subscriptions", "{teams: {}}"));
		JSONObject teams = json.getJSONObject("teams");
		// Removing a team that is absent leaves the list unchanged, but the stored string is still
		// rewritten.
		teams.remove(team);
		
		SharedPreferences.Editor e = prefs.edit();
		Log.d("AppState", "Subscriptions=" + json.toString());
		e.putString(main.getEdition().getAttribute("id")+".subscriptions", json.toString());
		e.commit();
	}
	/**
	 * Uses the same read-modify-commit cycle as addTeamSubscription, applied to the favorites key.
	 */
	public void addTeamFavorite(String team, Map<String, String> data) throws JSONException{
		JSONObject json = new JSONObject(prefs.getString(main.getEdition().getAttribute("id")+".favorites", "{teams: {}}"));
		JSONObject teams = json.getJSONObject("teams");
		teams.put(team, new JSONObject(data));
		
		SharedPreferences.Editor e = prefs.edit();
		Log.d("AppState", "Favorites=" + json.toString());
		e.putString(main.getEdition().getAttribute("id")+".favorites", json.toString());
		e.commit();
	}
	public void removeTeamFavorite(String team, Map<String, String> data) throws JSONException{
		JSONObject json = new JSONObject(prefs.getString(main.getEdition().getAttribute("id")+".favorites", "{teams: {}}"));
		JSONObject teams = json.getJSONObject("teams");
		teams.remove(team);
		
		SharedPreferences.Editor e = prefs.edit();
		Log.d("AppState", "Favorites=" + json.toString());
		e.putString(main.getEdition().getAttribute("id")+".favorites", json.toString());
		e.commit();
	}
}
