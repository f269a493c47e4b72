/*
 * Bridges download requests from the JavaScript side to a DownloadProvider. Maps and tracks become
 * DownloadInfo records, the provider makes a DownloadTask for each, and this helper starts, pauses
 * or deletes it. Album-wide operations need the album's track list: they read it from the static
 * albumTrackCache, or fetch it with CommonRequest.getTracks and store it there before acting. So
 * the first call for an album finishes inside an asynchronous callback, and later calls act at
 * once. Provider status codes are translated into codes for JS, and records are turned back into
 * React maps and arrays for promises.
 */
package com.ximalaya.android.platform.xmDownload;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.ximalaya.android.platform.download.api.DownloadProvider;
import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.download.excutor.DownloadTask;
import com.ximalaya.android.platform.util.RNUtils;
import com.ximalaya.android.platform.thirdParty.JsonMapConverter;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static, so the track cache and the Gson instance are shared by all callers in
 * the process.
 */
public class DownloadBridgeHelper {

    private static final String TAG = "DownloadBridgeHelper";

    private static List<DownloadInfo> downloadQueue = new ArrayList<>();
    /**
     * Track lists keyed by album id, shared by the pause, resume, cancel and query paths. In this
     * class entries are only added or replaced, so a cached list is reused as is by later calls
     * and nothing here refreshes it.
     */
    private static Map<Integer, List<Track>> albumTrackCache = new HashMap<>();

    /**
     * 几种不同的状态返回, 根据JS端和 java 端的交互定义的 state 状态码
     */
    enum DownloadStatus {
        PENDING,            // 任务等待下载 (状态码为 -1, 0)
        DOWNLOAD_COMPLETE,  // 下载完成 (状态码为 4)
        INVALID_URL,        // 下载地址错误
        DOWNLOADING,        // 任务正在下载 (状态码为 1)
        DATABASE_ERROR,     // 数据库操作异常 (状态码为 -2, 5)
        REJECT_DOWNLOAD,    // 拒绝下载判断
        REGIST_BUT_NOT_DOWNLOAD,    // 状态码为6的任务
        TRACK_DOWNLOADING,  // 存在有 track 正在下载
        TRACK_HAS_DOWNLOADED,   // 存在有 track 已经下载完成
        PAUSE,              // 任务下载暂停 (状态码为 2)
    }

    /**
     * @param state 下载任务的状态码
     * @return 返回给 JS 端的状态码
     */
    public static int mapStateToDisplayCode(int state) {
        // Several provider states share one display code: -1 and 0 both give 20, and -2, 3 and 5
        // all give 26. Any unlisted state, such as 7, gives 0.
        switch (state) {
            case -1:
            case 0:
                return 20;
            case 1:
                return 21;
            case 4:
                return 22;
            case -2:
            case 3:
            case 5:
                return 26;
            case 2:
                return 24;
            case 6:
                return 27;
            default:
                return 0;
        }
    }

