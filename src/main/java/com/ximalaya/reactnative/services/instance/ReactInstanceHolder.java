/*
 * Ties one React instance manager to the bundle loader and exception handler it was built with,
 * and records which bundle is loaded into it. Setting a bundle updates the exception handler
 * before the loader runs the bundle. destroy ends the manager on the main thread and releases the
 * loader.
 */
package com.ximalaya.reactnative.services.instance;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.PlatformBundleLoader;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundledelegate.ExceptionHandler;

public class ReactInstanceHolder {
    private ReactInstanceManager instanceManager;
    private PlatformBundleLoader bridge;
    private Bundle2 bundle;
    private ExceptionHandler bundleDelegate;

    public ReactInstanceHolder(ReactInstanceManager instanceManager,
                               PlatformBundleLoader bridge,
                               Bundle2 initialBundle,
                               ExceptionHandler bundleDelegate){
        this.instanceManager = instanceManager;
        this.bridge = bridge;
        this.bundle = initialBundle;
        this.bundleDelegate = bundleDelegate;
    }

    public ReactInstanceManager getInstanceManager() {
        return instanceManager;
    }

    public Bundle2 getBundle() {
        return bundle;
    }

    /**
     * Reads the base bundle from the loader; returns null when the holder was built without a
     * loader.
     */
    public BaseBundle2 getBundleInfo() {
        BaseBundle2 baseBundle = null;
        if(null != bridge){
            baseBundle = bridge.getBaseBundle();
        }

        return baseBundle;
    }

    public void setBundle(Bundle2 bundle) {
        this.bundle = bundle;
        // The exception handler receives every value, null included, while the loader below only
        // ever runs a non-null bundle.
        bundleDelegate.setBundle(bundle);
        if(bundle != null){
            bridge.loadBundle(bundle);
        }
    }

    public void setBundleListener(ExceptionHandler.ExceptionCallback listener){
        bundleDelegate.setCallback(listener);
    }

    public void setBridgeListener(PlatformBundleLoader.BundleListener listener){
        bridge.setListener(listener);
    }

    public void destroy() {
        // 在主线程销毁
        if(instanceManager != null){
            // Teardown of the manager is posted to the main looper and so happens later, while the
            // loader release below runs at once on the calling thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    instanceManager.destroy();
                }
            });
        }
        if(bridge != null){
            bridge.release();
        }
    }
}
