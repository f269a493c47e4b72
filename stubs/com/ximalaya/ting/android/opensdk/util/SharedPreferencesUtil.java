/*
 * getInstance keeps the opensdk_preferences instance from its first call; the constructor opens
 * any named file.
 */
package com.ximalaya.ting.android.opensdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the open SDK's SharedPreferencesUtil: a named SharedPreferences file of the app.
 */
public class SharedPreferencesUtil {

    private static SharedPreferencesUtil instance;
    private final SharedPreferences settings;

    public SharedPreferencesUtil(Context context, String name) {
        settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesUtil(context.getApplicationContext(), "opensdk_preferences");
        }
        return instance;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public String getString(String key) {
        return settings.getString(key, "");
    }
}
