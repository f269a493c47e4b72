package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's RecommendAlbums (not in this tree): one group of recommended albums (a category's, or a tag's within a category).
 */
public class RecommendAlbums {

    @SerializedName("category_id")
    private long categoryId;

    @SerializedName("category_name")
    private String categoryName;

    @SerializedName("tag_name")
    private String tagName;

    @SerializedName("albums")
    private List<Album> albums;
}
