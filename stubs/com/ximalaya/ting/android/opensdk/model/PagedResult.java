package com.ximalaya.ting.android.opensdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's PagedResult (not in this tree): the paging every list answer of the open API carries.
 */
public class PagedResult {

    @SerializedName("total_page")
    private int totalPage;

    @SerializedName("total_count")
    private int totalCount;

    @SerializedName("current_page")
    private int currentPage;
}
