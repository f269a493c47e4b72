/*
 * Wraps one FileDownloader task for each persisted download record and keeps that record's row in
 * step with the library's callbacks. The constructor finds or creates a
 * DefaultFileDownloadListener through a static registry keyed by record id, builds the URL,
 * creates the task and gives the listener the record DAO. start, pause and delete then drive the
 * task. Listener callbacks load the row, update status, progress, size, path and times, write it
 * back under a class-wide lock, and forward to the caller's DownloadListener. Completion removes
 * the registry and executor entries, and delete also removes the record.
 */
package com.ximalaya.android.platform.download.excutor.impl;

import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.ximalaya.android.platform.download.DownloadManager;
import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.download.api.DownloadInterceptor;
import com.ximalaya.android.platform.download.api.DownloadListener;
import com.ximalaya.android.platform.download.dao.DownloadRecordDao;
import com.ximalaya.android.platform.download.excutor.DownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 单个下载任务
 */
public class SingleExcutor implements DownloadTask {

    private static final String TAG = "SingleExcutor";

    /**
     * Null when info was null or when the wrapped task carries a listener of another type;
     * addListener and delete's onDeleted calls then do nothing.
     */
    private DefaultFileDownloadListener listener;
    private BaseDownloadTask task;
    /**
     * Weak values let a listener be collected once no task holds it; the constructor checks get()
     * for null before reusing an entry, and completion removes the entry.
     */
    static ConcurrentMap<Long, WeakReference<DefaultFileDownloadListener>> listenerRegistry = new ConcurrentHashMap<>();
    /**
     * Static, so each constructor that finds a DownloadManager overwrites it for every executor
     * and for the monitor hooks of all listeners.
     */
    private static DownloadInterceptor linkBuilder;

    /**
     * 接口回调专用资源ID
     */
    private long resourceId;
    /**
     * 目标文件路径
     */
    private String targetFilePath;

    /**
     * 下载信息
     */
    private DownloadInfo info;


    public SingleExcutor(DownloadInfo info) {
        // A null info leaves every field null, so each public method takes its no-task branch:
        // start returns -1, pause and delete return false, and isFinished returns false.
        if (info == null) return;

        this.info = info;
        long recordId = this.info.getId();

        // 监听器
        if (listenerRegistry.containsKey(recordId) && listenerRegistry.get(recordId).get() != null) {
            listener = listenerRegistry.get(recordId).get();
        } else {
            listener = new DefaultFileDownloadListener(listenerRegistry);
            // onPend回调需要使用
            listener.setResourceId(recordId);
            listenerRegistry.put(recordId, new WeakReference<>(listener));

        }
        this.resourceId = listener.getResourceId();

        // 下载链接处理
        if (DownloadManager.getInstance() != null){
            linkBuilder = DownloadManager.getInstance().getLinkBuilder();
        }
        final String baseUrl;
        if (linkBuilder != null){
            baseUrl = linkBuilder.buildDownloadUrl(this.info);
            if (!TextUtils.isEmpty(baseUrl)) {
                DownloadManager.cacheTaskUrl((int) this.info.getId(), baseUrl);
            }
        } else {
            baseUrl = null;
        }
        // The record's own URL takes priority; the builder's URL is used only when the record's
        // URL is null or empty, for example when a record with no URL gets its URL from the
        // builder.
        String finalDownLoadUrl = !TextUtils.isEmpty(this.info.getDownloadUrl())  ? this.info.getDownloadUrl() : baseUrl;
        this.targetFilePath = this.info.getFilePath();
        this.task = FileDownloader.getImpl().create(finalDownLoadUrl)
                .setPath(this.info.getFilePath()).setListener(listener); // 下载设置
        // 全局下载监听回调
        FileDownloadMonitor.setGlobalMonitor(listener);
        // 记录管理
        listener.setRecordDao(DownloadManager.getInstance().getRecordDao());
    }

