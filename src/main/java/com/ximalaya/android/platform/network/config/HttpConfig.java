/*
 * Carries the HTTP settings that HttpRequesterImpl applies: an application context, a
 * ParamsProvider for request parameters and headers, a base URL, extra OkHttp interceptors, an
 * SdkConfig, a cookie store and an optional HttpDns setting. The Builder collects them, and
 * build() copies the references into a new HttpConfig. Fields left unset stay null.
 */
package com.ximalaya.android.platform.network.config;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ximalaya.ting.android.clean.params.ParamsProvider;
import com.ximalaya.ting.android.clean.remote.CookieProvider;
import com.ximalaya.ting.android.net.filter.sdk.SdkConfig;

import java.util.List;

import okhttp3.Interceptor;

/**
 * function:http配置
 */
public class HttpConfig {
    /* Application context */
    public Context context;
    /* 配置接口实现 {@link ParamsProvider} */
    public ParamsProvider callback;
    /* 接口实现的网络环境基本URL */
    public String baseUrl;
    /* 拦截器*/
    public List<Interceptor> interceptors;
    /* SDK 配置 {@link SdkConfig} */
    public SdkConfig sdkConfig;

    /* cookie 存储 */
    public CookieProvider storage;
    /* httpDns 配置*/
    public NameValue dnsConfig;

    /**
     * A name and value pair. For dnsConfig, HttpRequesterImpl passes them as the second and third
     * arguments of DnsCacheManager.init.
     */
    public static class NameValue {
        private String name;
        private String value;

        public NameValue(@NonNull String name, @NonNull String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Builder {
        /* Application context */
        private Context context;
        /* 配置接口实现 {@link ParamsProvider} */
        private ParamsProvider callback;
        /* 接口实现的网络环境基本URL */
        private String baseUrl;
        /* 拦截器*/
        private List<Interceptor> interceptors;
        /* SDK 配置 {@link SdkConfig} */
        private SdkConfig sdkConfig;

        /* cookie 存储 */
        private CookieProvider storage;
        /* httpDns 配置*/
        private NameValue dnsConfig;


        /**
         * Stores the application context of the given context, so a null argument throws
         * NullPointerException.
         */
        public Builder(@NonNull Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setCallback(ParamsProvider callback) {
            this.callback = callback;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setInterceptors(List<Interceptor> interceptors) {
            this.interceptors = interceptors;
            return this;
        }

        public Builder setSdkConfig(SdkConfig sdkConfig) {
            this.sdkConfig = sdkConfig;
            return this;
        }

        public Builder setStorage(CookieProvider storage) {
            this.storage = storage;
            return this;
        }

        /**
         * A non-null value makes HttpRequesterImpl start the DNS cache and add HttpDns
         * interceptors. Null skips both steps.
         */
        public Builder setDnsConfig(NameValue dnsConfig) {
            this.dnsConfig = dnsConfig;
            return this;
        }

        /**
         * The interceptor list is the same object that was handed to setInterceptors, not a copy.
         * HttpRequesterImpl copies it into its own list when it applies the config.
         */
        public HttpConfig build() {
            HttpConfig httpConfig = new HttpConfig();
            httpConfig.context = this.context;
            httpConfig.callback = this.callback;
            httpConfig.baseUrl = this.baseUrl;
            httpConfig.interceptors = this.interceptors;
            httpConfig.sdkConfig = this.sdkConfig;
            httpConfig.storage = this.storage;
            httpConfig.dnsConfig = this.dnsConfig;

            return httpConfig;
        }
    }
}
