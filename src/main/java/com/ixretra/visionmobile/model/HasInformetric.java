/*
 * Stores one boolean flag in the private "myPref" shared preferences file, using the application
 * context taken from the splash screen when an instance is created. save writes the given value,
 * load reads it with false as the default, and logout writes false.
 */
package com.ixretra.visionmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixretra.visionmobile.view.fragment.Splashscreen;

public class HasInformetric
{
    /**
     * Read once per instance at construction, so the splash screen must already have supplied its
     * context; if it is null, every method throws NullPointerException.
     */
    private Context applicationContext = Splashscreen.getContextOfApplication();
    // preference key for the has-Informetric flag
    private static final String IS_HASINFORMETRIC = "HasInformetric";
    // string with name 'MYPREF' for SharedPreferences
    private static final String MYPREF = "myPref";

    // set has Informetric boolean
    public void save(Boolean hasInformetric)
    {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                MYPREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The Boolean is unboxed here, so passing null throws NullPointerException before anything
        // is written.
        editor.putBoolean(IS_HASINFORMETRIC, hasInformetric);
        editor.commit();
    }

    public boolean load()
    {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                MYPREF, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(IS_HASINFORMETRIC, false);

    }

    public void logout()
    {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                MYPREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_HASINFORMETRIC, false);
        editor.commit();
    }
}
