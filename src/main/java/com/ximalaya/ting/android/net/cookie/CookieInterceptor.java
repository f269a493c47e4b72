/*
 * Acts after the rest of the chain has returned a response and passes that response on unchanged.
 * ClientConfig adds it once, as the first entry of the interceptor list that builds the shared
 * client.
 */
package com.ximalaya.ting.android.net.cookie;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.ting.android.cookie.CookieBridge;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Copies each of a response's Set-Cookie values into the shared cookie store under the request host.
 */
public class CookieInterceptor implements Interceptor
{

    private Context context;

    public CookieInterceptor(Context context) {
        // Keeps the application context, which CookieBridge.getInstance is given on every save.
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        for (String cookie : response.headers("Set-Cookie")) {
        // Empty header values and empty hosts are skipped, and each remaining value is stored
        // under the host alone, not the full URL.
        if(!TextUtils.isEmpty(cookie)) {
            HttpUrl url = request.url();
            String domain = url.host();
            if(!TextUtils.isEmpty(domain)){
                saveCookies(domain,cookie);
            }
        }
        }
        return response;
    }

    protected void saveCookies(String host,String cookie){
        CookieBridge cookieManager = CookieBridge.getInstance(context);
        // Cookie acceptance is switched on before every write, and sync then flushes the store.
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(host,cookie);
        cookieManager.sync();
    }
}
