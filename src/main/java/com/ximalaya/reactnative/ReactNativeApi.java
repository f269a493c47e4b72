/*
 * Starts the library. init stores the config in GlobalConfig, builds the single instance, and then
 * asks the instance cache to prepare a spare. The instance's constructor registers the activity
 * lifecycle tracker and syncs preset bundles. This order is needed because the constructor reads
 * GlobalConfig.getApplication, which stays null until GlobalConfig.init has run.
 */
package com.ximalaya.reactnative;

import com.facebook.react.ReactPackage;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.services.ActivityLifecycleTracker;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.util.List;

public class ReactNativeApi {

    private List<ReactPackage> reactPackages;
    private static ReactNativeApi instance;

    private ReactNativeApi(ReactNativeConfig config) {
        reactPackages = config.reactPackages;

        GlobalConfig.getApplication().registerActivityLifecycleCallbacks(
                ActivityLifecycleTracker.getInstance());

        BundleManager.getInstance().syncPresetBundles();
        BundleManager.getInstance().registerListener();
    }

    public static void init(ReactNativeConfig config) {
        GlobalConfig.init(config);

        XmrnLog.logError("---init---");

        instance = new ReactNativeApi(config);

        ReactInstanceCache.getInstance().prepareSpare();
    }

    public static List<ReactPackage> getReactPackages() {
        if (instance == null) {
            XmrnLog.logError("XMReactNativeApi need to be init first");
        }
        return instance.reactPackages;
    }

    /**
     * Only forwards the module name to the instance cache so that it preloads that module's
     * bundle.
     */
    public static void reportEvent(String moduleName) {
        ReactInstanceCache.getInstance().preloadBundle(moduleName);
    }
}
