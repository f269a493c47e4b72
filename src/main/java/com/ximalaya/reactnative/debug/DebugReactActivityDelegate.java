/*
 * Gives DebugRNActivity a React host of its own instead of a shared one, and tears down that
 * host's React instance when the activity is destroyed.
 */
package com.ximalaya.reactnative.debug;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactNativeHost;
import com.ximalaya.reactnative.GlobalConfig;

import javax.annotation.Nullable;

public class DebugReactActivityDelegate extends ReactActivityDelegate {
    private ReactNativeHost reactNativeHost;

    public DebugReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
        super(activity, mainComponentName);
    }

    @Override
    protected ReactNativeHost getReactNativeHost() {
        // Created on the first request and reused afterwards, so the base delegate and onDestroy
        // work with the same host.
        if(reactNativeHost==null){
            reactNativeHost=new DebugReactNativeHost(GlobalConfig.getApplication());
        }
        return reactNativeHost;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The host is this delegate's own, so its instance goes with the activity.
        if (getReactNativeHost().hasInstance()) {
            getReactInstanceManager().destroy();
        }
    }

}
