/*
 * Receives progress reports and a final success flag with result for a bundle sync.
 */
package com.ximalaya.reactnative.bundlemanager;

import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;

public interface SyncListener
{
    void onProgress(String bundleName, int progress, long speed, long totalSize);

    void onComplete(String bundleName, boolean success, SyncResult result);
}
