package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.announcer.Announcer;

import java.util.List;

/**
 * Stands in for the open SDK's Album (not in this tree): an album as the open API sends it.
 */
public class Album {

    @SerializedName("id")
    private long id;

    @SerializedName("album_title")
    private String albumTitle;

    @SerializedName("category_id")
    private long categoryId;

    @SerializedName("album_tags")
    private String albumTags;

    @SerializedName("is_paid")
    private boolean isPaid;

    @SerializedName("play_count")
    private long playCount;

    @SerializedName("updated_at")
    private long updatedAt;

    @SerializedName("metadata")
    private List<String> metadata;

    @SerializedName("announcer")
    private Announcer announcer;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
