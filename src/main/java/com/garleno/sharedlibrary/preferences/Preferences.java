package com.garleno.sharedlibrary.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garleno.sharedlibrary.StaticApp;

/**
 * The user's settings, kept in the default SharedPreferences.
 */
public class Preferences {
    public static final String UNITS_KEY = "units";
    public static final String UNITS_METRIC = "metric";
    public static final String UNITS_IMPERIAL = "imperial";

    /** Applies the stored units (metric when unset) to the app's unit formatter. */
    public static void apply() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StaticApp.getContext());
        String units = preferences.getString(UNITS_KEY, UNITS_METRIC);
        StaticApp.getInstance().unitFormatter.setImperial(UNITS_IMPERIAL.equals(units));
    }
}
