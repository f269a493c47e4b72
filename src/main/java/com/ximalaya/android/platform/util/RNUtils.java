/*
 * Small helpers for sending events from native code to React Native JavaScript, plus download
 * helpers: the default download folder, the task key hash and a directory check.
 */
package com.ximalaya.android.platform.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;

public class RNUtils {
    /**
     * Name of the download folder under the app's external files directory.
     */
    public static final String DOWNLOAD_FOLDER = "xmrn_download";

    //****************** RN Utils ******************//
    public static void emitEvent(ReactContext reactContext,
                                 String eventName) {
        emitEvent(reactContext, eventName, null);
    }

    public static void emitEvent(ReactContext reactContext,
                                 String eventName, @Nullable WritableMap params) {
        // Emits through RCTDeviceEventEmitter, so JavaScript listeners subscribed to eventName
        // receive params.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }


    //****************** Native Utils ******************//

    public static String getDownloadDir(Context context) {
        // A null context logs an error and returns an empty string instead of throwing.
        if (context == null) {
            Log.e("RNUtils", "getDownloadFileDir: context is null");
            return "";
        }
        File fileDir = new File(context.getExternalFilesDir(null), DOWNLOAD_FOLDER);
        String fileDirPath = fileDir.toString();
        // Ensures a trailing slash, so callers can append a file name directly, as
        // prepareExecutor does with the task id.
        if (fileDirPath.endsWith("/")) {
            return fileDir.toString();
        }

        return fileDir.toString() + "/";
    }

    /**
     * Hashes the string mediaType + "+" + contentId, for example "track+42". The key therefore
     * always lies in int range, even though its type is long.
     */
    public static final long hashTaskKey(String mediaType, long contentId) {
        return (mediaType + "+" + contentId).hashCode();
    }

    public static boolean isDirectory(String dir) {
        // Null or empty input returns false before any File is created.
        return !TextUtils.isEmpty(dir) && new File(dir).exists() && new File(dir).isDirectory();
    }
}
