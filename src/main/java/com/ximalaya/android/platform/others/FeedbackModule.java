/*
 * Exposes two calls into the analytics SDK to JavaScript under the name BCBridge. One sets up
 * feedback with an app key and secret read from a map, and the other opens feedback.
 */
package com.ximalaya.android.platform.others;

import android.app.Application;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.baby.dataanalyse.AnalyticsSdk;

public class FeedbackModule extends ReactContextBaseJavaModule {

    private static final String NAME = "BCBridge";

    public FeedbackModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startWithConfigure(ReadableMap params){
        if (params != null) {
            String appKey = params.getString("appKey");
            String appSecret = params.getString("appSecret");
            // Both values must be non-empty. Otherwise setup is skipped and no error is reported
            // back to JavaScript.
            if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)){
                // The application context is cast to Application because that is the type the SDK
                // setup call takes.
                AnalyticsSdk.initFeedback((Application) getReactApplicationContext().getApplicationContext(), appKey, appSecret);
            }
        }
    }

    @ReactMethod
    public void BCFeedback(ReadableMap params) {
        AnalyticsSdk.openFeedback();

    }

    @Override
    public String getName() {
        return NAME;
    }
}
