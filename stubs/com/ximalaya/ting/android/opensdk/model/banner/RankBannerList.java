package com.ximalaya.ting.android.opensdk.model.banner;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's RankBannerList (not in this tree): the banners of a rank.
 */
public class RankBannerList {

    @SerializedName("banners")
    private List<Banner> banners;

    public List<Banner> getBannerList() {
        return banners;
    }
}
