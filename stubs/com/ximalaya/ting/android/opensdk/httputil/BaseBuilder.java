package com.ximalaya.ting.android.opensdk.httputil;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Stand-in for the open SDK's BaseBuilder (com.ximalaya.ting.android.opensdk.httputil), whose
 * source can't be had: builds GET requests with the params as query parameters.
 */
public class BaseBuilder {

    /** A url okhttp can't parse throws IllegalArgumentException; null params add nothing. */
    public static Request.Builder urlGet(String url, Map<String, String> params) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("bad url: " + url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(urlBuilder.build()).get();
    }
}
