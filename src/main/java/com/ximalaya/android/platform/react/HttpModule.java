/*
 * Exposes HTTP calls to JavaScript under the name http, and each call answers through a Promise.
 * Each method turns the common-params map into string pairs and forwards the url, with optional
 * params or a body, to the requester that ServiceLocator holds under "http". It also hands over a
 * fresh BridgeCallback, which resolves or rejects the promise. The six methods differ only in
 * which requester call they make.
 */
package com.ximalaya.android.platform.react;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.android.platform.network.ServiceLocator;
import com.ximalaya.android.platform.network.config.HttpRequester;
import com.ximalaya.ting.android.clean.http.BaseRequest.ResponseData;
import com.ximalaya.ting.android.clean.remote.RequestHelper.ResultListener;
import com.ximalaya.ting.android.net.ProcessPriority;

import java.util.HashMap;
import java.util.Map;

public class HttpModule extends ReactContextBaseJavaModule {

    /**
     * Filled on first use by httpService and then reused by every call on this module instance.
     */
    private HttpRequester mHttpService;
    private static final String NAME = "http";

    public HttpModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void get(String url, ReadableMap commonParams, Promise promise) {
        httpService().get(url, null, ProcessPriority.NORMAL, parseReadableMapToMap(commonParams), new BridgeCallback(promise));
    }

    @ReactMethod
    public void post(String url, ReadableMap commonParams, ReadableMap params, Promise promise) {
        // params is flattened with toHashMap, and a null map is passed on as null rather than as
        // an empty map.
        httpService().getWithParams(url, params == null ? null : params.toHashMap(), null, ProcessPriority.NORMAL, parseReadableMapToMap(commonParams), new BridgeCallback(promise));
    }

    @ReactMethod
    public void postString(String url, String body, ReadableMap commonParams, Promise promise) {
        httpService().getWithBody(url, body, null, ProcessPriority.NORMAL, parseReadableMapToMap(commonParams), new BridgeCallback(promise));
    }

    @ReactMethod
    public void getWithoutCommonParams(String url, ReadableMap commonParams, Promise promise) {
        httpService().post(url, null, ProcessPriority.NORMAL, parseReadableMapToMap(commonParams), new BridgeCallback(promise));
    }

    @ReactMethod
    public void postWithoutCommonParams(String url, ReadableMap commonParams, ReadableMap params, Promise promise) {
        httpService().postWithParams(url, params == null ? null : params.toHashMap(), null, ProcessPriority.NORMAL, parseReadableMapToMap(commonParams), new BridgeCallback(promise));
    }

    @ReactMethod
    public void postStringWithoutCommonParams(String url, String body, ReadableMap commonParams, Promise promise) {
        httpService().postWithBody(url, body, null, ProcessPriority.NORMAL, parseReadableMapToMap(commonParams), new BridgeCallback(promise));
    }

    private HttpRequester httpService() {
        // Looked up lazily, so the service only has to be registered by the time of the first
        // request, not when the module is built.
        if (mHttpService == null) {
            mHttpService = ServiceLocator.getInstance().getService("http");
        }
        return mHttpService;
    }

    private HashMap<String, String> parseReadableMapToMap(ReadableMap commonParams) {
        HashMap<String, String> commonParamsMap = null;

        // A null input returns null, not an empty map.
        if (commonParams != null) {
            commonParamsMap = new HashMap<>();
            Map<String, Object> objectMap = commonParams.toHashMap();
            for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                Object param = entry.getValue();
                // Values become strings through toString. Numbers from JavaScript arrive as
                // Double, so 3 is sent as "3.0", and a null value stays null.
                String paramValue = param == null ? null : param.toString();
                commonParamsMap.put(entry.getKey(), paramValue);
            }
        }

        return commonParamsMap;
    }

    /**
     * Settles the promise once: with the body of a 200 answer, network or cache, and rejects any other
     * code or a failure. Every call passes NORMAL, where a cache hit makes no network call.
     */
    private static class BridgeCallback implements ResultListener {

        private Promise promise;
        /**
         * Written by one callback and read by the next; volatile makes the write visible if they
         * run on different threads.
         */
        private volatile boolean finished;

        public BridgeCallback(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onError(Exception exception) {
            finished = true;
            promise.reject(exception);
        }

        @Override
        public void onSuccess(ResponseData response) {
            // A null response is ignored and leaves the promise unsettled. After an earlier
            // success or error, any later success returns here.
            if (finished || response == null) {
                return;
            }
            finished = true;
            // The request layer hands on every answer that parses; a code other than 200 is an error here.
            if (response.getCode() != 200) {
                // Rejects with the status code as the error code, for example "404", and the body
                // as the message.
                promise.reject(String.valueOf(response.getCode()), response.getBodyString());
            } else {
                promise.resolve(response.getBodyString());
            }
        }
    }

}
