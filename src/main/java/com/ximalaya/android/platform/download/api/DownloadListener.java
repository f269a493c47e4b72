/*
 * Callback base with empty default bodies, so subclasses override only the download events they
 * need; each event carries the download record except progress.
 */
package com.ximalaya.android.platform.download.api;

import com.ximalaya.android.platform.download.model.DownloadInfo;

public abstract class DownloadListener {

    public void onPending (DownloadInfo info, int soFarBytes, int totalBytes) {}

    public void onStarted (DownloadInfo info) {}

    public void onConnected(DownloadInfo info, String etag, boolean isContinue, int soFarBytes, int totalBytes) {}

    /**
     * SingleExcutor passes the bytes received so far and the total bytes here, not a percentage.
     */
    public void onProgress(int progress, int totalSize) {}

    public void onError(DownloadInfo info, Throwable e) {}

    public void onCompleted(DownloadInfo info) {}

    public void onPaused(DownloadInfo info, int soFarBytes, int totalBytes) {}

    public void onDeleted(DownloadInfo info){}

    public void onWarn(DownloadInfo info){}

}
