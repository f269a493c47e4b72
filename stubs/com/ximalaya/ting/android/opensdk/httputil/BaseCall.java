package com.ximalaya.ting.android.opensdk.httputil;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the open SDK's BaseCall (com.ximalaya.ting.android.opensdk.httputil), whose source
 * can't be had: the SDK's shared OkHttp client with its added interceptors, synchronous calls and
 * the HTTP-DNS switches.
 */
public class BaseCall {

    /** HTTP-DNS switch set from the DNS config (DnsConfigLoader) and read by HttpDnsInterceptor. */
    public static boolean isEnableDnsCache = false;

    /** Run-time HTTP-DNS switch, reset to isEnableDnsCache whenever a DNS config is applied. */
    public static boolean useDnsCache = true;

    private static BaseCall instance;

    private final List<Interceptor> interceptors = new ArrayList<>();

    private OkHttpClient client;

    public static synchronized BaseCall getInstanse() {
        if (instance == null) {
            instance = new BaseCall();
        }
        return instance;
    }

    /** Interceptors added before init go into the SDK client that init builds. */
    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public static void init(Context context) {
        BaseCall call = getInstanse();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        for (Interceptor interceptor : call.interceptors) {
            builder.addInterceptor(interceptor);
        }
        call.client = builder.build();
    }

    /** Runs the request on the calling thread; the caller closes the response. */
    public static Response doSync(OkHttpClient client, Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
