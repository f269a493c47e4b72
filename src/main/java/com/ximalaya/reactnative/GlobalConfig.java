/*
 * Holds process-wide settings that init copies once from a ReactNativeConfig, plus the private
 * data directory, and serves them through static getters. Every getter reads the static fields, so
 * until init runs they return null or false. The check and stat URLs switch host on the production
 * flag. CPU and memory figures come from the optional PerformanceProvider.
 */
package com.ximalaya.reactnative;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class GlobalConfig {

    private static Application application;
    private static File dataDir;
    private static boolean debug;
    private static String channel;
    private static String appVersion;
    private static boolean production;
    private static PerformanceProvider performanceMonitor;
    private static String appKey;

    /**
     * Must run before any getter. Context.getDir creates the app-private directory if it is
     * absent, so config.application must be non-null here.
     */
    public static void init(ReactNativeConfig config) {
        application = config.application;
        dataDir = application.getDir("xmrn", Context.MODE_PRIVATE);
        debug = config.debug;
        channel = config.channel;
        production = config.production;
        appVersion = config.appVersion;
        performanceMonitor = config.performanceMonitor;
        appKey = config.appKey;
    }

    public static Application getApplication() {
        return application;
    }

    public static File getDataDir() {
        return dataDir;
    }

    public static boolean isDebug() {
        return debug;
    }


    /**
     * Uses the test host unless production is set, and returns the path with the {$bundleType} and
     * {$ts} placeholders still unfilled.
     */
    public static String getCheckUrl() {
        String host = "mobile.test.example";
        if (production) {
            host = "mobile.example";
        }
        return "https://" + host + "/dog-portal/check/{$bundleType}/{$ts}";
    }

    public static String getStatUrl() {
        String host = "collector.test.example";
        if (production) {
            host = "collector.example";
        }
        return "http://" + host + "/api/v1/realtime";
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getSdkVersion() {
        return "1.0.1";
    }

    /**
     * Without a PerformanceProvider in the config this returns 0.0 instead of failing, and
     * getMemoryUsage does the same.
     */
    public static double getCpuUsage() {
        if (performanceMonitor == null) {
            return 0.0f;
        }

        return performanceMonitor.getCpuUsage();
    }

    public static double getMemoryUsage() {
        if (performanceMonitor == null) {
            return 0.0f;
        }

        return performanceMonitor.getMemoryUsage();
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getChannel() {
        return channel;
    }
}
