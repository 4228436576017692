/*
 * A settings screen for account email and password, built from R.xml.preferences with every title
 * and dialog text relabelled. getLabel looks up each label key as an extra on the launching Intent
 * and falls back to the key itself, so the caller passes the translated strings. The
 * "auth_success" checkbox is read-only and shows the login status. Its off summary asks for
 * details, or reports them as wrong once both email and password are stored.
 */
package com.obnenix.general;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;

public class Preferences extends PreferenceActivity { 
	private SharedPreferences prefs; 
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState); 
		  addPreferencesFromResource(R.xml.preferences);
		  // With readAgain false, the XML defaults are applied only once and never overwrite
		  // stored values.
		  PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		  prefs = PreferenceManager.getDefaultSharedPreferences(this);
		  Intent intent = getIntent(); 
		  PreferenceCategory cat = (PreferenceCategory) findPreference("account_preferences");
		  cat.setTitle(getLabel("Mobile.App.Account.DetailsTitle"));
		  EditTextPreference emailPreference = (EditTextPreference) findPreference("email");
		  emailPreference.setTitle(getLabel("Mobile.App.Account.EmailLabel"));
		  emailPreference.setDialogTitle(getLabel("Mobile.App.Account.EmailLabel"));
		  emailPreference.setPositiveButtonText(getLabel("Mobile.App.Account.DialogOK"));
		  emailPreference.setNegativeButtonText(getLabel("Mobile.App.Account.DialogCancel"));
		  
		  emailPreference.setDialogMessage(getLabel("Mobile.App.Account.EmailDescription"));
		  EditTextPreference passwordPreference = (EditTextPreference) findPreference("password");	 
		  passwordPreference.setTitle(getLabel("Mobile.App.Account.PasswordLabel"));
		  passwordPreference.setDialogTitle(getLabel("Mobile.App.Account.PasswordLabel"));
		  passwordPreference.setPositiveButtonText(getLabel("Mobile.App.Account.DialogOK"));
		  passwordPreference.setNegativeButtonText(getLabel("Mobile.App.Account.DialogCancel"));	
		  // Masks the typed password in the dialog's EditText.
		  passwordPreference.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
		  
		  passwordPreference.setDialogMessage(getLabel("Mobile.App.Account.PasswordDescription"));
		  PreferenceCategory status = (PreferenceCategory) findPreference("status");	 
		  status.setTitle(getLabel("Mobile.App.Account.StatusTitle"));
		  Log.d("ObneNix", intent+""); 
		  CheckBoxPreference checkPreference = (CheckBoxPreference) findPreference("auth_success");
		  // Disabled so the user cannot toggle it. The status comes only from the titles and
		  // summary set here.
		  checkPreference.setEnabled(false);
		  checkPreference.setChecked(false);
		  checkPreference.setTitle(getLabel("Mobile.App.Account.NotLoggedIn"));
		  if (checkPreference.isChecked()) checkPreference.setTitle(getLabel("Mobile.App.Account.LoggedIn"));
		  checkPreference.setSummaryOff(getLabel("Mobile.App.Account.SupplyAccountDetails"));
		  // Having both keys means details were entered, so the off summary switches from asking
		  // for details to the wrong-details label.
		  if (prefs.contains("email") && prefs.contains("password")) checkPreference.setSummaryOff(getLabel("Mobile.App.Account.WrongAccountDetails"));
		  
		  
	}
	public String getLabel(String id){
		  // For example, "Mobile.App.Account.EmailLabel" with no matching extra displays that key
		  // string itself.
		  return getIntent().hasExtra(id) ? getIntent().getStringExtra(id): id;
	}
}
