package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's CategoryRecommendAlbumsList (not in this tree): a category's recommended albums, grouped by tag.
 */
public class CategoryRecommendAlbumsList {

    @SerializedName("list")
    private List<RecommendAlbums> list;
}
