/*
 * Holds a user's start view, calendar and picture-download preferences, and copies them to and
 * from the same private shared preferences file that UserConfiguration uses.
 */
package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.utility.SVar;

public class UserSettings {

	public String startView = "";
	public boolean addBookingsToCalendar = true;
	/**
	 * The default of 15 matches the fallback in loadFromPreferences.
	 */
	public int reminderCalTime = 15;
	/**
	 * This is empty on a new object, but a load with no stored value fills it with the localized
	 * always string instead.
	 */
	public String downloadPics = "";
	private static final String TAG = "UserSettings";
	
	public void saveToPreferences(Context context){
		SharedPreferences sharedData = context.getSharedPreferences(SVar.PREF_SHARED, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedData.edit();
    	editor.putString(SVar.PREF_USER_SETTING_STARTVIEW, startView);
    	editor.putBoolean(SVar.PREF_USER_SETTING_ADDBOOKINGS, addBookingsToCalendar);
    	editor.putInt(SVar.PREF_USER_SETTING_REMINDER_TIME, reminderCalTime);
    	editor.putString(SVar.PREF_USER_SETTING_DOWNLOAD_PICS, downloadPics);
    	// commit writes synchronously before returning.
    	editor.commit();
	}
	
	public static UserSettings loadFromPreferences(Context context){
		UserSettings st = new UserSettings();
		SharedPreferences prefs = context.getSharedPreferences(SVar.PREF_SHARED, Context.MODE_PRIVATE);
		st.startView = prefs.getString(SVar.PREF_USER_SETTING_STARTVIEW, "");
		st.addBookingsToCalendar = prefs.getBoolean(SVar.PREF_USER_SETTING_ADDBOOKINGS, true);
		st.reminderCalTime = prefs.getInt(SVar.PREF_USER_SETTING_REMINDER_TIME, 15);
		// Unlike the field initializer, this fallback is a resource string, so its value follows
		// the device locale.
		st.downloadPics = prefs.getString(SVar.PREF_USER_SETTING_DOWNLOAD_PICS, context.getString(R.string.always));
		
		return st;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" startView: ");
		sb.append(startView);
		sb.append(" addBookingsToCalendar: ");
		sb.append(addBookingsToCalendar);
		sb.append(" reminderCalTime: ");
		sb.append(reminderCalTime);
		sb.append(" downloadPics ");
		sb.append(downloadPics);
		return sb.toString();
	}
	
	
}
