// Stands in for React Native (runs no JavaScript): a package whose modules are made by ModuleSpec providers.
package com.facebook.react;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LazyReactPackage implements ReactPackage {

    public abstract List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext);

    public abstract ReactModuleInfoProvider getReactModuleInfoProvider();

    /** Reads the @ReactModule annotation of each spec's module class; creates no module. */
    public static ReactModuleInfoProvider getReactModuleInfoProviderViaReflection(LazyReactPackage lazyReactPackage) {
        final Map<Class, ReactModuleInfo> infos = new HashMap<>();
        // This builds the infos by calling getNativeModules(null) and reading annotations. React
        // Native instead loads the package's generated $$ReactModuleInfoProvider class by
        // reflection.
        for (ModuleSpec spec : lazyReactPackage.getNativeModules(null)) {
            ReactModule annotation = spec.getType().getAnnotation(ReactModule.class);
            if (annotation == null) {
                throw new IllegalStateException(spec.getType().getName() + " has no @ReactModule annotation");
            }
            infos.put(spec.getType(), new ReactModuleInfo(annotation.name(), annotation.canOverrideExistingModule()));
        }
        return new ReactModuleInfoProvider() {
            @Override
            public Map<Class, ReactModuleInfo> getReactModuleInfos() {
                return infos;
            }
        };
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        for (ModuleSpec spec : getNativeModules(reactContext)) {
            modules.add(spec.getProvider().get());
        }
        return modules;
    }
}
