/*
 * Sends each request once, and when that throws or returns a non-success code, retries once
 * against the first cached IP for the host, sending the original host name in a Host header. IPs
 * come from hostIps, a public static map shared by every instance. Failures are reported through
 * XdcsEventUtil: requests whose URL contains the check-IP URL go out as normal-request events and
 * all others as DNS-init events. The retry response is returned whatever its status. If neither
 * attempt yields a response, the last error is rethrown as an IOException that carries the URL.
 */
package com.sina.util.dnscache.net;

import com.sina.util.dnscache.DnsConfigLoader;
import com.sina.util.dnscache.XdcsEventUtil;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DnsCacheInterceptor implements Interceptor {

    /**
     * Maps a host name to a comma-separated list of IPs; only the first entry is used for the
     * retry.
     */
    public static ConcurrentHashMap<String, String> hostIps = new ConcurrentHashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        String requestUrl = httpUrl.toString();
        boolean isCheckIpRequest = requestUrl.contains(DnsConfigLoader.getCheckIpUrl());
        String hostName = httpUrl.host();
        Response response = null;
        Throwable throwable = null;
        // Stays 0 if something throws before the request starts, so the reported start time is
        // then "0".
        long startRequestTime=0;
        try {
            if (isCheckIpRequest){
                Logger.i("DNSCacheInterceptor",requestUrl);
            }
            Request.Builder builder = request.newBuilder();
            builder.url(httpUrl);
            startRequestTime = System.currentTimeMillis();
            if (isCheckIpRequest){
                Logger.i("DNSCacheInterceptor4444",requestUrl);
            }
            response = chain.proceed(builder.build());
            if (isCheckIpRequest){
                Logger.i("DNSCacheInterceptor3333",requestUrl+"   "+response);
            }
        } catch (Throwable e) {
            throwable = e;
            if (!isCheckIpRequest){
                XdcsEventUtil.sendHttpDnsInitEvent(requestUrl,String.valueOf(startRequestTime),"fail","",e.toString());
            } else {
                XdcsEventUtil.sendNormalRequestEvent(requestUrl, request.header("user-agent"), startRequestTime+"", e.toString());
            }
            // Releases a response obtained before a later step threw, so its connection is not
            // leaked.
            if (response != null) {
                response.close();
                response = null;
            }
        }

        // A non-success response is reported but kept, so it is still returned when no cached IP
        // exists.
        if (response != null && !response.isSuccessful()){
            if (!isCheckIpRequest){
                XdcsEventUtil.sendHttpDnsInitEvent(requestUrl,String.valueOf(startRequestTime),"fail","",response.code()+"");
            } else {
                XdcsEventUtil.sendNormalRequestEvent(requestUrl, request.header("user-agent"), startRequestTime+"", response.code()+"");
            }

        }

        // retry with the cached ip in place of the host name
        if ((response == null || !response.isSuccessful()) && hostIps.containsKey(hostName)) {
            String retryUrl = "";
            try {
                Request.Builder builder = request.newBuilder();
                retryUrl = requestUrl.replaceFirst(hostName, hostIps.get(hostName).split(",")[0]);
                builder.url(retryUrl);
                // Keeps the original host name, so the server can still pick the right site even
                // though the URL now holds an IP.
                builder.header("Host", hostName);
                startRequestTime = System.currentTimeMillis();
                Response dnsRetryResponse = chain.proceed(builder.build());
                if (dnsRetryResponse != null) {
                    // The first, failed response is closed before the retry response replaces it.
                    if (response != null) {
                        response.close();
                    }
                    return dnsRetryResponse;
                }
            } catch (Throwable e) {
                throwable = e;
                if (!isCheckIpRequest){
                    XdcsEventUtil.sendHttpDnsInitEvent(retryUrl,String.valueOf(startRequestTime),"fail","",throwable.toString());
                } else {
                    XdcsEventUtil.sendNormalRequestEvent(retryUrl, request.header("user-agent"), startRequestTime+"", throwable.toString());
                }

                // Once the retry throws, the first non-success response is dropped, so the method
                // throws instead of returning it.
                if (response != null) {
                    response.close();
                    response = null;
                }
            }
        }

        // A null response with no throwable means a proceed call returned null.
        if (response == null) {
            if (throwable != null) {
                throw new IOException(throwable.toString() + "  URL:" +httpUrl.toString());
            } else {
                throw new IOException("DNSCacheInterceptor returned null  URL:" +httpUrl.toString());
            }
        } else {
            return response;
        }
    }

}
