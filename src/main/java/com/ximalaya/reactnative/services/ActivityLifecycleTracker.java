/*
 * Tracks activity lifecycle events for the whole application, both to manage shared SDK resources
 * and to forward events for single activities. A running count of created but not yet destroyed
 * activities drives the shared resources. The first creation registers the bundle listener. When
 * the last activity is destroyed, the tracker clears the bundle cache, trims the instance pool and
 * flushes pending statistics. Separately, a callback registered for one activity hears that
 * activity's resume, pause and destroy events. The single instance receives nothing until it is
 * registered as the application's lifecycle callbacks.
 */
package com.ximalaya.reactnative.services;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.statistics.StatUploader;

import java.util.WeakHashMap;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Weak keys let a finished activity be garbage collected even if its destroy event never
     * arrives. Each activity has at most one callback, and a later registration replaces the
     * earlier one.
     */
    private WeakHashMap<Activity, ActivityCallback> activityCallbacks = new WeakHashMap<>();
    private int activityCount;

    private ActivityLifecycleTracker() {}

    public static ActivityLifecycleTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityCount = Math.max(0, activityCount);
        if (activityCount == 0) {
            BundleManager.getInstance().registerListener();
        }
        activityCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityCallback callback = activityCallbacks.get(activity);
        if (callback != null) {
            callback.onResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityCallback callback = activityCallbacks.get(activity);
        if (callback != null) {
            callback.onPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove both fetches and drops the entry, so a destroyed activity is not notified again.
        ActivityCallback callback = activityCallbacks.remove(activity);
        if (callback != null) {
            callback.onDestroyed(activity);
        }
        activityCount--;
        if (activityCount == 0) {
            BundleManager.getInstance().clearCache();
            ReactInstanceCache.getInstance().trimPool();
            StatUploader.getInstance().flush();
        }
        // A destroy for an activity created before tracking began can push the count below zero.
        // Clamping brings it back, so from a count of 0 a destroy gives -1 and then 0, and the
        // next creation is treated as the first.
        activityCount = Math.max(0, activityCount);
    }

    public void registerCallback(Activity activity, ActivityCallback callback) {
        // A null activity is ignored. A null callback is stored, but the lookups skip it.
        if (activity == null) {
            return;
        }
        activityCallbacks.put(activity, callback);
    }

    private static class InstanceHolder {
        private static final ActivityLifecycleTracker INSTANCE = new ActivityLifecycleTracker();
    }
}
