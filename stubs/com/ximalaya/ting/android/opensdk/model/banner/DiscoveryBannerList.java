package com.ximalaya.ting.android.opensdk.model.banner;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's DiscoveryBannerList (not in this tree): the discovery page's banners.
 */
public class DiscoveryBannerList {

    @SerializedName("banners")
    private List<Banner> banners;

    public List<Banner> getBannerList() {
        return banners;
    }
}