    /**
     * Wraps a task already known to FileDownloader. Only a DefaultFileDownloadListener supplies
     * the resource id; otherwise resourceId stays 0 and the record lookup uses 0.
     */
    public SingleExcutor(BaseDownloadTask task) {
        if (task != null) {
            FileDownloadListener downloadListener = task.getListener();
            if (downloadListener != null && downloadListener instanceof DefaultFileDownloadListener){
                this.listener = (DefaultFileDownloadListener) downloadListener;
                this.resourceId = listener.getResourceId();
            } else {
                Log.e(TAG, "downlistener should not be empty or other type!!!");
            }
            this.task = task;
            this.targetFilePath = task.getTargetFilePath();
            this.info = DownloadManager.getInstance().getRecord(resourceId);
        }
    }

    @Override
    public boolean isFinished() {
        // Relies on FileDownloadStatus.isOver, so a paused or failed task also counts as finished,
        // not only a completed one.
        return task != null && FileDownloadStatus.isOver(task.getStatus());
    }

    @Override
    public void addListener(DownloadListener downloadListener) {
        // Without a listener of ours (null info, or a task with another listener) nothing is set.
        if (downloadListener != null && listener != null) {
            listener.setCallback(downloadListener);
        }
    }

    @Override
    public int start() {
        // Returns -1 when there is no task, while the task runs, or once it has completed;
        // otherwise it returns the task id, even when start threw and the error was only logged.
        if (task != null){
            if (task.isRunning()) {
                Log.w(TAG, "start: record is downloading");
                return -1;
            }

            if (task.getStatus() == FileDownloadStatus.completed) {
                Log.w(TAG, "start: task " + task.getId() + " is complete " + task.getPath());
                return -1;
            }
            int downloadId = task.getId();
            // A paused or failed FileDownloader task must be reused before it can start again;
            // other statuses go straight to start.
            if (task.getStatus() == FileDownloadStatus.paused || task.getStatus() == FileDownloadStatus.error) {
                task.reuse();
            }
            try {
                task.start();
            } catch (Exception e){
                Log.e(TAG, downloadId + "=" + e.getMessage());
            }
            return downloadId;
        } else {
            return -1;
        }
    }

    @Override
    public boolean pause() {
        return task != null && task.pause();
    }

    @Override
    public boolean delete() {
        // True when FileDownloader's clear or the direct file delete succeeded.
        boolean ret = false;
        if (task != null) {
            ret = FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
            if (!ret) {
                final String targetPath = task.getTargetFilePath();
                File file = new File(targetPath);
                File temp = new File(targetPath + ".temp");
                // Holds the result of the last delete attempted, so when both files exist the temp
                // file decides: if the file is deleted but the temp file is not, the result is
                // false.
                boolean isDeleteSuccess = false;
                if (file.exists()) {
                    isDeleteSuccess = file.delete();
                }
                if (temp.exists()) {
                    isDeleteSuccess = temp.delete();
                }
                ret = isDeleteSuccess;

                // onDeleted fires only when one of the two removal paths reported success.
                if (isDeleteSuccess && listener != null && listener.callback != null) {
                    listener.callback.onDeleted(info);
                }
            } else if (listener != null && listener.callback != null){
                listener.callback.onDeleted(info);
            }

            // The executor entry and the record are removed under the record id, as on completion,
            // whatever the file outcome. A null task then makes later calls act as if there is no
            // task.
            DownloadExcutorGroup.removeExcutor(resourceId);
            DownloadManager.getInstance().removeRecord(resourceId);
            task = null;
        }
        return ret;
    }

