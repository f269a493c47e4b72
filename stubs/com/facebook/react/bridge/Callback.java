// Stands in for React Native (runs no JavaScript): a JS callback; the host's JS side supplies it.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
