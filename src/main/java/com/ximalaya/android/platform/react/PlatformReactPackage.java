/*
 * Gives React Native seven native modules, each built with the same ReactApplicationContext, and
 * an empty view-manager list. PlatformApplication registers it next to HttpReactPackage.
 */
package com.ximalaya.android.platform.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ximalaya.android.platform.others.FeedbackModule;
import com.ximalaya.android.platform.others.PageModule;
import com.ximalaya.android.platform.others.UMengModule;
import com.ximalaya.android.platform.others.XmTimerModule;
import com.ximalaya.android.platform.xmServce.XmServiceModule;
import com.ximalaya.android.platform.xmPlayer.XmPlayerModule;
import com.ximalaya.android.platform.xmDownload.XmDownloadModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the platform's native modules with React Native. No view managers are provided.
 */
public class PlatformReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh list and fresh module instances are made on each call, so each React context
        // gets its own modules rather than shared ones.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new XmTimerModule(reactContext));
        modules.add(new PageModule(reactContext));
        modules.add(new UMengModule(reactContext));
        modules.add(new FeedbackModule(reactContext));
        modules.add(new XmServiceModule(reactContext));
        modules.add(new XmPlayerModule(reactContext));
        modules.add(new XmDownloadModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Collections.emptyList is immutable, so no view manager can be added to the returned
        // list.
        return Collections.emptyList();
    }
}
