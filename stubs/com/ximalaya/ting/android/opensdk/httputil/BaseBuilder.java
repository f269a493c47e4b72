package com.ximalaya.ting.android.opensdk.httputil;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Stand-in for the open SDK's BaseBuilder (issue 10 part: urlGet; the http issue owns this file).
 */
public class BaseBuilder {

    /** A GET request builder for the url with the params added to its query. */
    public static Request.Builder urlGet(String url, Map<String, String> params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(urlBuilder.build()).get();
    }
}
