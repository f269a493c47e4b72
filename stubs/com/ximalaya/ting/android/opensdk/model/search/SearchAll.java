package com.ximalaya.ting.android.opensdk.model.search;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;

/**
 * Stands in for the open SDK's SearchAll (not in this tree): the albums and the tracks a query finds, each paged.
 */
public class SearchAll {

    @SerializedName("album_list")
    private SearchAlbumList albumList;

    @SerializedName("track_list")
    private SearchTrackList trackList;
}
