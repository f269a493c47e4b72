/*
 * Starts the platform from one PlatformConfig. init stores the context and request config in
 * static fields, then starts the router and downloads, and React Native when a config for it is
 * present. The getters return those fields, which are null until init has run.
 */
package com.ximalaya.android.platform;

import android.app.Application;
import android.content.Context;

import com.ximalaya.android.platform.download.DownloadManager;

import com.ximalaya.android.platform.network.config.HttpConfig;
import com.ximalaya.android.router.RouterInitializer;
import com.ximalaya.reactnative.ReactNativeApi;

/**
 * The platform's start: keeps the application context and the request config, and starts what
 * the config names.
 */
public class AppContextHolder {

    private static Context context;
    private static HttpConfig requestConfig;

    public static void init(PlatformConfig config) {
        context = config.context;
        requestConfig = config.httpConfig;
        RouterInitializer.initRouter(context);
        // The cast needs the config's context to be the Application itself; any other Context
        // throws ClassCastException here.
        DownloadManager.init((Application) context);
        if (config.reactConfig != null) {
            ReactNativeApi.init(config.reactConfig);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static HttpConfig getRequestConfig() {
        return requestConfig;
    }
}
