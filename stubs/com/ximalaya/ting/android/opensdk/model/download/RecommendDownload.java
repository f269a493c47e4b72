package com.ximalaya.ting.android.opensdk.model.download;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.List;

/**
 * Stands in for the open SDK's RecommendDownload (not in this tree): a page of albums recommended for download with the totals.
 */
public class RecommendDownload extends PagedResult {

    @SerializedName("albums")
    private List<Album> albums;
}
