/*
 * Wraps a set of DownloadInfo records as one group of download tasks that can be started, paused
 * and cancelled together. The constructor finds or builds a task for each info and stores it
 * twice: in a static registry that every group and the static helpers share, and in the group's
 * own map, which is the only map that addListener, start, pause and cancel walk. Both maps use the
 * same key, which is the info id or, when the id is 0, the hash of media type and content id. That
 * is why getExcutor and removeExcutor find what the constructor stored.
 */
package com.ximalaya.android.platform.download.excutor.impl;

import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.download.api.DownloadListener;
import com.ximalaya.android.platform.download.excutor.DownloadGroup;
import com.ximalaya.android.platform.download.excutor.DownloadTask;
import com.ximalaya.android.platform.download.DownloadManager;
import com.ximalaya.android.platform.util.RNUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadExcutorGroup implements DownloadGroup {
    private static final String TAG = "DownloadExcutorGroup";
    /**
     * Shared by every group. Keys are the info id, or the mediaType/contentId hash when the id is 0.
     */
    private static Map<Long, DownloadTask> executors = new ConcurrentHashMap<>();

    public static DownloadTask createExcutor(DownloadInfo downloadInfo){
        return new SingleExcutor(downloadInfo);
    }

    /**
     * Wraps a task that FileDownloader already holds, instead of preparing a new one from a
     * DownloadInfo.
     */
    public static DownloadTask createExcutorFromTask(BaseDownloadTask task){
        return new SingleExcutor(task);
    }

    public static DownloadTask getExcutor(DownloadInfo info){
        long id = info.getId();
        // Uses the same key rule as the constructor. Without it, an info with id 0 would look up
        // key 0 and miss its task.
        if (id == 0) {
            id = RNUtils.hashTaskKey(info.getMediaType(), info.getContentId());
        }
        return executors.get(id);
    }

    /**
     * Touches only the shared registry, so any group that holds this task keeps it in its own map.
     * Returns null when the key is absent.
     */
    public static DownloadTask removeExcutor(Long downloadInfoId){
        if (executors.containsKey(downloadInfoId)) {
            Log.d(TAG, "removeDownloadExcutor: " + downloadInfoId);
            return executors.remove(downloadInfoId);
        }
        return null;
    }

    public static List<DownloadTask> getAllExcutors(){
        // Returns a copy, so callers can iterate over it while tasks are added or removed.
        return new ArrayList<>(executors.values());
    }

    private Map<Long, DownloadTask> groupExecutors = new ConcurrentHashMap<>();

    public DownloadExcutorGroup(DownloadInfo... infos){
        // Null or empty input leaves the group empty, so every group operation then does nothing.
        if (infos == null || infos.length <= 0) {
            return;
        }
        for (DownloadInfo info : infos) {
            if (info == null) {
                continue;
            }
            long infoId = info.getId();
            if (infoId == 0) {
                infoId = RNUtils.hashTaskKey(info.getMediaType(), info.getContentId());
            }
            //检查FileDownloaderList里面是否已经存在了，存在的话直接取出来封装为SingleExcutor并放到map里
            BaseDownloadTask.IRunningTask runningTask = FileDownloadList.getImpl().get((int) infoId);
            if (runningTask != null) {
                // A later group built with the same key replaces this registry entry, so
                // getExcutor returns the newest wrapper.
                executors.put(infoId, createExcutorFromTask(runningTask.getOrigin()));
                groupExecutors.put(infoId, createExcutorFromTask(runningTask.getOrigin()));
            } else {
                //如果不存在，创建一个新的任务，并放到SingleExcutor里
                DownloadTask singleExcutor = DownloadManager.getInstance().prepareExecutor(info);
                if (singleExcutor != null) {
                    executors.put(infoId, singleExcutor);
                    groupExecutors.put(infoId, singleExcutor);
                } else {
                    // The info is left out of both maps, so apart from this log line the group's
                    // operations skip it.
                    Log.e(TAG, "DownloadExcutor: singleExcutor is null");
                }
            }
        }
    }

    @Override
    public void addListener(DownloadListener listener) {
        if (groupExecutors.size() > 0) {
            for (Map.Entry<Long, DownloadTask> entry : groupExecutors.entrySet()) {
                // Every member receives the same listener object.
                entry.getValue().addListener(listener);
            }
        }
    }

    @Override
    public void start() {
        // Members run in the map's iteration order, which does not follow the order of the infos.
        if (groupExecutors != null && groupExecutors.size()>0) {
            for (Map.Entry<Long, DownloadTask> entry : groupExecutors.entrySet()) {
                if (entry == null) {
                    continue;
                }
                DownloadTask value = entry.getValue();
                if (value != null) {
                    value.start();
                }
            }
        }
    }

    @Override
    public void pause() {
        if (groupExecutors != null && groupExecutors.size()>0) {
            for (Map.Entry<Long, DownloadTask> entry : groupExecutors.entrySet()) {
                if (entry == null) {
                    continue;
                }
                DownloadTask value = entry.getValue();
                if (value != null) {
                    value.pause();
                }
            }
        }
    }

    @Override
    public void cancel() {
        if (groupExecutors != null && groupExecutors.size()>0) {
            for (Map.Entry<Long, DownloadTask> entry : groupExecutors.entrySet()) {
                if (entry == null) {
                    continue;
                }
                DownloadTask value = entry.getValue();
                if (value != null) {
                    // Cancelling the group calls delete on each member, not pause.
                    value.delete();
                }
            }
        }
    }
}
