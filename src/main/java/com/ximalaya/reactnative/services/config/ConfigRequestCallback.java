/*
 * Told once whether the configuration request it waited on succeeded.
 */
package com.ximalaya.reactnative.services.config;

public interface ConfigRequestCallback {

    void onRequestDone(boolean success);
}
