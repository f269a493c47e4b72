/*
 * Manages downloads on top of the FileDownloader library and keeps their records in a local
 * database. init() installs an id generator that reads the static urlToId map. cacheTaskUrl()
 * fills that map and its reverse, idToUrl, so a URL cached with a task id is downloaded under that
 * same id. prepareExecutor() turns a given record into a stored DownloadInfo keyed by
 * RNUtils.hashTaskKey and caches its URL. It then reuses a matching FileDownloader task or builds
 * a new executor. Building executors is left to DownloadExcutorGroup, and the constructor opens
 * the database and publishes the instance returned by getInstance().
 */
package com.ximalaya.android.platform.download;

import android.app.Application;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.ximalaya.android.platform.AppContextHolder;
import com.ximalaya.android.platform.download.api.DownloadInterceptor;
import com.ximalaya.android.platform.download.api.DownloadListener;
import com.ximalaya.android.platform.download.api.DownloadProvider;
import com.ximalaya.android.platform.download.dao.DownloadDaoMaster;
import com.ximalaya.android.platform.download.dao.DownloadRecordDao;
import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.download.excutor.DownloadGroup;
import com.ximalaya.android.platform.download.excutor.DownloadTask;
import com.ximalaya.android.platform.download.excutor.impl.DownloadExcutorGroup;
import com.ximalaya.android.platform.util.RNUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * function: download 管理器
 */
public class DownloadManager implements DownloadProvider {

    /**
     * Returns null until a DownloadManager has been constructed, for example by ServiceLocator for
     * the "download" service. Each later construction replaces it.
     */
    public static DownloadManager getInstance() {
        return instance;
    }

    private static final String TAG = "DownloadManager";
    private static DownloadManager instance;

    /**
     * Two maps that cacheTaskUrl keeps as inverses of each other: URL to FileDownloader task id,
     * and task id to URL.
     */
    private static ConcurrentHashMap<String, Integer> urlToId = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, String> idToUrl = new ConcurrentHashMap<>();

    /**
     * Example: cacheTaskUrl(1, "a") and then cacheTaskUrl(2, "a") drop id 1, leaving only "a"
     * paired with 2 in both maps. A following cacheTaskUrl(2, "b") removes "a" and leaves "b"
     * paired with 2. Repeating a pair changes nothing. A null url throws, because
     * ConcurrentHashMap rejects null keys.
     */
    public static void cacheTaskUrl(int id, String url) {
        // A URL cached under another id moves to this one, so that id keeps no stale entry.
        Integer oldId = urlToId.get(url);
        if (oldId != null && oldId != id) {
            idToUrl.remove(oldId);
        }
        if (idToUrl.containsKey(id)) {
            String cacheUrl = idToUrl.get(id);
            if (!cacheUrl.equals(url)) {
                urlToId.remove(cacheUrl);
                urlToId.put(url, id);

                idToUrl.remove(id);
                idToUrl.put(id, url);
            }
        } else {
            idToUrl.put(id, url);
            urlToId.put(url, id);
        }
    }

    private DownloadRecordDao recordDao;
    private DownloadInterceptor linkBuilder;
    private String basePath;

    /**
     * Opens the database first, so recordDao is ready before this instance becomes visible through
     * getInstance().
     */
    public DownloadManager() {
        initDatabase();
        instance = this;
    }

    private void initDatabase() {
        // Records live in the "rn_download.db" database. Every DAO call in this class goes through
        // the session created here.
        DownloadDaoMaster.DevOpenHelper helper = new DownloadDaoMaster.DevOpenHelper(AppContextHolder.getContext(), "rn_download.db", null);
        recordDao = new DownloadDaoMaster(helper.getWritableDb()).newSession().getDownloadRecordDao();
    }

    public DownloadRecordDao getRecordDao() {
        return recordDao;
    }

    public DownloadInterceptor getLinkBuilder() {
        return linkBuilder;
    }

    /**
     * Only an existing directory is accepted. Any other path is ignored and the previous value is
     * kept.
     */
    @Override
    public void setDownloadDir(String path) {
        if (RNUtils.isDirectory(path)) {
            basePath = path;
        }
    }

    /**
     * Falls back to the xmrn_download folder under the app's external files directory when no
     * directory was set or the set one no longer exists.
     */
    @Override
    public String getDownloadDir() {
        return RNUtils.isDirectory(basePath) ? basePath : RNUtils.getDownloadDir(AppContextHolder.getContext());
    }


    @Override
    public DownloadGroup createExecutor(@Nullable DownloadListener listener, DownloadInfo... records) {
        return createExecutorWithFlag(true, listener, records);
    }

    @Override
    public DownloadGroup createExecutorWithFlag(boolean start, @Nullable DownloadListener listener, DownloadInfo... records) {
        // The listener is attached before start(), so it is already registered when the group
        // begins.
        DownloadGroup group = new DownloadExcutorGroup(records);
        if (listener != null) {
            group.addListener(listener);
        }
        if (start) {
            group.start();
        } else {
            // When not started, only records already stored under hashTaskKey(mediaType,
            // contentId) get status 6; unknown records are skipped.
            for (DownloadInfo record : records) {
                DownloadInfo realRecord = recordDao.load(RNUtils.hashTaskKey(record.getMediaType(), record.getContentId()));
                if (realRecord != null) {
                    realRecord.setStatus(6);
                    recordDao.insertOrReplace(realRecord);
                }
            }
        }

        return group;
    }

    @Override
    public DownloadTask createTask(DownloadInfo record) {
        return DownloadExcutorGroup.getExcutor(record);
    }

    @Override
    public List<DownloadTask> getTasks() {
        return DownloadExcutorGroup.getAllExcutors();
    }

