package com.garleno.sharedlibrary;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Flags other apps on the device can see: one empty file per set flag in a folder on shared
 * external storage.
 */
public class ExternalFlags {
    private static final String TAG = "ExternalFlags";
    public static final String FOLDER_NAME = "GarleNoFlags";

    private static File flagFile(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), FOLDER_NAME), name);
    }

    public static void set(String name) {
        File file = flagFile(name);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Could not set flag " + name, e);
        }
    }

    public static void clear(String name) {
        File file = flagFile(name);
        if (file.exists() && !file.delete())
            Log.e(TAG, "Could not clear flag " + name);
    }
}
