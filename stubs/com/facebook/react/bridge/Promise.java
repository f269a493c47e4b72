// Stands in for React Native (runs no JavaScript): a JS promise; the host's JS side supplies it.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable e);

    void reject(Throwable e);
}
