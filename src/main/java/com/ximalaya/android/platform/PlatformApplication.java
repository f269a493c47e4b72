/*
 * Wires the platform together in onCreate. It builds one React Native config with the two
 * native-module packages, the channel and the app key. It builds one HTTP config with the API base
 * URL and the HTTP-DNS key pair. It hands both to AppContextHolder.init, which stores the context
 * and starts routing, downloads and React Native.
 */
package com.ximalaya.android.platform;

import android.app.Application;
import android.content.pm.PackageManager;

import com.facebook.react.ReactPackage;
import com.ximalaya.android.platform.network.config.HttpConfig;
import com.ximalaya.android.platform.react.HttpReactPackage;
import com.ximalaya.android.platform.react.PlatformReactPackage;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.ReactNativeConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: builds the platform config (app key from res/values, version from the package
 * info) and starts the platform with it.
 */
public class PlatformApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be found, startup stops with
            // IllegalStateException instead of going on without a version.
            throw new IllegalStateException(e);
        }
        // Packages of the platform's native modules are added here.
        List<ReactPackage> packages = new ArrayList<>();
        packages.add(new PlatformReactPackage());
        packages.add(new HttpReactPackage());
        // The same app key string goes to React Native here and, paired with the HTTP-DNS app id,
        // into the HTTP config below.
        ReactNativeConfig reactConfig = new ReactNativeConfig.Builder(this, getString(R.string.platform_app_key), version)
                .setReactPackages(packages)
                .setChannel(getString(R.string.platform_channel))
                .build();
        // The platform name is the package name, and the context passed is this Application, which
        // AppContextHolder.init casts back to Application.
        AppContextHolder.init(new PlatformConfig.Builder(this)
                .setHttpConfig(new HttpConfig.Builder(this).setBaseUrl(getString(R.string.platform_api_base_url))
                        .setDnsConfig(new HttpConfig.NameValue(getString(R.string.platform_app_key), getString(R.string.platform_httpdns_app_id))).build())
                .setReactConfig(reactConfig)
                .setName(getPackageName())
                .build());
    }
}
