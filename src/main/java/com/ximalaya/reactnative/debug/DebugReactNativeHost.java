/*
 * Sets up React Native for debug screens: developer support is always on, and the package list
 * holds the core package, this library's ModulesReactPackage, and then any packages registered
 * through ReactNativeApi.
 */
package com.ximalaya.reactnative.debug;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.ximalaya.reactnative.ReactNativeApi;
import com.ximalaya.reactnative.modules.ModulesReactPackage;

import java.util.ArrayList;
import java.util.List;

public class DebugReactNativeHost extends ReactNativeHost {
    public DebugReactNativeHost(Application application) {
        super(application);
    }

    @Override
    protected List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new ArrayList<>();
        packages.add(new MainReactPackage());
        packages.add(new ModulesReactPackage());

        List<ReactPackage> customPackages = ReactNativeApi.getReactPackages();
        // A null or empty list from ReactNativeApi adds nothing; extra packages always come after
        // the built-in ones.
        if (customPackages != null && customPackages.size() > 0) {
            packages.addAll(customPackages);
        }
        return packages;
    }

    @Override
    public boolean getUseDeveloperSupport() {
        // Always true, which turns on the dev menu and loads JS from the dev server.
        return true;
    }
}
