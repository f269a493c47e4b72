package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;

import java.util.List;

/**
 * Stands in for the open SDK's SearchAlbumList (not in this tree): a page of searched albums with the totals.
 */
public class SearchAlbumList extends PagedResult {

    @SerializedName("albums")
    private List<Album> albums;
}
