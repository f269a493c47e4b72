/*
 * Gson fills the track from the open API's fields, while the download fields are set locally
 * through the setters. Of its own fields, only the two play URLs, the album and the download URL
 * and path can be read back.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.announcer.Announcer;

/**
 * Stands in for the open SDK's Track (not in this tree): a track as the open API sends it, plus
 * the local download state the download module puts on it.
 */
public class Track extends PlayableModel {

    @SerializedName("track_title")
    private String trackTitle;

    @SerializedName("duration")
    private int duration;

    @SerializedName("play_count")
    private long playCount;

    @SerializedName("created_at")
    private long createdAt;

    @SerializedName("play_url_32")
    private String playUrl32;

    @SerializedName("play_url_64")
    private String playUrl64;

    @SerializedName("download_url")
    private String downloadUrl;

    @SerializedName("subordinated_album")
    private Album album;

    @SerializedName("announcer")
    private Announcer announcer;

    @SerializedName("downloadedSaveFilePath")
    private String downloadedSaveFilePath;

    @SerializedName("download_status")
    private int downloadStatus;

    @SerializedName("download_time")
    private long downloadTime;

    @SerializedName("download_size")
    private long downloadSize;

    public String getPlayUrl32() {
        return playUrl32;
    }

    public String getPlayUrl64() {
        return playUrl64;
    }

    public String getDownloadedSaveFilePath() {
        return downloadedSaveFilePath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Album getAlbum() {
        return album;
    }

    public void setDownloadedSaveFilePath(String downloadedSaveFilePath) {
        this.downloadedSaveFilePath = downloadedSaveFilePath;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }
}
