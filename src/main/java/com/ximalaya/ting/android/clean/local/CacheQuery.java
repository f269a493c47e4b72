/*
 * Creates CacheKey instances and supplies the query parameter names, "offset" and "count", that
 * CacheKey looks for.
 */
package com.ximalaya.ting.android.clean.local;

/**
 * Query for cache provision
 */
public class CacheQuery {

    public static CacheKey create(String url, String salt) {
        return new CacheKey(url, salt);
    }

    public static final String getOffsetKey() {
        return "offset";
    }

    public static final String getCountKey() {
        return "count";
    }
}
