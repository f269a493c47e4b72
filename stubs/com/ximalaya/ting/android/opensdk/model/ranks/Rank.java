package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's Rank (not in this tree): a rank as the open API sends it.
 */
public class Rank {

    @SerializedName("rank_key")
    private String rankKey;

    @SerializedName("rank_title")
    private String rankTitle;

    @SerializedName("rank_type")
    private int rankType;

    @SerializedName("content_type")
    private String contentType;
}
