/*
 * Lazily created process-wide wrapper for writing cookies into the Android WebView cookie store.
 * getInstance builds a SystemCookieBridge on the first call and returns that same object
 * afterwards, ignoring any later context. The subclass forwards accept, set and sync calls to
 * CookieManager and CookieSyncManager.
 */
package com.ximalaya.ting.android.cookie;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public abstract class CookieBridge {

    private static CookieBridge instance;

    public static synchronized CookieBridge getInstance(Context context){
        if(instance != null){
            return instance;
        }
        instance = new SystemCookieBridge(context);
        return instance;
    }

    public abstract void sync();
    public abstract void setAcceptCookie(boolean accept);
    public abstract void setCookie(String url, String value);


    public static class SystemCookieBridge extends CookieBridge{

        private final CookieSyncManager syncManager;
        private final CookieManager cookieManager;

        public SystemCookieBridge(Context context) {
            // createInstance has to run before CookieSyncManager is used; the returned manager is
            // kept for sync.
            this.syncManager = CookieSyncManager.createInstance(context);
            this.cookieManager = CookieManager.getInstance();
        }

        @Override
        public void sync() {
            syncManager.sync();
        }

        @Override
        public void setAcceptCookie(boolean accept) {
            cookieManager.setAcceptCookie(accept);
        }

        @Override
        public void setCookie(String url, String value) {
            cookieManager.setCookie(url, value);
        }
    }

}
