// Stands in for React Native (runs no JavaScript): a native module.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    boolean canOverrideExistingModule();
}
