/*
 * Sends HTTP requests through RequestHelper after applying an HttpConfig to the static
 * ClientConfig and BaseCall setup. The constructor configures everything once. Each call then
 * builds a new RequestHelper and passes the arguments through unchanged: the get methods use a
 * default helper and the post methods use RequestHelper(false). Because ClientConfig and BaseCall
 * are static, creating a second instance reconfigures them for every caller.
 */
package com.ximalaya.android.platform.network.config;

import android.support.annotation.NonNull;

import com.sina.util.dnscache.DnsCacheManager;
import com.sina.util.dnscache.HttpDnsInterceptor;
import com.ximalaya.android.platform.network.EmptyParamsProvider;
import com.ximalaya.ting.android.clean.remote.ClientConfig;
import com.ximalaya.ting.android.clean.remote.RequestHelper;
import com.ximalaya.ting.android.net.ProcessPriority;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Interceptor;

/**
 * Api 网络请求
 */
public class HttpRequesterImpl implements HttpRequester {

    /**
     * Applies the config at once. A null config throws NullPointerException on the first field
     * read.
     */
    public HttpRequesterImpl(@NonNull HttpConfig config) {
        configureRemote(config);
        configureNetwork(config);
    }

    @Override
    public void get(String url, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener) {
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.requestGet(url, clazz, filter, headers, listener);
    }

    @Override
    public void getWithParams(String url, Map<String, Object> params, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener) {
        // Sends through requestPost on a default RequestHelper, the same helper method that
        // postWithParams calls on RequestHelper(false).
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.requestPost(url, params, clazz, filter, headers, listener);
    }

    @Override
    public void getWithBody(String url, String body, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener) {
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.requestForm(url, body, clazz, filter, headers, listener);
    }

    @Override
    public void post(String url, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener) {
        // Uses requestGet with RequestHelper(false), so it differs from get only in that
        // constructor flag.
        RequestHelper requestHelper = new RequestHelper(false);
        requestHelper.requestGet(url, clazz, filter, headers, listener);
    }

    @Override
    public void postWithParams(String url, Map<String, Object> params, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener) {
        RequestHelper helper = new RequestHelper(false);
        helper.requestPost(url, params, clazz, filter, headers, listener);
    }

    @Override
    public void postWithBody(String url, String body, Class<?> clazz, ProcessPriority filter, Map<String, String> headers, RequestHelper.ResultListener listener) {
        RequestHelper helper = new RequestHelper(false);
        helper.requestForm(url, body, clazz, filter, headers, listener);
    }

    private void configureRemote(HttpConfig config) {
        ClientConfig.setContext(config.context);
        // A missing ParamsProvider is replaced by EmptyParamsProvider, so ClientConfig always
        // receives a provider.
        ClientConfig.setParamsProvider(config.callback != null ? config.callback : new EmptyParamsProvider());
        ClientConfig.setBaseUrl(config.baseUrl);
        ClientConfig.setFilter(config.sdkConfig);
        ClientConfig.setCookieProvider(config.storage);


        // Copies the caller's interceptors into a new list, so adding the HttpDns interceptor
        // leaves the list held by HttpConfig unchanged.
        ArrayList<Interceptor> list = new ArrayList<>();
        if (config.interceptors != null)
            list.addAll(config.interceptors);
        //添加 httpDns 拦截器
        if (config.dnsConfig != null) {
            HttpDnsInterceptor interceptor = new HttpDnsInterceptor();
            list.add(interceptor);
        }
        ClientConfig.setInterceptors(list);
    }

    private void configureNetwork(HttpConfig config) {
        // With dnsConfig set, the DNS cache is initialized and started, and a second
        // HttpDnsInterceptor is added to BaseCall, separate from the one in ClientConfig's list.
        // BaseCall.init runs in either case.
        if (config.dnsConfig != null) {
            DnsCacheManager.init(config.context, config.dnsConfig.getName(), config.dnsConfig.getValue());
            DnsCacheManager.start();
            BaseCall.getInstanse().addInterceptor(new HttpDnsInterceptor());
        }
        BaseCall.init(config.context);
    }
}
