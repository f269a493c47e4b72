/*
 * Holds one download's state as a plain bean with public getters and setters. A no-argument
 * constructor and a full constructor let the database layer create an instance and fill every
 * column. DownloadInterceptor.buildDownloadUrl receives this bean when it builds the link for a
 * download.
 */
package com.ximalaya.android.platform.download.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A download record: one row of DOWNLOAD_RECORD (see DownloadRecordDao). The id is
 * RNUtils.hashTaskKey(mediaType, contentId).
 */
@Entity(nameInDb = "DOWNLOAD_RECORD")
public class DownloadInfo {

    /**
     * Primary key, held as a primitive long, so a bean whose id was never set has id 0 rather than
     * null.
     */
    @Id
    private long id;
    private String mediaType;
    private long contentId;
    private String downloadUrl;
    private long groupId;
    private String filePath;
    /**
     * An int with no range check here; setters and the constructor store whatever value they are
     * given.
     */
    private int downloadProgress;
    private int status;
    /**
     * Held as an int, so the largest size it can record is Integer.MAX_VALUE.
     */
    private int totalSize;
    /**
     * Both times are plain longs and stay 0 in a bean built with the no-argument constructor until
     * they are set.
     */
    private long finishTime;
    private long beginTime;

    /**
     * Leaves every field at its default: 0 for numbers and null for the strings.
     */
    public DownloadInfo() {
    }

    /**
     * Takes the columns in field order and stores each argument as given, with no validation.
     */
    public DownloadInfo(long id, String mediaType, long contentId, String downloadUrl, long groupId, String filePath, int downloadProgress, int status, int totalSize, long finishTime, long beginTime) {
        this.id = id;
        this.mediaType = mediaType;
        this.contentId = contentId;
        this.downloadUrl = downloadUrl;
        this.groupId = groupId;
        this.filePath = filePath;
        this.downloadProgress = downloadProgress;
        this.status = status;
        this.totalSize = totalSize;
        this.finishTime = finishTime;
        this.beginTime = beginTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }
}
