/*
 * Each getter reads SharedPreferences on every call and each setter writes with apply, so a new
 * value is seen by the next getter at once while the disk write happens later.
 */
package com.ximalaya.ting.android.opensdk.player.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.ting.android.opensdk.constants.PreferenceConstantsInOpenSdk;

/**
 * Stands in for the open SDK's XmPlayerConfig (not in this tree): the player's settings, kept in
 * the xmplayer_config preferences under the keys PreferenceConstantsInOpenSdk names.
 */
public class XmPlayerConfig {

    private static XmPlayerConfig instance;
    private final Context context;
    private final SharedPreferences preferences;

    private XmPlayerConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(
                PreferenceConstantsInOpenSdk.OPENSDK_FILENAME_XMPLAYER_CONFIG, Context.MODE_PRIVATE);
    }

    /** One instance per application context. */
    public static synchronized XmPlayerConfig getInstance(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new XmPlayerConfig(app);
        }
        return instance;
    }

    public boolean isUseTrackHighBitrate() {
        return preferences.getBoolean(PreferenceConstantsInOpenSdk.OPENSDK_KEY_USE_TRACK_HIGH_BITRATE, false);
    }

    public void setUseTrackHighBitrate(boolean use) {
        preferences.edit().putBoolean(PreferenceConstantsInOpenSdk.OPENSDK_KEY_USE_TRACK_HIGH_BITRATE, use).apply();
    }

    public boolean isUseRadioHighBitrate() {
        return preferences.getBoolean(PreferenceConstantsInOpenSdk.OPENSDK_KEY_USE_RADIO_HIGH_BITRATE, false);
    }

    public void setUseRadioHighBitrate(boolean use) {
        preferences.edit().putBoolean(PreferenceConstantsInOpenSdk.OPENSDK_KEY_USE_RADIO_HIGH_BITRATE, use).apply();
    }

    public boolean isBreakpointResume() {
        return preferences.getBoolean(PreferenceConstantsInOpenSdk.OPENSDK_KEY_BREAKPOINT_RESUME, true);
    }

    public void setBreakpointResume(boolean resume) {
        preferences.edit().putBoolean(PreferenceConstantsInOpenSdk.OPENSDK_KEY_BREAKPOINT_RESUME, resume).apply();
    }
}
