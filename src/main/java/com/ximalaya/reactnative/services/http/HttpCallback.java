/*
 * Receives the outcome of an asynchronous request: a parsed response or a failure.
 */
package com.ximalaya.reactnative.services.http;

public interface HttpCallback {

    void onSuccess(HttpResponse response);

    void onFailure(Exception e);
}
