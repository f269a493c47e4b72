package com.ximalaya.android.platform;

import android.content.Context;

/**
 * Holds the application context the platform runs with.
 */
public class AppContextHolder {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    static void setContext(Context appContext) {
        context = appContext;
    }
}
