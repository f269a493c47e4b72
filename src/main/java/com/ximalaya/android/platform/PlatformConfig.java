/*
 * Holds the platform's startup settings: an application context, an HTTP configuration, a React
 * Native configuration and an app name. The nested Builder collects these, and build() copies them
 * into a new PlatformConfig whose fields stay public and writable.
 */
package com.ximalaya.android.platform;

import android.content.Context;

import com.ximalaya.android.platform.network.config.HttpConfig;
import com.ximalaya.reactnative.ReactNativeConfig;

public class PlatformConfig {

    /**
     * 全局上下文的应用上下文
     */
    public Context context;
    /**
     * 网络请求配置
     */
    public HttpConfig httpConfig;
    /**
     * ReactNative 配置
     */
    public ReactNativeConfig reactConfig;
    /**
     * 应用标识
     */
    public String name;

    public static class Builder {
        /**
         * 全局上下文的应用上下文
         */
        private Context context;
        /**
         * 网络请求配置
         */
        private HttpConfig httpConfig;
        /**
         * ReactNative 配置
         */
        private ReactNativeConfig reactConfig;
        /**
         * 应用标识
         */
        private String name;

        /**
         * Keeps only the application context of the given one, so the config never holds an
         * Activity. A null context throws NullPointerException here.
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setHttpConfig(HttpConfig httpConfig) {
            this.httpConfig = httpConfig;
            return this;
        }

        public Builder setReactConfig(ReactNativeConfig reactConfig) {
            this.reactConfig = reactConfig;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each call returns a new object. A setter that was never called leaves its field null,
         * and the HttpConfig and ReactNativeConfig references are shared with the builder rather
         * than copied.
         */
        public PlatformConfig build() {
            PlatformConfig config = new PlatformConfig();
            config.context = this.context;
            config.httpConfig = this.httpConfig;
            config.reactConfig = this.reactConfig;
            config.name = this.name;
            return config;
        }
    }
}
