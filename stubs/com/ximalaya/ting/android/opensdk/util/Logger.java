package com.ximalaya.ting.android.opensdk.util;

import android.util.Log;

import com.ximalaya.ting.android.opensdk.constants.ConstantsOpenSdk;

/**
 * Stand-in for the open SDK's Logger: writes to android.util.Log while ConstantsOpenSdk.isDebug is on.
 */
public class Logger {

    public static void i(String tag, String msg) {
        if (ConstantsOpenSdk.isDebug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (ConstantsOpenSdk.isDebug) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
