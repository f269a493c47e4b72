package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's GussLikeAlbumList (not in this tree): the guess-like albums.
 */
public class GussLikeAlbumList {

    @SerializedName("albums")
    private List<Album> albums;

    public List<Album> getAlbumList() {
        return albums;
    }

    public void setAlbumList(List<Album> albumList) {
        this.albums = albumList;
    }
}
