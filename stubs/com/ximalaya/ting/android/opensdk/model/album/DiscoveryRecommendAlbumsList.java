package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's DiscoveryRecommendAlbumsList (not in this tree): the discovery page's recommended albums, grouped by category.
 */
public class DiscoveryRecommendAlbumsList {

    @SerializedName("list")
    private List<RecommendAlbums> list;
}
