package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.List;

/**
 * Stands in for the open SDK's RankAlbumList (not in this tree): a page of a rank's albums with the totals.
 */
public class RankAlbumList extends PagedResult {

    @SerializedName("albums")
    private List<Album> albums;
}