    public void setLinkBuilder(DownloadInterceptor builder) {
        // Null is ignored, so the previous builder stays active. SingleExcutor asks the builder
        // for each download's link.
        if (builder != null) {
            linkBuilder = builder;
        }

    }

    public void clearLinkBuilder() {
        linkBuilder = null;
    }

    @Override
    public List<DownloadInfo> getRecords() {
        return recordDao.loadAll();
    }

    /**
     * An id of 0 returns null without a lookup. Any other id is loaded by primary key, giving null
     * when no record exists.
     */
    @Override
    public DownloadInfo getRecord(@Nonnull long id) {
        if (id != 0)
            return recordDao.load(id);
        return null;
    }

    /**
     * Deletes every stored record. Executors and downloaded files are not touched by this method.
     */
    @Override
    public void release() {
        recordDao.deleteAll();
    }

    @Override
    public void removeRecord(@Nonnull long id) {
        recordDao.deleteByKey(id);
    }

    /**
     * 根据已有记录准备下载任务
     */
    public DownloadTask prepareExecutor(DownloadInfo oldEntity) {
        // A null record yields null. Otherwise the stored record for the same media type and
        // content id is updated from the given one, or created when absent. It is saved before any
        // running task is looked up.
        if (oldEntity != null) {
            String downloadUrl = oldEntity.getDownloadUrl();
            String path = oldEntity.getFilePath();
            long contentId = oldEntity.getContentId();
            // The same media type and content id always give the same id. Because the key fits in an int, the
            // later (int) casts lose nothing.
            final long taskId = RNUtils.hashTaskKey(oldEntity.getMediaType(), contentId);
            //开始初始化
            DownloadInfo entity = recordDao.load(taskId);
            if (entity == null) {
                entity = new DownloadInfo();
            }
            entity.setId(taskId);

            if (TextUtils.isEmpty(path)) {
                // With no path, the file goes directly under the download directory and is named
                // by the task id, for example the default folder path followed by 123.
                path = getDownloadDir() + taskId;
            }
            entity.setFilePath(path);
            entity.setContentId(contentId);
            entity.setGroupId(oldEntity.getGroupId());
            entity.setMediaType(oldEntity.getMediaType());
            entity.setTotalSize(oldEntity.getTotalSize());
            // Only a non-empty URL is cached. Caching ties the URL to this task id, so init()'s id
            // generator gives FileDownloader the same id, and the lookup below relies on that.
            if (!TextUtils.isEmpty(downloadUrl)) {
                //缓存
                cacheTaskUrl((int) taskId, downloadUrl);
            }
            entity.setDownloadUrl(downloadUrl);
            // Status starts at -1 and becomes 4, with progress 100, when any file already exists
            // at the path. Only the file's existence is checked.
            entity.setStatus(-1);

            File file = new File(path);
            if (file.exists()) {
                entity.setDownloadProgress(100);
                entity.setStatus(4);
            }

            //插入或更新
            recordDao.insertOrReplace(entity);
            // Looks up FileDownloader's in-memory task list by the int form of the task id. Null
            // means the library holds no task under that id.
            BaseDownloadTask.IRunningTask downloadingTask = FileDownloadList.getImpl().get((int) entity.getId());


            final DownloadTask excutor;
            // A task already in the download list is reused unless it is in use with a negative
            // status other than paused or completed. Then it is paused and a fresh executor is built
            // from the record.
            if (downloadingTask != null) {
                final BaseDownloadTask originDownloadTask = downloadingTask.getOrigin();
                if (originDownloadTask.isUsing()) {
                    if (originDownloadTask.getStatus() < 0
                            && originDownloadTask.getStatus() != FileDownloadStatus.paused
                            && originDownloadTask.getStatus() != FileDownloadStatus.completed) {
                        originDownloadTask.pause();
                        excutor = DownloadExcutorGroup.createExcutor(entity);
                    } else {
                        excutor = DownloadExcutorGroup.createExcutorFromTask(downloadingTask.getOrigin());
                    }
                } else {
                    excutor = DownloadExcutorGroup.createExcutorFromTask(downloadingTask.getOrigin());
                }
            } else {
                excutor = DownloadExcutorGroup.createExcutor(entity);
            }

            return excutor;
        }
        return null;
    }

    /**
     * 初始化下载框架
     */
    public static void init(Application application) {
        // Turns on FileDownloader's logging and sets the library up with a custom id generator.
        // This must run before any download task is created.
        FileDownloadLog.NEED_LOG = true;
        FileDownloader.setupOnApplicationOnCreate(application)
                .idGenerator(new FileDownloadHelper.IdGenerator() {
                    @Override
                    public int generateId(String url, String path, boolean pathAsDirectory) {
                        // A URL registered by cacheTaskUrl keeps its task id whatever the path.
                        // Otherwise the id is the hashCode of the MD5 of the url and path, with
                        // "@dir" added when the path is a directory, so the same url and path
                        // always give the same id.
                        if (DownloadManager.urlToId != null
                                && DownloadManager.urlToId.size() > 0
                                && DownloadManager.urlToId.containsKey(url)) {
                            return DownloadManager.urlToId.get(url);
                        }

                        if (pathAsDirectory) {
                            return FileDownloadUtils.md5(FileDownloadUtils.formatString("%sp%s@dir",
                                    url, path)).hashCode();
                        }
                        return FileDownloadUtils.md5(FileDownloadUtils.formatString("%sp%s", url,
                                path)).hashCode();
                    }

                    @Override
                    public int transOldId(int oldId, String url, String path, boolean pathAsDirectory) {
                        return 0;
                    }
                });

    }
}
