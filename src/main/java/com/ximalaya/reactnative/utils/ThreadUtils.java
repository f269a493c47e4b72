package com.ximalaya.reactnative.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void post(Runnable runnable, Handler handler) {
        handler.post(runnable);
    }

    /**
     * Runs at once when called on the handler's thread, otherwise posts to it.
     */
    public static void runOnHandler(Runnable runnable, Handler handler) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
