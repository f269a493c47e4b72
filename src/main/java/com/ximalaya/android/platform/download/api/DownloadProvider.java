/*
 * Declares the download service contract: a download directory, task and record lookup, record
 * removal by id, task creation from a DownloadInfo, and executors that group several records under
 * one optional listener. It also has a release step for whatever the service holds.
 */
package com.ximalaya.android.platform.download.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.download.excutor.DownloadGroup;
import com.ximalaya.android.platform.download.excutor.DownloadTask;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * 下载接口定义
 */
public interface DownloadProvider {

    String getDownloadDir();

    void setDownloadDir(String dir);

    List<DownloadTask> getTasks();

    List<DownloadInfo> getRecords();

    DownloadInfo getRecord(@Nonnull long id);

    void removeRecord(@NonNull long id);

    DownloadTask createTask(DownloadInfo info);

    DownloadGroup createExecutor(@Nullable DownloadListener callback, DownloadInfo... records);

    /**
     * Same as createExecutor, plus the start flag (false only registers the records); records is
     * varargs and may be empty.
     */
    DownloadGroup createExecutorWithFlag(boolean start, @Nullable DownloadListener callback, DownloadInfo... records);

    void release();
}
