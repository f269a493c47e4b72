/*
 * Bridges the download service to React Native JavaScript as a native module, letting scripts set
 * the save directory, start, pause, resume, cancel and clear downloads, and query their state.
 * Every method looks up the service from ServiceLocator when it runs, and no state is kept between
 * calls. Single-track downloads report progress back as events built from the caller's track map.
 * Downloaded-track and downloaded-album queries first read local records, then fetch track
 * metadata through CommonRequest and join the two on content id.
 */
package com.ximalaya.android.platform.xmDownload;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.download.api.DownloadListener;
import com.ximalaya.android.platform.download.api.DownloadProvider;
import com.ximalaya.android.platform.download.excutor.DownloadTask;
import com.ximalaya.android.platform.network.ServiceLocator;
import com.ximalaya.android.platform.util.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description: 下载管理模块
 */
public class XmDownloadModule extends ReactContextBaseJavaModule {

    /**
     * Log tag for the null-response errors written by the batch query callbacks.
     */
    private static final  String TAG = "XmDownloadModule";
    /**
     * Returned by getName, so this is the name JavaScript uses to reach the module.
     */
    private static final String NAME = "RN_XMSDKDownloadManager";

    /**
     * Holds no state of its own; the context is kept by the base class and later read by
     * downloadSingleTrack to emit events.
     */
    public XmDownloadModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Looked up on every call rather than stored in a field, so each method uses whatever service
     * is registered under "download" at that moment.
     */
    private DownloadProvider downloadService() {

        return ServiceLocator.getInstance().getService("download");
    }

    @ReactMethod
    public void settingDownloadAudioSaveDir(String path) {
        // An empty path, or one that does not exist on disk, is ignored silently, and the caller
        // gets no signal either way.
        if (!TextUtils.isEmpty(path) ) {
            File file = new File(path);
            if (file.exists()) {
                downloadService().setDownloadDir(path);
            }
        }
    }

    @ReactMethod
    public void getDownloadAudioSaveDir(Promise promise){
        // Resolves with whatever directory the service holds, whether or not it was set through
        // settingDownloadAudioSaveDir.
        String downloadDir = downloadService().getDownloadDir();
        promise.resolve(downloadDir);
    }

    @ReactMethod
    public void getDownloadOccupationInBytes(Promise promise) {
        String downloadDir = downloadService().getDownloadDir();
        // Reads the size of the current save directory, so files kept elsewhere are not counted.
        double fileSize = DownloadBridgeHelper.getFileSize( downloadDir );
        // Resolved as a double, the type of JS numbers, so sizes past 2147483647 bytes stay whole.
        promise.resolve(fileSize);
    }

    /**
     * 开启单条音频下载任务
     * @param track           音频信息
     * @param limitTrialtimes 传给下载服务的开始标志 (false 只登记不下载)
     */
    @ReactMethod
    public void downloadSingleTrack(final ReadableMap track, boolean limitTrialtimes, final Promise promise) {
        String url = track.getString("download_url");
        // With an empty URL the promise gets the INVALID_URL ordinal, and no record lookup or
        // executor follows.
        if (TextUtils.isEmpty(url)) {
            promise.resolve(DownloadBridgeHelper.DownloadStatus.INVALID_URL.ordinal());
            return;
        }
        // These reads expect "id", "kind" and a "subordinated_album" map holding its own "id"; the
        // album id becomes the task's group id.
        int id = track.getInt("id");
        String kind = track.getString("kind");
        ReadableMap subordinatedAlbum = track.getMap("subordinated_album");
        int albumId = subordinatedAlbum.getInt("id");

        // The lookup key is built from the same kind and id pair later set on the new task, so a
        // repeat call for the same track finds this record.
        DownloadInfo task = downloadService().getRecord(RNUtils.hashTaskKey(kind, id));
        // The promise is settled here, before the executor is created, so JavaScript gets the
        // status held before this call (0 when there is no record), not the result of the new
        // download. The method then creates the executor in both cases.
        if (task != null) {
            int status = DownloadBridgeHelper.mapStatusCode(task.getStatus());
            promise.resolve(status);
        } else {
            promise.resolve(0);
        }

        task = new DownloadInfo();
        task.setDownloadUrl(url);
        task.setContentId(id);
        task.setMediaType(kind);
        task.setGroupId(albumId);

        final ReactApplicationContext context = getReactApplicationContext();
        // The caller's flag is passed straight to the service. Each callback below builds its own
        // maps from the captured track, so no map is shared between events.
        downloadService().createExecutorWithFlag(limitTrialtimes, new DownloadListener() {

            // Emits under a generic status name; the finished and total sizes are not forwarded.
            @Override
            public void onPending(DownloadInfo task, int finishedSize, int length) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.merge(track);

                WritableMap info = Arguments.createMap();
                info.putMap("track", trackMap);
                RNUtils.emitEvent(context, "TrackDownloadStatusUpdated", info);
            }

            @Override
            public void onStarted(DownloadInfo task) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.merge(track);

                WritableMap info = Arguments.createMap();
                info.putMap("track", trackMap);
                RNUtils.emitEvent(context, "XMTrackDownloadDidBegan", info);
            }

            // Only this callback adds a figure to the track, the percentage from calculateProgress
            // under "downloadedPercent"; it has no task argument, so the captured track is the
            // only identity sent.
            @Override
            public void onProgress(int finishedSize, int length) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.merge(track);

                WritableMap info = Arguments.createMap();
                info.putMap("track", trackMap);
                double progress = DownloadBridgeHelper.calculateProgress(finishedSize, length);
                info.putDouble("downloadedPercent", progress);
                RNUtils.emitEvent(context, "updateDownloadedPercent", info);

            }

