package com.ximalaya.ting.android.clean.util;

import android.text.TextUtils;

public class UrlParamReplacer {

    /**
     * Returns null if any argument is empty. Example: "offset=20&count=10", "offset", "0" gives
     * "offset=0&count=10".
     */
    public static String replaceQueryParam(String url, String param, String value) {
        if (TextUtils.isEmpty(param) || TextUtils.isEmpty(value) || TextUtils.isEmpty(url)) {
            return null;
        }
        return url.replaceAll("(" + param + "=[^&]*)", param + "=" + value);
    }
}