    /**
     * 状态变换
     */
    private static int mapStatus(int status) {
        // Collapses FileDownloader statuses into stored codes: queued states 0, active 1, paused
        // 2, error 3, completed 4, invalid -1. Any other value throws, which would end the calling
        // callback before its record write.
        switch (status) {
            case FileDownloadStatus.warn:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.progress:
            case FileDownloadStatus.retry:
            case FileDownloadStatus.started:
                return 1;
            case FileDownloadStatus.completed:
            case FileDownloadStatus.blockComplete:
                return 4;
            case FileDownloadStatus.paused:
                return 2;
            case FileDownloadStatus.error:
                return 3;
            case FileDownloadStatus.INVALID_STATUS:
                return -1;
            case FileDownloadStatus.pending:
            case FileDownloadStatus.toLaunchPool:
            case FileDownloadStatus.toFileDownloadService:
                return 0;
            default:
                throw new RuntimeException("未知下载状态");
        }
    }


    /**
     * Bridges FileDownloader callbacks and monitor hooks to the record DAO and the caller's
     * listener; one instance per record id is shared through the registry.
     */
    public static class DefaultFileDownloadListener extends FileDownloadListener implements FileDownloadMonitor.IMonitor  {

        /**
         * The registry this listener belongs to, so completion can remove its own entry.
         */
        private final ConcurrentMap<Long, WeakReference<DefaultFileDownloadListener>> listeners;

        public DefaultFileDownloadListener(ConcurrentMap<Long, WeakReference<DefaultFileDownloadListener>> listeners) {
            this.listeners = listeners;
        }

        /**
         * Guards callback in setCallback, progress and warn; the other callbacks lock on
         * SingleExcutor.class instead, which also serializes the load, update and write of records
         * across all listeners.
         */
        private final Object lock = new Object();
        private DownloadListener callback;
        private long recordId;
        private DownloadRecordDao recordDao;

        /**
         * Replaces rather than adds, so only the last DownloadListener passed to addListener is
         * notified.
         */
        private void setCallback(DownloadListener callback) {
            synchronized (lock) {
                this.callback = callback;
            }
        }

        private void setResourceId(long id){
            this.recordId = id;
        }

        public long getResourceId() {
            return recordId;
        }

        private void setRecordDao(DownloadRecordDao recordDao){
            this.recordDao = recordDao;
        }

        /**
         * 移除回调
         */
        public void removeListener() {
            callback = null;
        }


        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // A zero id skips both the row update and onPending.
            if (recordId == 0) return;

            // 只保持单任务单步处理
            synchronized (SingleExcutor.class) {
                DownloadInfo r = recordDao.load(recordId);
                // The row is updated before onPending, so the callback receives the new status,
                // progress, size, begin time and path.
                if (r != null) {
                    r.setStatus(mapStatus(task.getStatus()));
                    r.setDownloadProgress(computePercent(soFarBytes, totalBytes));
                    r.setTotalSize(totalBytes);
                    r.setBeginTime(System.currentTimeMillis());
                    r.setFilePath(task.getPath());
                    recordDao.update(r);
                    if (callback != null) {
                        callback.onPending(r, soFarBytes, totalBytes);
                    } else {
                        Log.v(TAG, "pending: listener or record is null");
                    }
                }
            }

        }

        @Override
        protected void started(BaseDownloadTask task) {
            synchronized (SingleExcutor.class) {
                DownloadInfo r = recordDao.load(recordId);
                if (r != null && callback != null) {
                    callback.onStarted(r);
                } else {
                    Log.v(TAG, "started: listener or record is null");
                }
            }
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            synchronized (SingleExcutor.class)  {
                DownloadInfo r = recordDao.load(recordId);
                if (r != null && callback != null) {
                    callback.onConnected(r, etag, isContinue, soFarBytes, totalBytes);
                } else {
                    Log.v(TAG, "connected: listener or record is null");
                }
            }

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            // Progress reaches the caller before the record write and does not depend on it, so a
            // record id of 0 still reports progress.
            synchronized (lock) {
                if (callback != null) {
                    callback.onProgress(soFarBytes, totalBytes);
                }
            }

            if (recordId == 0) return;

            synchronized (SingleExcutor.class) {
                DownloadInfo r = recordDao.load(recordId);
                if (r != null){
                    r.setStatus(mapStatus(task.getStatus()));
                    r.setTotalSize(totalBytes);
                    r.setDownloadProgress(computePercent(soFarBytes, totalBytes));
                    r.setFilePath(task.getPath());
                    recordDao.update(r);
                }
            }

        }