            // The sizes reached at pause time are dropped; JavaScript learns only that the track
            // paused.
            @Override
            public void onPaused(DownloadInfo task, int finishedSize, int length) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.merge(track);

                WritableMap info = Arguments.createMap();
                info.putMap("track", trackMap);
                RNUtils.emitEvent(context, "XMTrackDownloadDidPaused", info);

            }

            // A deletion is reported to JavaScript as a cancel.
            @Override
            public void onDeleted(DownloadInfo task) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.merge(track);

                WritableMap info = Arguments.createMap();
                info.putMap("track", trackMap);
                RNUtils.emitEvent(context, "XMTrackDownloadDidCanceled", info);
            }

            // The waiting callback emits no event to JavaScript.
            @Override
            public void onWarn(DownloadInfo task) {

            }

            // The throwable is not forwarded, so JavaScript learns that the track failed but not
            // why.
            @Override
            public void onError(DownloadInfo task, Throwable throwable) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.merge(track);

                WritableMap info = Arguments.createMap();
                info.putMap("track", trackMap);
                RNUtils.emitEvent(context, "XMTrackDownloadDidFailed", info);
            }

            // Adds the task's file path under "downloadedSaveFilePath", the one event that tells
            // JavaScript where the file landed.
            @Override
            public void onCompleted(DownloadInfo task) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.merge(track);
                trackMap.putString("downloadedSaveFilePath", task.getFilePath());
                WritableMap info = Arguments.createMap();
                info.putMap("track", trackMap);
                RNUtils.emitEvent(context, "XMTrackDownloadDidFinished", info);

            }
        }, task);
    }

    /**
     * 批量下载音频
     */
    @ReactMethod
    public void downloadTracks(ReadableArray tracks, boolean limitTrialtimes) {

        // Both branches pass a null listener, so batch downloads emit none of the events that
        // downloadSingleTrack sends.
        List<DownloadInfo> taskList = DownloadBridgeHelper.createTasksFromArray(tracks);
        if (limitTrialtimes) {
            downloadService().createExecutor(null, taskList.toArray(new DownloadInfo[0]) );
        } else {
            downloadService().createExecutor(null, taskList.toArray(new DownloadInfo[0]));
        }
    }

    /**
     * 暂停指定的下载任务
     */
    @ReactMethod
    public void pauseDownloadSingleTrack(ReadableMap track) {
        // A track the service holds no task for is left alone.
        DownloadInfo downloadInfo = DownloadBridgeHelper.createTaskFromMap(track);
        DownloadTask task = downloadService().createTask(downloadInfo);
        if (task != null) {
            task.pause();
        }
    }

    @ReactMethod
    public void pauseDownloadTracksInAlbum(int albumId) {
        // Pausing by album is handled in the helper with the current service.
        DownloadBridgeHelper.pauseAlbumDownload( albumId, downloadService() );
    }

    /**
     * 暂停所有下载任务
     */
    @ReactMethod
    public void pauseAllDownloads() {
        // A null or empty task list makes this a no-op.
        List<DownloadTask> tasks = downloadService().getTasks();
        if (tasks != null && !tasks.isEmpty()) {
            for (DownloadTask task : tasks) {
                task.pause();
            }
        }
    }

    /**
     * 恢复指定的下载任务
     */
    @ReactMethod
    public void resumeDownloadSingleTrack(ReadableMap track) {
        // The task is rebuilt from the track map and started; if the service returns no task,
        // nothing happens.
        DownloadInfo info = DownloadBridgeHelper.createTaskFromMap( track );
        DownloadTask task = downloadService().createTask( info );
        if (task != null) {
            task.start();
        }
    }

    @ReactMethod
    public void resumeDownloadTracks(ReadableArray tracks){
        // Array resume is delegated to the helper, unlike single resume, which starts the task
        // here.
        DownloadBridgeHelper.downloadFromArray( tracks,downloadService() );
    }

    @ReactMethod
    public void resumeDownloadTracksInAlbum(int albumId){
        DownloadBridgeHelper.resumeAlbumDownload( albumId, downloadService() );
    }

    /**
     * 恢复所有暂停下载的任务
     */
    @ReactMethod
    public void resumeAllDownloads() {
        // Calls start on every task the service lists, not only the paused ones.
        List<DownloadTask> tasks = downloadService().getTasks();
        if (tasks != null && !tasks.isEmpty()) {
            for (DownloadTask task : tasks) {
                task.start();
            }
        }
    }

    @ReactMethod
    public void cancelDownloadSingleTrack(ReadableMap track) {
        // Cancelling pauses the task and then deletes it; a track with no task is skipped without
        // any report.
        DownloadInfo taskInfo = DownloadBridgeHelper.createTaskFromMap( track );
        DownloadTask task = downloadService().createTask( taskInfo );
        if (task != null) {
            task.pause();
            task.delete();
        }
    }

    /**
     * 批量取消下载任务
     */
    @ReactMethod
    public void cancelDownloadTracks(ReadableArray tracks) {
        // A null array does nothing, and null entries inside it are skipped one by one.
        if (tracks != null ) {
            for (int i=0;i < tracks.size() ;i++) {
                ReadableMap track = tracks.getMap(i);
                if (track != null) {
                    DownloadInfo info = DownloadBridgeHelper.createTaskFromMap(track);
                    DownloadTask task = downloadService().createTask(info);
                    if (task != null) {
                        task.pause();
                        task.delete();
                    }
                }
            }
        }
    }

    @ReactMethod
    public void cancelDownloadTracksInAlbum(int albumId){
        // Album cancel is delegated, keyed only by album id.
        DownloadBridgeHelper.cancelAlbumDownload( albumId, downloadService() );
    }

    /**
     * 取消所有下载任务
     */
    @ReactMethod
    public void cancelAllDownloads() {
        // Same pause-then-delete sequence as single cancel, applied to every listed task and
        // skipping null entries.
        List<DownloadTask> tasks = downloadService().getTasks();
        if (tasks != null && !tasks.isEmpty()) {
            for (DownloadTask task : tasks) {
                if (task != null) {
                    task.pause();
                    task.delete();
                }
            }
        }
    }

    @ReactMethod
    public void clearDownloadAudio(ReadableMap track) {
        // Removal by record, not by running task, is left to the helper.
        DownloadInfo info = DownloadBridgeHelper.createTaskFromMap( track );
        DownloadBridgeHelper.removeDownload( info, downloadService() );
    }
    @ReactMethod
    public void clearDownloadTracks(ReadableArray tracks) {
        // Null array and null entries are skipped, the same as in cancelDownloadTracks.
        if (tracks != null) {
            for (int i=0 ;i < tracks.size(); i++) {
                ReadableMap track = tracks.getMap(i);
                if (track != null) {
                    DownloadInfo info = DownloadBridgeHelper.createTaskFromMap(track);
                    DownloadBridgeHelper.removeDownload( info, downloadService() );
                }
            }
        }
    }

    @ReactMethod
    public void clearDownloadAlbum(int albumId) {
        // Removes every download in the given album through the helper.
        DownloadBridgeHelper.removeAlbumDownloads( albumId, downloadService() );
    }

    /**
     * 清空所有下载任务
     */
    @ReactMethod
    public void clearAllDownloads() {
        // Three steps in this order: stop and delete every task, delete the file of every record,
        // then release the service. The records are read before release is called.
        List<DownloadTask> tasks = downloadService().getTasks();
        if (tasks != null && !tasks.isEmpty()) {
            for (DownloadTask task : tasks) {
                if (task != null) {
                    task.pause();
                    task.delete();
                }
            }
        }
        List<DownloadInfo> infos = downloadService().getRecords();
        for (DownloadInfo info : infos) {
            String path = info.getFilePath();
            if (!TextUtils.isEmpty(path)) {
                File realFile = new File(path);
                if (realFile.exists()) {
                    // The result of the delete is ignored, so a file that cannot be removed stays
                    // behind without notice.
                    realFile.delete();
                }
            }
        }
        // Called last, after the records have been read and their files handled.
        downloadService().release();
    }

    /**
     *  获取指定音频的下载状态
     * @param trackId
     */
    @ReactMethod
    public void getSingleTrackDownloadStatus(int trackId,Promise promise){
        // The kind is fixed to "track", so a record created under any other kind with this id is
        // not found here.
        long taskKey = RNUtils.hashTaskKey( "track",trackId );
        DownloadInfo task = downloadService().getRecord( taskKey );
        WritableMap data = DownloadBridgeHelper.taskToMap( task );
        promise.resolve(data);
    }

    @ReactMethod
    public void getBatchTrackDownloadStatus(ReadableArray trackIds,Promise promise){
        // Keys are the ids as strings; an id repeated in the array overwrites its earlier entry.
        WritableMap data = Arguments.createMap();
        if (trackIds != null) {
            for (int i =0 ; i < trackIds.size(); i++) {
                int trackId = trackIds.getInt(i);
                long taskKey = RNUtils.hashTaskKey( "track",trackId );
                DownloadInfo task = downloadService().getRecord( taskKey );
                WritableMap map = DownloadBridgeHelper.taskToMap( task );

                data.putMap(String.valueOf(trackId), map);
            }
        }
        promise.resolve(data);
    }

    @ReactMethod
    public void getTrackInAlbumDownloadStatus(int albumId,Promise promise){
        // The helper settles the promise itself.
        DownloadBridgeHelper.queryAlbumState( albumId, downloadService(), promise );
    }

    @ReactMethod
    public void getAllDownloadStatus(Promise promise){
        // Keyed by content id alone, so two records sharing an id under different kinds collapse
        // into one entry, the later one winning.
        WritableMap result = Arguments.createMap();
        List<DownloadInfo> records = downloadService().getRecords();
        if (records != null && !records.isEmpty()) {
            for (DownloadInfo record : records) {
                WritableMap map = DownloadBridgeHelper.taskToMap( record );
                result.putMap(String.valueOf(record.getContentId()), map);
            }
        }
        promise.resolve(result);
    }

    @ReactMethod
    public void getDownloadedTracks(final Promise promise){
        // Builds a comma-separated id list from the matching records. For example, records 11
        // (status 4), 12 (status 2) and 13 (status 4) give "11,13," and then "11,13" once the
        // trailing comma is cut.
        List<DownloadInfo> records = downloadService().getRecords();
        final StringBuilder ids = new StringBuilder();

        // With no records, or none matching, an empty array is resolved and no network request is
        // made.
        if (records == null || records.isEmpty()) {
            promise.resolve(Arguments.createArray());
            return;
        } else {
            // only records with status 4 are collected
            for (DownloadInfo record : records) {
                if (record.getStatus() ==  4) {
                    ids.append(record.getContentId()).append(",");
                }
            }

            if (ids.length() > 0){
                ids.delete(ids.length()-1, ids.length());
            }else {
                promise.resolve(Arguments.createArray());
                return;
            }

        }
        // A final alias, so the anonymous callback can read the record list.
        final List<DownloadInfo> finalRecords = records;
        Map<String, String> map = new HashMap<String, String>();
        map.put("ids", ids.toString());
        // The promise is settled only inside this callback, by resolve on a response or reject on
        // error or on a null body.
        CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
            @Override
            public void onSuccess(@Nullable BatchTrackList batchTrackList) {

                if (batchTrackList == null) {
                    Log.e(TAG, "onSuccess: BatchTrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }

                List<Track> resultTracks =  new ArrayList<>();
                List<Track> tracks = batchTrackList.getTracks();

                if (tracks != null && !tracks.isEmpty()) {
                    for (Track track: tracks) {
                        // The server's data id is matched against each record's content id. A
                        // track is annotated and added once per matching record, so two completed
                        // records with the same id add it twice.
                        long id = track.getDataId();
                        for (DownloadInfo record : finalRecords) {
                            if (id == record.getContentId() && 4 == record.getStatus()) {
                                track.setDownloadedSaveFilePath(record.getFilePath());
                                track.setDownloadStatus(record.getStatus());
                                track.setDownloadTime(record.getFinishTime());
                                track.setDownloadSize(record.getTotalSize());

                                resultTracks.add(track);

                            }
                        }
                    }
                }
                // The tracks carry the local file path, status, finish time and total size copied
                // from their records.
                WritableArray array = DownloadBridgeHelper.toReactArray(resultTracks);
                promise.resolve(array);
            }

            @Override
            public void onError(int code, String message) {
                // The numeric error code is passed to JavaScript as the rejection code string.
                promise.reject(String.valueOf(code), message);
            }
        });

    }

    @ReactMethod
    public void getDownloadedAlbums(final Promise promise){
        // Collects ids exactly as getDownloadedTracks does, then derives albums from the returned
        // tracks instead of returning the tracks.
        List<DownloadInfo> records = downloadService().getRecords();
        final StringBuilder ids = new StringBuilder();

        if (records == null || records.isEmpty()) {
            promise.resolve(Arguments.createArray());
            return;
        } else {
            for (DownloadInfo record : records) {
                if (record.getStatus() ==  4) {
                    ids.append(record.getContentId()).append(",");
                }
            }

            if (ids.length() > 0){
                ids.delete(ids.length()-1, ids.length());
            }else {
                promise.resolve(Arguments.createArray());
                return;
            }

        }
        final List<DownloadInfo> finalRecords = records;
        Map<String, String> map = new HashMap<String, String>();
        map.put("ids", ids.toString());
        CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
            @Override
            public void onSuccess(@Nullable BatchTrackList batchTrackList) {

                if (batchTrackList == null) {
                    Log.e(TAG, "onSuccess: BatchTrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }

                // Left untyped because it holds album objects, possibly null, rather than tracks.
                List resultAlbums =  new ArrayList<>();
                Set<Long> albumIds = new HashSet<>();
                List<Track> tracks = batchTrackList.getTracks();

                if (tracks != null && !tracks.isEmpty()) {
                    // An album is listed once, however many of its tracks are downloaded.
                    for (Track track: tracks) {
                        long id = track.getDataId();
                        for (DownloadInfo record : finalRecords) {
                            // The set's add returns false for an album already seen, which skips
                            // it. For example, tracks 11 and 13 in album 7 add album 7 once. A
                            // track with no album skips the set, so a null entry is added for each
                            // matching record.
                            if (id == record.getContentId() && 4 == record.getStatus()
                                    && (track.getAlbum() == null || albumIds.add(track.getAlbum().getId()))) {

                                resultAlbums.add(track.getAlbum());
                            }
                        }
                    }
                }
                // Converted by the same helper used for track lists.
                WritableArray array = DownloadBridgeHelper.toReactArray(resultAlbums);
                promise.resolve(array);
            }

            @Override
            public void onError(int code, String message) {
                promise.reject(String.valueOf(code), message);
            }
        });

    }

    @ReactMethod
    public void getDownloadedTrackInAlbum(int albumId,final Promise promise){
        // Asks the server for the album's tracks by "album_id", then keeps only those with a
        // matching local record.
        Map<String, String> map = new HashMap<String, String>();
        map.put("album_id", String.valueOf(albumId));
        CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(@Nullable TrackList trackList) {
                if (trackList == null) {
                    Log.e(TAG, "onSuccess: TrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                List<Track> resultTracks = new ArrayList<>();
                // Records are read when the response arrives, not before the request, so downloads
                // finished in the meantime are included.
                List<DownloadInfo> records = downloadService().getRecords();
                List<Track> tracks = trackList.getTracks();

                if (tracks != null && !tracks.isEmpty()) {
                    for (Track track : tracks) {
                        // Null entries in the server list are skipped before their id is read.
                        if (track == null) continue;
                        long id = track.getDataId();
                        for (DownloadInfo record : records) {
                            // Uses the same status 4 filter and the same per-record annotation as
                            // getDownloadedTracks.
                            if (id == record.getContentId() && 4 == record.getStatus()) {
                                track.setDownloadedSaveFilePath(record.getFilePath());
                                track.setDownloadStatus(record.getStatus());
                                track.setDownloadTime(record.getFinishTime());
                                track.setDownloadSize(record.getTotalSize());

                                resultTracks.add(track);
                            }
                        }
                    }
                }


                WritableArray array = DownloadBridgeHelper.toReactArray(resultTracks);
                promise.resolve(array);
            }

            @Override
            public void onError(int code, String message) {
                promise.reject(String.valueOf(code), message);
            }
        });

    }

    /**
     * Must match the name JavaScript looks up; changing NAME breaks every caller.
     */
    @Override
    public String getName() {
        return NAME;
    }
}
