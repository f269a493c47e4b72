package com.ximalaya.ting.android.opensdk.model.live.radio;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;

import java.util.List;

/**
 * Stands in for the open SDK's RadioList (not in this tree): a page of radios with the totals.
 */
public class RadioList extends PagedResult {

    @SerializedName("radios")
    private List<Radio> radios;
}
