/*
 * Writes error and debug messages to logcat under the tag "xmrn", but only when GlobalConfig
 * reports debug mode; otherwise every call does nothing.
 */
package com.ximalaya.reactnative.utils;

import android.util.Log;

import com.ximalaya.reactnative.GlobalConfig;

/**
 * XmRN 日志辅助处理
 */

public class XmrnLog {

    public static void logError(String message) {
        if (GlobalConfig.isDebug()) {
            Log.e("xmrn", message);
        }
    }

    public static void logDebug(String message) {
        if (GlobalConfig.isDebug()) {
            Log.d("xmrn", message);
        }
    }

    public static void logErrorWithThrowable(String message, Throwable t) {
        if (GlobalConfig.isDebug()) {
            Log.e("xmrn", message, t);
        }
    }
}
