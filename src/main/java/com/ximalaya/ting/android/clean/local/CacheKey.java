/*
 * Derives cache keys by hashing a request URL plus a salt, and checks for paging parameters whose
 * names come from CacheQuery. hashKeyWithOffset maps any later page to the first page's key by
 * resetting the offset to 0.
 */
package com.ximalaya.ting.android.clean.local;

import android.net.Uri;
import android.text.TextUtils;

import com.ximalaya.ting.android.clean.util.HashUtils;
import com.ximalaya.ting.android.clean.util.UrlParamReplacer;

/**
 * Cache key of http request
 */
public class CacheKey {

    private String offsetKey;

    private String countKey;

    private String url;

    private String salt;

    public CacheKey(String url, String salt) {
        this.url = url;
        this.salt = salt;

        this.offsetKey = CacheQuery.getOffsetKey();
        this.countKey = CacheQuery.getCountKey();
    }

    /**
     * An empty or null URL gives the empty string. A null salt is concatenated as the text "null".
     */
    public String hashKey() {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return HashUtils.hash((url + salt).getBytes());
    }

    public boolean hasCacheParams() {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String offset = uri.getQueryParameter(offsetKey);
        String count = uri.getQueryParameter(countKey);
        if (!TextUtils.isEmpty(offset)) {
            return true;
        }
        if (!TextUtils.isEmpty(count)) {
            return true;
        }
        return false;
    }

    /**
     * Example: "...?offset=20&count=10" hashes "...?offset=0&count=10" plus the salt. An offset of
     * 0, or a missing or empty one, gives null. A non-numeric offset makes Integer.valueOf throw
     * NumberFormatException.
     */
    public String hashKeyWithOffset() {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String offset = uri.getQueryParameter(offsetKey);
        String count = uri.getQueryParameter(countKey);
        if (!TextUtils.isEmpty(offset) && Integer.valueOf(offset) > 0) {
            String firstPageUrl = UrlParamReplacer.replaceQueryParam(url, offsetKey, "0");
            return HashUtils.hash((firstPageUrl + salt).getBytes());
        }
        return null;
    }
}
