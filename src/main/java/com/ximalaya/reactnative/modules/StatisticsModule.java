/*
 * Exposes two JS calls under "Statistics", both acting on the XMReactView currently registered for
 * this module's React context. One marks the app as started, and the other uploads a business
 * event tagged with the loaded bundle's name and version. Both do nothing when no view is found.
 */
package com.ximalaya.reactnative.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.services.statistics.StatUploader;
import com.ximalaya.reactnative.widgets.RootViewRegistry;
import com.ximalaya.reactnative.widgets.XMReactView;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = StatisticsModule.NAME)
public class StatisticsModule extends ReactContextBaseJavaModule {
    public static final String NAME = "Statistics";

    public StatisticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void runApplication() {
        XMReactView reactView = getReactView();
        if (reactView != null) {
            reactView.markAppStarted();
        }
    }

    @ReactMethod
    public void onEvent(String event, String msg) {
        XMReactView reactView = getReactView();
        if(reactView!=null) {
            Bundle2 bundle = reactView.getLoadedBundle();
            // No event is logged until the view has a loaded bundle.
            if(bundle!=null) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("bundle", bundle.getBundleName());
                extra.put("version", bundle.getVersion());
                extra.put("event", event);
                extra.put("msg", msg);
                // Sent under the "business" type with four keys, for example the bundle name, its
                // version, event "click" and msg "play".
                StatUploader.getInstance().log("business", extra);
            }
        }
    }

    /**
     * Looked up on every call instead of being cached, so it follows whichever view is registered
     * for the context at that moment.
     */
    private XMReactView getReactView() {
        ReactApplicationContext reactContext = getReactApplicationContext();
        return RootViewRegistry.getInstance().findByContext(reactContext);
    }

}
