// Stands in for React Native (runs no JavaScript): the host's lifecycle state.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED,
}
