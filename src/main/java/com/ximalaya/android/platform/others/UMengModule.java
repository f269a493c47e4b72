/*
 * Exposes one call to JavaScript under the name UMeng. It reads an app key, app secret and channel
 * id from a map and passes them to the analytics SDK's UMeng setup.
 */
package com.ximalaya.android.platform.others;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.baby.dataanalyse.AnalyticsSdk;

public class UMengModule extends ReactContextBaseJavaModule {

    private static final String NAME = "UMeng";

    public UMengModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startWithConfigure(ReadableMap params){
        if (params != null){
            // Each key is read only when it is present and not null, so a missing or null entry
            // gives null here instead of failing the read.
            String appKey = params.hasKey("appKey") && !params.isNull("appKey") ? params.getString("appKey") : null;
            String appSecret = params.hasKey("appSecret") && !params.isNull("appSecret") ? params.getString("appSecret") : null;
            String channelId = params.hasKey("channelId") && !params.isNull("channelId") ? params.getString("channelId") : null;

            // Only the app key is required. The secret and channel id may be passed on as null.
            if (!TextUtils.isEmpty(appKey)) {
                AnalyticsSdk.initUMeng(getReactApplicationContext().getApplicationContext(), appKey, appSecret, channelId);
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
