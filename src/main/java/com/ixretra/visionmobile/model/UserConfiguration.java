package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

public class UserConfiguration {

	public boolean isAllowedToBook = false;
	public boolean isAllowedToShowMachineStatus = false;
	public boolean IsAllowedToLoadBalance = false;
	public boolean IsAllowedToShowBooked = false;
	public long validTo = 0;
	
	public void saveToPreferences(Context context){
		SharedPreferences sharedData = context.getSharedPreferences("_sharedPref", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedData.edit();
    	editor.putBoolean("_isAllowedToBook", isAllowedToBook);
    	editor.putBoolean("_isShowMachineStatus", isAllowedToShowMachineStatus);
    	editor.putBoolean("_isLoadBalance", IsAllowedToLoadBalance);
    	editor.putBoolean("_isShowBooked", IsAllowedToShowBooked);
    	editor.putLong("_validTo", validTo);
    	editor.commit();
	}
	
	public static UserConfiguration loadFromPreferences(Context context){
		UserConfiguration uc = new UserConfiguration();
		SharedPreferences prefs = context.getSharedPreferences("_sharedPref", Context.MODE_PRIVATE);
		uc.isAllowedToBook = prefs.getBoolean("_isAllowedToBook", false);
		uc.isAllowedToShowMachineStatus = prefs.getBoolean("_isShowMachineStatus", false);
		uc.IsAllowedToLoadBalance = prefs.getBoolean("_isLoadBalance", false);
		uc.IsAllowedToShowBooked = prefs.getBoolean("_isShowBooked", false);
		uc.validTo = prefs.getLong("_validTo", 0);
		return uc;
	}
	
	public boolean isValid(){
		return System.currentTimeMillis() <= validTo;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("book: ");
		sb.append(isAllowedToBook);
		sb.append(" status: ");
		sb.append(isAllowedToShowMachineStatus);
		sb.append(" balance: ");
		sb.append(IsAllowedToLoadBalance);
		sb.append(" showBooked: ");
		sb.append(IsAllowedToShowBooked);
		sb.append(" isValid: ");
		sb.append(isValid());
		return sb.toString();
	}
}
