package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

/**
 * Stands in for the open SDK's UpdateBatchList (not in this tree): the latest track of each album asked for.
 */
public class UpdateBatchList {

    @SerializedName("tracks")
    private List<Track> tracks;
}
