/*
 * Read side of the WebView cookie store. getInstance lazily creates one SystemCookieStore for the
 * process, and getCookie returns CookieManager's cookie string for a URL. ClientConfig.getCookie
 * falls back to it when no CookieProvider is set.
 */
package com.ximalaya.ting.android.net.webcookie;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public abstract class CookieStore {

    private static CookieStore instance;

    public static synchronized CookieStore getInstance(Context context){
        if(instance != null) {
            return instance;
        }

        instance = new SystemCookieStore(context);
        return instance;
    }

    public abstract String getCookie(String url);

    public static class SystemCookieStore extends CookieStore{

        private final CookieSyncManager syncManager;
        private final CookieManager cookieManager;

        public SystemCookieStore(Context context) {
            // Sets up the sync manager the same way CookieBridge does, since both work on the same
            // CookieManager.
            this.syncManager = CookieSyncManager.createInstance(context);
            this.cookieManager = CookieManager.getInstance();
        }

        @Override
        public String getCookie(String url) {
            return cookieManager.getCookie(url);
        }
    }

}
