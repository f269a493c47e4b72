package com.facebook.react.modules.core;

/**
 * TEMPORARY (issue 8): stands in for React Native's DeviceEventManagerModule only so that RNUtils
 * compiles before issue 3's React Native stand-in lands; issue 3's version replaces it.
 */
public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
