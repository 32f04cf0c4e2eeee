/*
 * Holds the server post address, system name and web terminal address, and saves them to or loads
 * them from the shared preferences file named in SVar. Every field starts as an empty string and
 * loading falls back to empty, so the is-checks treat an empty string as not set.
 */
package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixretra.visionmobile.utility.SVar;

public class SystemConfiguration {
    private static final String TAG = "SystemConfiguration";

    public String postAdress;
    public String systemName;
    public String addressForWebTerminal;

    /**
     * Non-null empty strings let the length checks run without a null test.
     */
    public SystemConfiguration() {
        postAdress = "";
        systemName = "";
        addressForWebTerminal = "";
    }

    public void saveToPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SVar.PREF_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SVar.PREF_POST_ADRESS, postAdress);
        editor.putString(SVar.PREF_SYSTEM_NAME, systemName);
        editor.putString(SVar.PREF_WEB_TERMINAL_ADDRESS, addressForWebTerminal);
        // commit writes synchronously on the calling thread; its success result is not checked
        // here.
        editor.commit();
    }

    /**
     * Keys must match those used in saveToPreferences. A missing key loads as an empty string, so
     * on a fresh install isPostSet returns false.
     */
    public static SystemConfiguration loadFromPreferences(
                                Context context) {
        SystemConfiguration s = new SystemConfiguration();
        SharedPreferences sharedPref = context.getSharedPreferences(
                SVar.PREF_SHARED, Context.MODE_PRIVATE);
        s.postAdress = sharedPref.getString(SVar.PREF_POST_ADRESS, "");
        s.systemName = sharedPref.getString(SVar.PREF_SYSTEM_NAME, "");
        s.addressForWebTerminal = sharedPref.getString(SVar.PREF_WEB_TERMINAL_ADDRESS, "");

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
        // The web terminal address is left out of this text.
        return new StringBuilder("postAdress: ")
                .append(postAdress)
                .append(" systemName: ")
                .append(systemName)
                .toString();
    }

}
