package com.garleno.sharedlibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags private to the app that survive a restart.
 */
public class InternalFlags {
    public static final String PREFERENCES_NAME = "internal_flags";

    private static SharedPreferences preferences() {
        return StaticApp.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean check(String name) {
        return preferences().getBoolean(name, false);
    }

    public static void set(String name) {
        // commit, not apply: the process may be ended soon after
        preferences().edit().putBoolean(name, true).commit();
    }
}
