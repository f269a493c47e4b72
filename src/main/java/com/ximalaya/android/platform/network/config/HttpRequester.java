/*
 * Declares the HTTP calls the platform exposes: GET and POST, each with no payload, a parameter
 * map or a string body. Each call takes a class for the result, a ProcessPriority, headers and a
 * result listener. Calls return nothing, so results arrive only through the listener.
 */
package com.ximalaya.android.platform.network.config;

import com.ximalaya.ting.android.clean.remote.RequestHelper;
import com.ximalaya.ting.android.net.ProcessPriority;

import java.util.Map;

public interface HttpRequester {

    /**
     * Every method takes a URL, a cache mode (named filter), headers, and a listener that receives the
     * result.
     */
    void get(String url,
             Class<?> clazz,
             ProcessPriority filter,
             Map<String, String> headers,
             RequestHelper.ResultListener listener);

    /**
     * The params map holds Object values, so callers may mix strings, numbers and other types.
     */
    void getWithParams(String url,
                       Map<String, Object> params,
                       Class<?> clazz,
                       ProcessPriority filter,
                       Map<String, String> headers,
                       RequestHelper.ResultListener listener);


    void getWithBody(String url,
                     String body,
                     Class<?> clazz,
                     ProcessPriority filter,
                     Map<String, String> headers,
                     RequestHelper.ResultListener listener);


    void post(String url, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener);


    void postWithParams(String url, Map<String, Object> params, Class<?> clazz,
                        ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener);


    void postWithBody(String url, String body, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener);

}
