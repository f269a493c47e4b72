// Stands in for React Native (runs no JavaScript): a JS module interface; calls on it are recorded by the CatalystInstance.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
