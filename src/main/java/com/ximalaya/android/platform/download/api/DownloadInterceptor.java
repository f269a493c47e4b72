package com.ximalaya.android.platform.download.api;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.ximalaya.android.platform.download.model.DownloadInfo;

/**
 * Builds the link each download fetches and hears when a request starts and a task is over.
 */
public interface DownloadInterceptor {

    String buildDownloadUrl(DownloadInfo info);

    void onRequestStart(BaseDownloadTask task);

    void onTaskOver(BaseDownloadTask task);
}
