package com.ximalaya.ting.android.opensdk.model.banner;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's BannerV2List (not in this tree): a category's banners.
 */
public class BannerV2List {

    @SerializedName("banners")
    private List<Banner> banners;

    public List<Banner> getBannerV2s() {
        return banners;
    }
}