    /**
     * A single Gson instance, reached through getGson and used by toReactArray.
     */
    private static Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * Sizes are summed recursively. A file gives its length, a directory gives the total of its
     * children, and an empty or missing path gives 0. For example, a folder holding files of 100
     * and 50 bytes gives 150.
     */
    public static long getFileSize(String path) {
        long size = 0;
        if (TextUtils.isEmpty(path)) {
            return size;
        }
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    size += getFileSize(f.getPath());
                }
            } else {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * @param task 下载任务 ReadableMap
     * @return 返回一个 DownloadInfo
     */
    public static DownloadInfo createTaskFromMap(ReadableMap task) {
        String downloadUrl = task.getString("download_url");
        // JS numbers arrive as doubles, so the id is read with getDouble and cast to long. A value
        // of 12.0 becomes 12.
        long id = (long) task.getDouble("id");
        String kind = task.getString("kind");
        // Only url, id and kind are set, the same three fields that createTaskFromTrack sets. So a
        // map and a track with the same kind and id give the provider equal task input, and
        // removeDownload hashes its record key from those same two values.
        DownloadInfo taskInfo = new DownloadInfo();
        taskInfo.setDownloadUrl(downloadUrl);
        taskInfo.setContentId(id);
        taskInfo.setMediaType(kind);
        return taskInfo;
    }

    /**
     * @param track 下载的 Track
     * @return 返回一个 DownloadInfo
     */
    public static DownloadInfo createTaskFromTrack(Track track) {
        String downloadUrl = track.getDownloadUrl();
        long id = track.getDataId();
        String kind = track.getKind();
        DownloadInfo taskInfo = new DownloadInfo();
        taskInfo.setDownloadUrl(downloadUrl);
        taskInfo.setContentId(id);
        taskInfo.setMediaType(kind);
        return taskInfo;
    }

    /**
     * @param tasks 下载任务列表
     * @return 返回一个 DownloadInfo 列表
     */
    public static List<DownloadInfo> createTasksFromArray(ReadableArray tasks) {
        // A null array gives an empty list and null entries are skipped, so the result can be
        // shorter than the input.
        List<DownloadInfo> downloadInfos = new ArrayList<>();
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                ReadableMap task = tasks.getMap(i);
                if (task != null) {
                    downloadInfos.add(createTaskFromMap(task));
                }
            }
        }
        return downloadInfos;
    }

    /**
     * 根据专辑 ID 暂停下载
     *
     * @param albumId 专辑id
     */
    public static void pauseAlbumDownload(int albumId, final DownloadProvider provider) {
        // The track list is requested on every call here, even when the album is already cached.
        // The callback runs later, so this method returns before any task is paused.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("album_id", String.valueOf(albumId));
        CommonRequest.getTracks(requestParams, new IDataCallBack() {
            @Override
            public void onSuccess(@Nullable Object result) {
                handleTrackList((TrackList) result);
            }

            public void handleTrackList(@Nullable TrackList trackList) {
                if (trackList == null) {
                    Log.e(TAG, "onSuccess: trackList is empty");
                    return;
                }
                List<Track> tracks = trackList.getTracks();
                if (tracks != null) {
                    // The list is cached before any tasks are created, so later resume, cancel or
                    // query calls for this album skip the network request.
                    albumTrackCache.put(albumId, tracks);
                    for (Track track : tracks) {
                        if (track != null) {
                            DownloadInfo downloadInfo = createTaskFromTrack(track);
                            // A task is created for each non-null track and then paused. When
                            // createTask returns null, that track is skipped.
                            DownloadTask downloadTask = provider.createTask(downloadInfo);
                            if (downloadTask != null) {
                                downloadTask.pause();
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: getTracks fialed . " + message);
            }
        });
    }

    /**
     * 根据 JS 端传入的任务 Array 开始下载
     *
     * @param tasks    - JS 端返回的任务 Array
     * @param provider - 下载实例
     */
    public static void downloadFromArray(ReadableArray tasks, DownloadProvider provider) {
        // Each map becomes a task that is started at once, and null entries or null tasks are
        // skipped. The provider is used without a null check, so it must be set whenever the array
        // has entries.
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                ReadableMap task = tasks.getMap(i);
                if (task != null) {
                    DownloadInfo downloadInfo = createTaskFromMap(task);
                    DownloadTask downloadTask = provider.createTask(downloadInfo);
                    if (downloadTask != null) {
                        downloadTask.start();
                    }
                }
            }
        }
    }

    /**
     * Resumes from the cached track list when one exists. Otherwise the list is fetched, cached
     * and resumed inside the callback, so the starts happen asynchronously. A null provider
     * returns before any lookup or request.
     */
    public static void resumeAlbumDownload(final int albumId, final DownloadProvider provider) {
        if (provider == null) {
            return;
        }
        if (albumTrackCache.containsKey(albumId)) {
            resumeTracks(albumTrackCache.get(albumId), provider);
        } else {
            Log.w(TAG, "resumeDownloadTracksInAlbum: can't find the cache trackList of " + albumId + " , will request the tracklist of " + albumId);
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("album_id", String.valueOf(albumId));
            CommonRequest.getTracks(requestParams, new IDataCallBack() {
                @Override
                public void onSuccess(@Nullable Object result) {
                    handleTrackList((TrackList) result);
                }

                public void handleTrackList(@Nullable TrackList trackList) {
                    if (trackList == null) {
                        Log.e(TAG, "onSuccess: trackList is empty");
                        return;
                    }
                    List<Track> tracks = trackList.getTracks();
                    if (tracks != null) {
                        albumTrackCache.put(albumId, tracks);
                        DownloadBridgeHelper.resumeTracks(tracks, provider);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onError: getTracks fialed . " + message);
                }
            });
        }
    }

    /**
     * Start is called on each track's task, and a null or empty list returns at once. Callers
     * check the provider for null before calling this.
     */
    private static void resumeTracks(List<Track> tracks, final DownloadProvider provider) {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        for (Track track : tracks) {
            if (track != null) {
                DownloadInfo downloadInfo = createTaskFromTrack(track);
                DownloadTask downloadTask = provider.createTask(downloadInfo);
                if (downloadTask != null) {
                    downloadTask.start();
                }
            }
        }
    }

    /**
     * Each track's task is paused and then deleted.
     */
    public static void cancelAlbumDownload(final int albumId, final DownloadProvider provider) {
        // The provider is null-checked only inside cancelTracks. So a null provider still triggers
        // the fetch and the caching, but cancels nothing.
        if (albumTrackCache != null && albumTrackCache.containsKey(albumId)) {
            cancelTracks(albumTrackCache.get(albumId), provider);
        } else {
            Log.w(TAG, "resumeDownloadTracksInAlbum: can't find the cache trackList of " + albumId + " , will request the tracklist of " + albumId);
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("album_id", String.valueOf(albumId));
            CommonRequest.getTracks(requestParams, new IDataCallBack() {
                @Override
                public void onSuccess(@Nullable Object result) {
                    handleTrackList((TrackList) result);
                }

                public void handleTrackList(@Nullable TrackList trackList) {
                    if (trackList == null) {
                        Log.e(TAG, "onSuccess: trackList is empty");
                        return;
                    }
                    List<Track> tracks = trackList.getTracks();
                    if (tracks != null) {
                        albumTrackCache.put(albumId, tracks);
                        DownloadBridgeHelper.cancelTracks(tracks, provider);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onError: getTracks fialed . " + message);
                }
            });
        }
    }

    private static void cancelTracks(List<Track> tracks, final DownloadProvider provider) {
        if (provider == null || tracks == null || tracks.isEmpty()) {
            return;
        }
        for (Track track : tracks) {
            if (track != null) {
                DownloadInfo downloadInfo = createTaskFromTrack(track);
                DownloadTask downloadTask = provider.createTask(downloadInfo);
                if (downloadTask != null) {
                    // Pause comes before delete, the same order that removeDownload uses.
                    downloadTask.pause();
                    downloadTask.delete();
                }
            }
        }
    }


    // ========================= REMOVE ==========================

    /**
     * 删除音频下载
     *
     * @param downloadTaskInfo 待删除的任务
     */
    public static void removeDownload(DownloadInfo downloadTaskInfo, DownloadProvider provider) {
        if (provider == null) {
            return;
        }
        // When the provider yields a task, the task handles its own deletion. Otherwise the stored
        // record is found by key and its file is removed by hand.
        DownloadTask downloadTask = provider.createTask(downloadTaskInfo);
        if (downloadTask != null) {
            downloadTask.pause();
            downloadTask.delete();
        } else {
            // The key is hashed from media type and content id. removeRecord runs even when no
            // record or file was found, so this branch always clears the key.
            long key = RNUtils.hashTaskKey(downloadTaskInfo.getMediaType(), downloadTaskInfo.getContentId());
            DownloadInfo downloadInfo = provider.getRecord(key);
            if (downloadInfo != null) {
                String path = downloadInfo.getFilePath();
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                } else {
                    Log.w(TAG, "clearDownloadAudio: file is not exist, path is :  " + path);
                }
            }
            provider.removeRecord(key);
        }
    }

    public static void removeAlbumDownloads(int albumId, DownloadProvider provider) {
        // Scans every stored record and removes those whose group id equals the album id. Unlike
        // the other album methods, this one uses neither the track cache nor a network request.
        List<DownloadInfo> downloadInfos = provider.getRecords();
        if (downloadInfos != null && !downloadInfos.isEmpty()) {
            for (DownloadInfo downloadInfo : downloadInfos) {
                if (downloadInfo.getGroupId() == albumId) {
                    removeDownload(downloadInfo, provider);
                }
            }
        }
    }

    /**
     * The value returned is the ordinal of DownloadStatus, so reordering or inserting enum
     * constants changes every code sent. For example, status 1 maps to DOWNLOADING, which returns
     * 3, and status 2 maps to PAUSE, which returns 9. Any unlisted status returns -1.
     */
    public static int mapStatusCode(int status) {
        // Other results follow the same rule: 4 gives DOWNLOAD_COMPLETE (1), 6 gives
        // REGIST_BUT_NOT_DOWNLOAD (6), and -1 and 0 both give PENDING (0). The codes -2, 3 and 5
        // all give DATABASE_ERROR (4).
        DownloadStatus downloadStatus = null;
        switch (status) {
            case -1:
                downloadStatus = DownloadStatus.PENDING;
                break;
            case 0:
                downloadStatus = DownloadStatus.PENDING;
                break;
            case 1:
                downloadStatus = DownloadStatus.DOWNLOADING;
                break;
            case 4:
                downloadStatus = DownloadStatus.DOWNLOAD_COMPLETE;
                break;
            case -2:
                downloadStatus = DownloadStatus.DATABASE_ERROR;
                break;
            case 2:
                downloadStatus = DownloadStatus.PAUSE;
                break;
            case 3:
            case 5:
                downloadStatus = DownloadStatus.DATABASE_ERROR;
                break;
            case 6:
                downloadStatus = DownloadStatus.REGIST_BUT_NOT_DOWNLOAD;
                break;
        }
        return downloadStatus != null ? downloadStatus.ordinal() : -1;
    }

    /**
     * Builds a map keyed by track id as a string, each value coming from taskToMap, so a track
     * with no record gets an empty map. Records are looked up with the kind fixed to "track",
     * whatever the track's own kind.
     */
    public static WritableMap buildTracksState(List<Track> tracks, DownloadProvider provider) {
        WritableMap stateMap = Arguments.createMap();
        if (tracks != null) {
            for (Track track : tracks) {
                long trackId = track.getDataId();
                DownloadInfo downloadInfo = provider.getRecord(RNUtils.hashTaskKey("track", trackId));
                stateMap.putMap(String.valueOf(trackId), DownloadBridgeHelper.taskToMap(downloadInfo));
            }
        }
        return stateMap;
    }

    /**
     * On a cache miss the promise is rejected with the error code as a string when the request
     * fails, and with "emptyList" when it answers nothing.
     */
    public static void queryAlbumState(final int albumId, final DownloadProvider provider, final Promise promise) {
        // A cache hit resolves the promise before this method returns. A miss resolves or rejects
        // it later, from the request callback.
        if (albumTrackCache != null && albumTrackCache.containsKey(albumId)) {
            promise.resolve(DownloadBridgeHelper.buildTracksState(albumTrackCache.get(albumId), provider));
        } else {
            Log.w(TAG, "clearDownloadAlbum: can't find the cache trackList of " + albumId + " , will request the tracklist of " + albumId);
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("album_id", String.valueOf(albumId));
            CommonRequest.getTracks(requestParams, new IDataCallBack() {
                @Override
                public void onSuccess(@Nullable Object result) {
                    handleTrackList((TrackList) result);
                }

                public void handleTrackList(@Nullable TrackList trackList) {
                    if (trackList == null) {
                        Log.e(TAG, "onSuccess: trackList is empty");
                        promise.reject("emptyList", "response list is null");
                        return;
                    }
                    List<Track> tracks = trackList.getTracks();
                    if (tracks != null) {
                        albumTrackCache.put(albumId, tracks);
                    }
                    // No list gives an empty state map.
                    promise.resolve(DownloadBridgeHelper.buildTracksState(tracks, provider));
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onError: getTracks fialed . " + message);
                    promise.reject(String.valueOf(code), message);
                }
            });
        }
    }


    /**
     * A null record gives an empty map, which is what buildTracksState stores for tracks that have
     * no download.
     */
    public static WritableMap taskToMap(DownloadInfo task) {
        WritableMap taskMap = Arguments.createMap();
        if (task == null) {
            return taskMap;
        }

        taskMap.putInt("_state", mapStateToDisplayCode(task.getStatus()));
        // Downloaded bytes are derived from the total size and a percentage progress. The product
        // is taken as a long before dividing, so 100000000 bytes at 50 percent gives 50000000
        // rather than overflowing an int at 5000000000.
        taskMap.putInt("_downloadedBytes", (int) ((long) task.getTotalSize() * task.getDownloadProgress() / 100));
        taskMap.putInt("_totalBytes", task.getTotalSize());
        // The begin time is sent as a double because a React WritableMap has no long type.
        taskMap.putDouble("_timeStamp", task.getBeginTime());
        return taskMap;
    }

    /**
     * Returns the completed fraction, not a percentage, rounded half-up to one decimal. For
     * example, 1 of 3 gives 0.3, 3 of 4 (0.75) gives 0.8, and a zero total gives 0.
     */
    public static double calculateProgress(int completed, int total) {
        if (total == 0) {
            return 0;
        } else {
            return new BigDecimal((double) completed / total).setScale(1, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
        }

    }

    /**
     * Serializes the object to JSON with Gson and converts the resulting JSON array into a React
     * array. If a JSONException occurs, for example because obj does not serialize to a JSON
     * array, it is printed and the empty array created first is returned.
     */
    static WritableArray toReactArray(Object obj) {
        WritableArray array = Arguments.createArray();
        try {
            array = JsonMapConverter.convertJsonToArray(new JSONArray(getGson().toJson(obj)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }
}
