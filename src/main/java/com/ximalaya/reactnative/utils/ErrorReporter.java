/*
 * Sends an exception as a statistics event, adding its message and stack trace to the given map or
 * a new one; a null exception sends nothing.
 */
package com.ximalaya.reactnative.utils;

import android.util.Log;

import com.ximalaya.reactnative.services.statistics.StatUploader;

import java.util.HashMap;

public class ErrorReporter {

    public static void reportError(String event, Exception e, HashMap<String, Object> data) {
        if (e == null) {
            return;
        }
        if (data == null) {
            data = new HashMap<>();
        }
        // A map supplied by the caller is modified in place.
        data.put("errormsg", e.getMessage());
        data.put("detail", Log.getStackTraceString(e));
        StatUploader.getInstance().log(event, data);
    }

}
