/*
 * Holds a user's permission flags and an expiry time, and stores them in the app's private shared
 * preferences under fixed keys. saveToPreferences and loadFromPreferences use the same keys, and
 * the load defaults match the field initializers. An object that was never saved therefore loads
 * with every flag false and validTo 0.
 */
package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixretra.visionmobile.utility.SVar;

public class UserConfiguration {

	public boolean isAllowedToBook = false;
	public boolean isAllowedToShowMachineStatus = false;
	public boolean IsAllowedToLoadBalance = false;
	public boolean IsAllowedToShowBooked = false;
	/**
	 * Expiry instant in epoch milliseconds; the default 0 makes isValid false for any current
	 * clock.
	 */
	public long validTo = 0;
	
	public void saveToPreferences(Context context){
		SharedPreferences sharedData = context.getSharedPreferences(SVar.PREF_SHARED, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedData.edit();
    	editor.putBoolean(SVar.PREF_USER_CONFIG_ALLOWBOOK, isAllowedToBook);
    	editor.putBoolean(SVar.PREF_USER_CONFIG_SHOWMACHINESTATUS, isAllowedToShowMachineStatus);
    	editor.putBoolean(SVar.PREF_USER_CONFIG_LOADBALANCE, IsAllowedToLoadBalance);
    	editor.putBoolean(SVar.PREF_USER_CONFIG_SHOWBOOKED, IsAllowedToShowBooked);
    	editor.putLong(SVar.PREF_USER_CONFIG_VALIDTO, validTo);
    	// commit writes synchronously, so a loadFromPreferences call made afterwards sees these
    	// values.
    	editor.commit();
	}
	
	public static UserConfiguration loadFromPreferences(Context context){
		UserConfiguration uc = new UserConfiguration();
		SharedPreferences prefs = context.getSharedPreferences(SVar.PREF_SHARED, Context.MODE_PRIVATE);
		uc.isAllowedToBook = prefs.getBoolean(SVar.PREF_USER_CONFIG_ALLOWBOOK, false);
		uc.isAllowedToShowMachineStatus = prefs.getBoolean(SVar.PREF_USER_CONFIG_SHOWMACHINESTATUS, false);
		uc.IsAllowedToLoadBalance = prefs.getBoolean(SVar.PREF_USER_CONFIG_LOADBALANCE, false);
		uc.IsAllowedToShowBooked = prefs.getBoolean(SVar.PREF_USER_CONFIG_SHOWBOOKED, false);
		uc.validTo = prefs.getLong(SVar.PREF_USER_CONFIG_VALIDTO, 0);
		return uc;
	}
	
	public boolean isValid(){
		// Inclusive: with validTo 1000 the configuration is valid at clock 1000 and invalid at
		// 1001.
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
		// Validity is computed from the current clock at call time, so the same object can print
		// differently later.
		sb.append(isValid());
		return sb.toString();
	}
}
