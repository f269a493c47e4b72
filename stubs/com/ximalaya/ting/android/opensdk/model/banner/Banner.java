package com.ximalaya.ting.android.opensdk.model.banner;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's Banner (not in this tree): a banner as the open API sends it.
 */
public class Banner {

    @SerializedName("id")
    private long id;

    @SerializedName("banner_title")
    private String bannerTitle;

    @SerializedName("scope")
    private String scope;

    @SerializedName("scope_id")
    private long scopeId;

    @SerializedName("content_type")
    private String contentType;
}
