package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's RankList (not in this tree): the ranks of a rank type.
 */
public class RankList {

    @SerializedName("ranks")
    private List<Rank> ranks;
}
