/*
 * Forwards an activity's resume, pause and destroy callbacks to one XMReactRootView through a weak
 * reference, so the registration does not keep the view alive; once the view has been collected
 * every callback does nothing.
 */
package com.ximalaya.reactnative.widgets;

import android.app.Activity;

import com.ximalaya.reactnative.services.ActivityCallback;

import java.lang.ref.WeakReference;

/**
 * 生命周期支撑
 * 反向引用
 */
public class RootViewLifecycleListener implements ActivityCallback {
    //防止内存泄露
    private WeakReference<XMReactRootView> viewRef;

    public RootViewLifecycleListener(XMReactRootView view){
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void onResumed(Activity activity) {
        XMReactRootView view = viewRef.get();
        if(view != null) {
            view.onHostResume(activity);
        }
    }

    @Override
    public void onPaused(Activity activity) {
        XMReactRootView view = viewRef.get();
        if(view != null) {
            view.onHostPause(activity);
        }
    }

    @Override
    public void onDestroyed(Activity activity) {
        XMReactRootView view = viewRef.get();
        if(view != null) {
            // Destroy lets the root view release its holder and clear its callbacks.
            view.onHostDestroy(activity);
        }
    }
}
