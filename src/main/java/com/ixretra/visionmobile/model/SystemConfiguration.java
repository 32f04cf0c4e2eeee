package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SystemConfiguration {
    private static final String TAG = "SystemConfiguration";

    public String postAdress;
    public String systemName;
    public String addressForWebTerminal;

    public SystemConfiguration() {
        postAdress = "";
        systemName = "";
        addressForWebTerminal = "";
    }

    public void saveToPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "_sharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("_postAdress", postAdress);
        editor.putString("_systemName", systemName);
        editor.putString("_webTerminalAddress", addressForWebTerminal);
        editor.commit();
    }

    public static SystemConfiguration loadFromPreferences(
                                Context context) {
        SystemConfiguration s = new SystemConfiguration();
        SharedPreferences sharedPref = context.getSharedPreferences(
                "_sharedPref", Context.MODE_PRIVATE);
        s.postAdress = sharedPref.getString("_postAdress", "");
        s.systemName = sharedPref.getString("_systemName", "");
        s.addressForWebTerminal = sharedPref.getString("_webTerminalAddress", "");

        return s;
    }

    public boolean isPostSet() {
        if (postAdress.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isSystemNameLoaded() {
        if (systemName.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isWebAddressAvailable() {
        return addressForWebTerminal.length() != 0;
    }

    @Override
    public String toString() {
        return new StringBuilder("postAdress: ")
                .append(postAdress)
                .append(" systemName: ")
                .append(systemName)
                .toString();
    }

}
