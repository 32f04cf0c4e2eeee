/*
 * Stores one string under the key api_version in the private preferences file myPref and reads it
 * back, returning an empty string when nothing was saved. Each instance keeps the context it gets
 * from Splashscreen in its constructor and uses it for both operations.
 */
package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixretra.visionmobile.view.fragment.Splashscreen;

/**
 * Saves the API version in the shared preferences and loads it back.
 *
 */
public class ApiVersion {
	
	private Context applicationContext;

	private static final String MYPREF = "myPref";
    private static final String API_VERSION = "api_version";
    

	public ApiVersion() {
		applicationContext = Splashscreen.getContextOfApplication();
	}

	public void save(String api_version) {
		SharedPreferences sharedpreferences = applicationContext.getSharedPreferences(MYPREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(API_VERSION, api_version);
		// commit writes synchronously, so the value is stored before save returns.
		editor.commit();
		
	}

	public String load() {
		SharedPreferences sharedpreferences = applicationContext.getSharedPreferences(MYPREF, Context.MODE_PRIVATE);
		String api_version = sharedpreferences.getString(API_VERSION, "");
		return api_version;
	}
}
