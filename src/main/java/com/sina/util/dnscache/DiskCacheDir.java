/*
 * Picks a directory for the DNS cache using the context held in DnsCacheManager. It tries the
 * app's external cache directory first, then a path built under external storage, then internal
 * cache. It returns null when no context is set.
 */
package com.sina.util.dnscache;

import android.os.Environment;

import java.io.File;

public class DiskCacheDir {

    public static File getDiskCacheDir() {
        if (DnsCacheManager.context == null) {
            return null;
        }
        File cachePath = DnsCacheManager.context.getExternalCacheDir();
        if (cachePath == null) {
            return getFallbackCacheDir();
        } else {
            return cachePath;
        }
    }

    private static File getFallbackCacheDir() {
        if (DnsCacheManager.context == null) {
            return null;
        }
        // Build <external storage>/Android/data/<package>/cache by hand
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File dnsCacheDir = new File(new File(dataDir, DnsCacheManager.context.getPackageName()), "cache");
        // If the directory is missing and cannot be created, the internal cache directory is
        // returned instead.
        if (!dnsCacheDir.exists() && !dnsCacheDir.mkdirs()) {
            return DnsCacheManager.context.getCacheDir();
        }
        return dnsCacheDir;
    }
}
