/*
 * Rewrites one query parameter's value in a URL; an empty URL, name or value gives null.
 */
package com.ximalaya.ting.android.clean.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlParamReplacer {

    public static String replaceQueryParam(String url, String param, String value) {
        if (TextUtils.isEmpty(param) || TextUtils.isEmpty(value) || TextUtils.isEmpty(url)) {
            return null;
        }
        // "a?count=5&offset=20" becomes "a?count=5&offset=0"; with no match the URL comes back
        // unchanged.
        return url.replaceAll("(^|[?&])" + Pattern.quote(param) + "=[^&]*", "$1" + Matcher.quoteReplacement(param + "=" + value));
    }
}
