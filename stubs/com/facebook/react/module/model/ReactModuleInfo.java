// Stands in for React Native (runs no JavaScript): a module's name and override flag.
package com.facebook.react.module.model;

public class ReactModuleInfo {
    private final String mName;
    private final boolean mCanOverrideExistingModule;

    public ReactModuleInfo(String name, boolean canOverrideExistingModule) {
        mName = name;
        mCanOverrideExistingModule = canOverrideExistingModule;
    }

    public String name() {
        return mName;
    }

    public boolean canOverrideExistingModule() {
        return mCanOverrideExistingModule;
    }
}
