package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixretra.visionmobile.R;

public class UserSettings {

	public String startView = "";
	public boolean addBookingsToCalendar = true;
	public int reminderCalTime = 15;
	public String downloadPics = "";
	private static final String TAG = "UserSettings";
	
	public void saveToPreferences(Context context){
		SharedPreferences sharedData = context.getSharedPreferences("_sharedPref", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedData.edit();
    	editor.putString("_startView", startView);
    	editor.putBoolean("_addBookings", addBookingsToCalendar);
    	editor.putInt("_reminderTime", reminderCalTime);
    	editor.putString("_downloadPics", downloadPics);
    	editor.commit();
	}
	
	public static UserSettings loadFromPreferences(Context context){
		UserSettings st = new UserSettings();
		SharedPreferences prefs = context.getSharedPreferences("_sharedPref", Context.MODE_PRIVATE);
		st.startView = prefs.getString("_startView", "");
		st.addBookingsToCalendar = prefs.getBoolean("_addBookings", true);
		st.reminderCalTime = prefs.getInt("_reminderTime", 15);
		st.downloadPics = prefs.getString("_downloadPics", context.getString(R.string.always));
		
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
