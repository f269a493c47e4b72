/*
 * Lazily opens the default SharedPreferences of GlobalConfig's application and offers string get
 * and put on it. GlobalConfig must already hold the application before the first call.
 */
package com.ximalaya.reactnative.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ximalaya.reactnative.GlobalConfig;

public class PrefUtils {
    private static SharedPreferences sharedPreferences;

    public static SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            synchronized (PrefUtils.class) {
                // Checked again under the lock, so concurrent first callers create the instance
                // only once.
                if (sharedPreferences == null) {
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(GlobalConfig.getApplication());
                }
            }
        }
        return sharedPreferences;
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }
}
