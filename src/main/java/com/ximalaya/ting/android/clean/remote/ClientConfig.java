/*
 * Process-wide static configuration for the HTTP layer. Setters store a context, base URL, extra
 * interceptors, filter, parameter provider and cookie provider, and getters expose them. Each of
 * newGetRequest, newFormRequest and newPostRequest builds an interceptor list, gets the shared
 * RemoteRepository with it and pairs it with the shared CacheRepository. setContext must run
 * before the first factory call or any getCookie call, because both check the context for null.
 */
package com.ximalaya.ting.android.clean.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.Preconditions;

import com.ximalaya.ting.android.clean.UseCaseExecutor;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.params.ParamsProvider;
import com.ximalaya.ting.android.clean.http.CacheAwareRequest;
import com.ximalaya.ting.android.clean.http.GetRequest;
import com.ximalaya.ting.android.clean.http.PostRequest;
import com.ximalaya.ting.android.net.filter.RequestFilter;
import com.ximalaya.ting.android.net.cookie.CookieInterceptor;
import com.ximalaya.ting.android.net.webcookie.CookieStore;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

public class ClientConfig
{

    private static String baseUrl;

    private static Context context;

    /**
     * Extra interceptors, appended after the cookie interceptor on every buildInterceptors call.
     */
    private static List<Interceptor> interceptors;

    private static RequestFilter filter;

    private static Interceptor interceptor;

    private static ParamsProvider paramsProvider;

    private static CookieProvider cookieProvider;


    public static void setParamsProvider(ParamsProvider paramsProvider)
    {
        ClientConfig.paramsProvider = paramsProvider;
    }

    public static void setContext(Context context)
    {
        ClientConfig.context = context;
    }

    public static void setInterceptors(List<Interceptor> interceptors)
    {
        ClientConfig.interceptors = interceptors;
    }

    public static void setBaseUrl(String baseUrl)
    {
        ClientConfig.baseUrl = baseUrl;
    }

    public static void setFilter(RequestFilter filter)
    {
        ClientConfig.filter = filter;
    }

    public static void setCookieProvider(CookieProvider cookieProvider)
    {
        ClientConfig.cookieProvider = cookieProvider;
    }

    // the cookie interceptor is only added the first time it is created
    private static List<Interceptor> buildInterceptors() {
        List<Interceptor> interceptorList = new ArrayList<>();
        if (interceptor == null) {
            // Throws if setContext has not been called yet, because the CookieInterceptor needs a
            // context.
            Preconditions.checkNotNull(context, "should init context first!");
            interceptor = new CookieInterceptor(context);
            interceptorList.add(interceptor);
        }

        if (interceptors != null) {
            interceptorList.addAll(interceptors);
        }
        return interceptorList;
    }


    public static Context getContext()
    {
        return context;
    }

    public static ParamsProvider getParamsProvider()
    {
        return paramsProvider;
    }

    @SuppressLint("RestrictedApi")
    public static String getCookie(String url) {
        Preconditions.checkNotNull(context, "get cookie error of context is null");
        // A registered CookieProvider takes precedence; without one, the cookie comes from the
        // system CookieStore.
        if(cookieProvider != null) {
            return cookieProvider.getCookie(url);
        }
        return CookieStore.getInstance(context).getCookie(url);
    }

    public static String getBaseUrl()
    {
        return baseUrl;
    }

    public static UseCaseExecutor getUseCaseExecutor() {
        return UseCaseExecutor.getInstance();
    }

    /**
     * RemoteRepository is created once, so only the list from the first call is used. Through
     * buildInterceptors, that first list is also the only one holding the cookie interceptor.
     */
    public static RemoteRepository createRemoteRepository(List<Interceptor> interceptors) {
        return RemoteRepository.getInstance(getContext(),interceptors);
    }

    public static RequestFilter getFilter() {
        return filter;
    }

    public static CacheRepository getLocalStore()
    {
        return CacheRepository.getInstance(getContext());
    }

    /**
     * Each call returns a new request object, but every one of them shares the same repository and
     * cache store.
     */
    public static GetRequest newGetRequest() {
        return new GetRequest(createRemoteRepository(buildInterceptors()),getLocalStore());
    }

    public static CacheAwareRequest newFormRequest() {
        return new CacheAwareRequest(createRemoteRepository(buildInterceptors()),getLocalStore());
    }

    public static PostRequest newPostRequest() {
        return new PostRequest(createRemoteRepository(buildInterceptors()),getLocalStore());
    }

}
