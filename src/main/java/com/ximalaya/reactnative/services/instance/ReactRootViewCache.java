/*
 * Hands out root views keyed by bundle name. A stored view is removed as it is returned, so each
 * stored view goes to a single caller. When no view is stored, a new one is built on an instance
 * taken from ReactInstanceCache after that bundle has been preloaded.
 */
package com.ximalaya.reactnative.services.instance;

import android.text.TextUtils;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.context.ReattachableContextWrapper;
import com.ximalaya.reactnative.utils.XmrnLog;
import com.ximalaya.reactnative.widgets.XMReactRootView;

import java.util.HashMap;

public class ReactRootViewCache {

    private HashMap<String, XMReactRootView> rootViews = new HashMap<>();

    private ReactRootViewCache() {
    }

    public static ReactRootViewCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 从view池中取出相应的rootView
     * 如果刚刚启动 rootView还没有放进view池
     */
    public XMReactRootView takeRootView(String bundleName) {
        // An empty name is only logged; the lookup and the creation still go ahead with it.
        if (TextUtils.isEmpty(bundleName)) {
            XmrnLog.logError("---getReactRootView---bundleName cannot be empty");
        }
        XMReactRootView reactRootView = rootViews.remove(bundleName);
        if (reactRootView != null) {
            return reactRootView;
        }
        return createRootView(bundleName);
    }

    private XMReactRootView createRootView(String bundleName) {
        // Preloading first lets acquireHolder below find a pooled holder whose bundle is already
        // loaded, when the bundle is preloadable, instead of starting from the spare.
        ReactInstanceCache.getInstance().preloadBundle(bundleName);
        return new XMReactRootView(new ReattachableContextWrapper(GlobalConfig.getApplication()), ReactInstanceCache.getInstance().acquireHolder(bundleName));
    }

    private static class InstanceHolder {
        private static final ReactRootViewCache INSTANCE = new ReactRootViewCache();
    }

}
