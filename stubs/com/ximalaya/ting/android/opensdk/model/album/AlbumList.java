package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;

import java.util.List;

/**
 * Stands in for the open SDK's AlbumList (not in this tree): a page of albums with the totals.
 */
public class AlbumList extends PagedResult {

    @SerializedName("albums")
    private List<Album> albums;
}
