package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's BatchAlbumList (not in this tree): albums asked for by ids.
 */
public class BatchAlbumList {

    @SerializedName("albums")
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
