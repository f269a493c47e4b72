package com.ximalaya.ting.android.opensdk.httputil;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the open SDK's BaseCall (issue 10 part: the DNS flags and doSync, which the DNS cache
 * uses; the http issue owns the rest of this file).
 */
public class BaseCall {

    /** The HTTP-DNS switch from the HTTP-DNS config. */
    public static boolean isEnableDnsCache = false;
    /** Whether requests use the DNS cache; reset to isEnableDnsCache whenever a config is applied. */
    public static boolean useDnsCache = false;

    public static Response doSync(OkHttpClient client, Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
