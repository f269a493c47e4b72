/*
 * Registers four native modules with React Native (tip view, page navigation, statistics and
 * permissions) and no view managers. Each module is described by a ModuleSpec that holds a
 * provider, so the module object is built only when the bridge first asks for it. All four share
 * the ReactApplicationContext passed in.
 */
package com.ximalaya.reactnative.modules;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

public class ModulesReactPackage extends LazyReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package adds native modules only; it supplies no UI components.
        return Collections.emptyList();
    }

    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext reactContext) {
        ModuleSpec tipViewModule = ModuleSpec.nativeModuleSpec(
                TipViewModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new TipViewModule(reactContext);
                    }
                });

        ModuleSpec startPage = ModuleSpec.nativeModuleSpec(
                StartPageModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new StartPageModule(reactContext);
                    }
                });

        ModuleSpec statistics = ModuleSpec.nativeModuleSpec(
                StatisticsModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new StatisticsModule(reactContext);
                    }
                });

        ModuleSpec permission = ModuleSpec.nativeModuleSpec(
                XMPermissionsModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new XMPermissionsModule(reactContext);
                    }
                });

        // Arrays.asList returns a fixed-size list, so callers cannot add to it.
        return Arrays.asList(tipViewModule,startPage,statistics,permission);
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Module metadata is looked up by reflection for this package class instead of being built
        // here.
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }
}
