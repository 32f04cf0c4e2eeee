/*
 * Holds the user's name, password and guid together with a UserConfiguration and UserSettings, and
 * saves all of them to shared preferences. Each logout or reset path clears fields and then saves
 * at once, so the stored state matches the object. userExists needs both name and password;
 * hasGuid needs only the guid.
 */
package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixretra.visionmobile.utility.SVar;

public class User
{
    private static final String TAG = "User";

    public String name;
    public String password;
    public String guid;
    public UserConfiguration con;
    public UserSettings settings;

    /**
     * con and settings stay null here. saveToPreferences and toString dereference them, so both
     * must be set, as loadFromPreferences and resetUser do, before either method is called.
     */
    public User()
    {
        name = "";
        password = "";
        guid = "";
    }

    /**
     * Clears password and guid but keeps the name, so userExists and hasGuid both become false.
     */
    public void logOutUserWrongPassword(Context context)
    {
        // remove password
        password = "";
        guid = "";
        saveToPreferences(context);
    }

    public void logOutUser(Context context)
    {
        // keep name and password so the user can log in again
        guid = "";
        // Only the guid is cleared, so userExists stays true while hasGuid becomes false.
        saveToPreferences(context);
    }

    // delete all values from this user, also
    // remove name and connected configs and settings.
    public void resetUser(Context context)
    {
        name = "";
        password = "";
        guid = "";
        // New configuration and settings objects are created, so the save below writes their
        // initial values over the stored ones.
        con = new UserConfiguration();
        settings = new UserSettings();
        saveToPreferences(context);
    }

    // shared preferences read and writes
    // save user
    public void saveToPreferences(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SVar.PREF_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SVar.PREF_USER_NAME, name);
        editor.putString(SVar.PREF_USER_PASS, password);
        editor.putString(SVar.PREF_USER_GUID, guid);
        editor.commit();
        // The nested objects commit through their own editors, so this is three separate writes
        // rather than one.
        con.saveToPreferences(context);
        settings.saveToPreferences(context);
        Log.d(TAG, "saveToPreferences: saved to pref, "+this.toString());
    }

    public static User loadFromPreferences(Context context)
    {
        User u = new User();
        SharedPreferences sharedPref = context.getSharedPreferences(
                SVar.PREF_SHARED, Context.MODE_PRIVATE);
        // Missing keys load as empty strings, which userExists and hasGuid read as absent.
        u.name = sharedPref.getString(SVar.PREF_USER_NAME, "");
        u.password = sharedPref.getString(SVar.PREF_USER_PASS, "");
        u.guid = sharedPref.getString(SVar.PREF_USER_GUID, "");
        u.con = UserConfiguration.loadFromPreferences(context);
        u.settings = UserSettings.loadFromPreferences(context);
        Log.d(TAG, "loadFromPreferences: loaded from pref, "+u.toString());
        return u;
    }

    // shared preferences read and writes end

    public boolean userExists()
    {
        // True only when both name and password are non-empty.
        if (name.length() == 0)
        {
            return false;
        } else
        {
            if (password.length() == 0)
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasGuid()
    {
        if (guid.length() == 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    @Override
    public String toString() {
        // the password is masked since this text is written to the log
        return new StringBuilder("name: ")
                .append(name)
                .append(" password: ")
                .append("***")
                .append(" guid: ")
                .append(guid)
                .append(" config: ")
                .append(con.toString())
                .toString();
    }
}
