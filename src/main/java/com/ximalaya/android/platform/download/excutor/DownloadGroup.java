/*
 * Controls a set of downloads as one unit: start, pause, cancel and listener registration.
 */
package com.ximalaya.android.platform.download.excutor;

import com.ximalaya.android.platform.download.api.DownloadListener;

/**
 * 下载组对象
 */
public interface DownloadGroup {
    /**
     * 初始化下载
     */
    void start();

    void addListener(DownloadListener callback);

    void pause();

    /**
     * 取消下载
     */
    void cancel();
}
