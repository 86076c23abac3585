package com.garleno.sharedlibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garleno.sharedlibrary.preferences.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The application: keeps the running instance for static access, the unit formatter, and the list
 * of activities still open so they can all be closed at once.
 */
public class StaticApp extends Application {
    private static final String TAG = "StaticApp";
    public static final String CRASH_REPORT_FILE_NAME = "crash_report.txt";

    private static StaticApp instance;

    public UnitFormatter unitFormatter;

    // created and not yet destroyed
    private final ArrayList<Activity> openActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        unitFormatter = new UnitFormatter();
        Preferences.apply();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                openActivities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                openActivities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static StaticApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /** The string resource, formatted with args when there are any. */
    public static String getStr(int id, Object... args) {
        if (args.length == 0)
            return instance.getString(id);
        return instance.getString(id, args);
    }

    /** Logs the text and appends it, with the time, to crash_report.txt in the external files folder. */
    public static void generateCrashReport(String text) {
        Log.e(TAG, text);
        File directory = getInstance().getExternalFilesDir(null);
        if (directory == null) {
            Log.e(TAG, "No external files folder for the crash report");
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(directory, CRASH_REPORT_FILE_NAME), true);
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Could not write the crash report", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close the crash report", e);
                }
            }
        }
    }

    /** Finishes every activity of the app that is still open. */
    public void closeAllActivities() {
        // finish() may call back into onActivityDestroyed, so walk a copy
        for (Activity activity : new ArrayList<>(openActivities)) {
            if (!activity.isFinishing())
                activity.finish();
        }
    }
}
