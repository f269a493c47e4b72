// Stands in for React Native (runs no JavaScript): loads the JS bundle into a CatalystInstance.
package com.facebook.react.bridge;

public abstract class JSBundleLoader {
    /** Loads the script into the instance and returns its source URL. */
    public abstract String loadScript(CatalystInstance instance);
}