        @Override
        protected void completed(BaseDownloadTask task) {

            if (recordId == 0) return;

            synchronized (SingleExcutor.class) {
                DownloadInfo r = recordDao.load(recordId);
                if (r != null){

                    r.setStatus(mapStatus(task.getStatus()));
                    // Progress is forced to 100, and size is taken from getSmallFileTotalBytes
                    // rather than from the last progress values.
                    r.setDownloadProgress(100);
                    r.setTotalSize(task.getSmallFileTotalBytes());
                    r.setFinishTime(System.currentTimeMillis());
                    r.setFilePath(task.getPath());
                    recordDao.update(r);
                }
                if (callback != null && r != null) {
                    callback.onCompleted(r);
                } else {
                    Log.v(TAG, "completed: listener or record is null");
                }
            }

            // Runs after the lock is released and removes the registry entry and the executor
            // entry together, so a later executor for this id builds a fresh listener.
            if (listeners != null) {
                listeners.remove(recordId);
            }
            DownloadExcutorGroup.removeExcutor(recordId);
        }


        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {


            if (recordId == 0) return;

            synchronized (SingleExcutor.class) {
                DownloadInfo r = recordDao.load(recordId);
                if (r != null){
                    // Same row update as in progress; onPaused then receives the updated row.
                    r.setStatus(mapStatus(task.getStatus()));
                    r.setTotalSize(totalBytes);
                    r.setDownloadProgress(computePercent(soFarBytes, totalBytes));
                    r.setFilePath(task.getPath());
                    recordDao.update(r);
                }

                if (callback != null && r != null) {
                    callback.onPaused(r, soFarBytes, totalBytes);
                } else {
                    Log.v(TAG, "pause: listener or record is null");
                }
            }

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {

            synchronized (SingleExcutor.class) {
                DownloadInfo r = recordDao.load(recordId);
                // The callback runs before the status write, so onError receives the row with its
                // previously stored status.
                if (callback != null && r != null) {
                    callback.onError(r, e);
                }

                if (r != null) {
                    r.setStatus(mapStatus(task.getStatus()));
                    recordDao.update(r);
                }
            }

        }

        @Override
        protected void warn(BaseDownloadTask task) {

            // Only notifies the caller and writes nothing to the row; unlike pending, a record id
            // of 0 is not screened here.
            synchronized (lock) {
                DownloadInfo r = recordDao.load(recordId);
                if (callback != null && r != null) {
                    callback.onWarn(r);
                }
            }
        }

        @Override
        public void onRequestStart(int count, boolean status, FileDownloadListener lis) {

        }

        @Override
        public void onRequestStart(BaseDownloadTask task) {
            // Forwards to the shared static link builder when a constructor has set one.
            if (linkBuilder != null) {
                linkBuilder.onRequestStart(task);
            }
        }

        @Override
        public void onTaskStarted(BaseDownloadTask task) {

        }

        @Override
        public void onTaskOver(BaseDownloadTask task) {
            if (linkBuilder != null) {
                linkBuilder.onTaskOver(task);
            }

        }

        @Override
        public void onTaskBegin(BaseDownloadTask task) {

        }
    }



    /**
     * 计算下载进度数
     */
    private static int computePercent(int soFarBytes, int totalBytes) {
        // A zero total returns 0 and avoids dividing by zero. Otherwise, for 1 of 3 bytes:
        // 1*100.0/3*100 = 3333.33, floored to 3333, divided by 100 gives 33.33, floored to 33. For
        // 50 of 100 the result is 50. Double arithmetic keeps soFarBytes*100 from overflowing int.
        if (totalBytes == 0) return 0;
        double tmp = soFarBytes * 100.0d / totalBytes * 100;
        return (int) Math.floor(Math.floor(tmp) / 100);
    }
}
