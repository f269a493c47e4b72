/*
 * Carries the settings that ReactNativeApi.init and GlobalConfig.init read, and is built through
 * the nested Builder. The Builder takes the application, app key and app version up front and
 * offers chained setters for packages, debug, channel and performance monitor. build copies every
 * field into a fresh config with public fields.
 */
package com.ximalaya.reactnative;

import android.app.Application;

import com.facebook.react.ReactPackage;

import java.util.List;

public class ReactNativeConfig {
    public Application application;
    public List<ReactPackage> reactPackages;
    public boolean debug;
    public boolean production;
    public String appVersion;
    public String channel;
    public PerformanceProvider performanceMonitor;
    public String appKey;

    public static class Builder {
        private Application application;
        private List<ReactPackage> reactPackages;
        private boolean debug;
        /**
         * Defaults to true, and no Builder setter changes it, so built configs point GlobalConfig
         * at the production hosts.
         */
        private boolean production = true;
        private String appVersion;
        private String channel;
        private PerformanceProvider performanceMonitor;
        private String appKey;

        public Builder(Application application, String appKey, String appVersion) {
            this.application = application;
            this.appKey = appKey;
            this.appVersion = appVersion;
        }

        public Builder setReactPackages(List<ReactPackage> reactPackages) {
            this.reactPackages = reactPackages;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setPerformanceMonitor(PerformanceProvider performanceMonitor) {
            this.performanceMonitor = performanceMonitor;
            return this;
        }

        /**
         * Each call returns a new config, so one Builder can build several. The reactPackages list
         * reference is shared with the Builder, not copied.
         */
        public ReactNativeConfig build() {
            ReactNativeConfig config = new ReactNativeConfig();
            config.application = application;
            config.reactPackages = reactPackages;
            config.debug = debug;
            config.channel = channel;
            config.production = production;
            config.appVersion = appVersion;
            config.performanceMonitor = performanceMonitor;
            config.appKey = appKey;
            return config;
        }
    }
}
