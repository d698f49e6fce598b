/*
 * Shows the app's preference screen from R.xml.prefs and keeps the summaries of the remoteID and
 * remotePassword entries in step with the stored values. onResume fills both summaries from the
 * default shared preferences and registers the change listener, which onPause removes, so updates
 * arrive only while the screen is visible.
 */
package com.zaldefen.gocamhd.uilib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private final String TAG = "PrefsActivity";

	// GUI MANAGER
	private EditTextPreference editTextPreferenceID;
	private EditTextPreference editTextPreferencePassword;
	
	

	// EVENTS
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);

		// The casts rely on the prefs XML declaring these keys as EditTextPreference; both fields
		// are used only in onResume and the listener, which run after onCreate.
		editTextPreferenceID = (EditTextPreference) getPreferenceScreen()
				.findPreference("remoteID");

		editTextPreferencePassword = (EditTextPreference) getPreferenceScreen()
				.findPreference("remotePassword");

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		editTextPreferenceID.setSummary(sp.getString("remoteID", ""));
		// password summary is masked
		editTextPreferencePassword.setSummary(sp.getString("remotePassword", "").replaceAll(".", "*"));		

		// Registered here and unregistered in onPause, so change callbacks reach this activity
		// only while it is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();		
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d(TAG, "onSharedPreferenceChanged");
		// Keys other than these two are ignored; the password is shown with one star per
		// character, so "abc" becomes "***".
		if (key.equals("remoteID")) {
			editTextPreferenceID.setSummary(sharedPreferences
					.getString(key, ""));
		}		 
		if (key.equals("remotePassword")) {
			editTextPreferencePassword.setSummary(sharedPreferences
					.getString(key, "").replaceAll(".", "*"));
		}
	}


}
