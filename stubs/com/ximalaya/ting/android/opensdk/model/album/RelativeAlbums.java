package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's RelativeAlbums (not in this tree): albums related to an album or a track.
 */
public class RelativeAlbums {

    @SerializedName("albums")
    private List<Album> albums;
}
