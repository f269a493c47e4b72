package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;

import java.util.List;

/**
 * Stands in for the open SDK's TrackHotList (not in this tree): a page of a category's hot tracks with the totals.
 */
public class TrackHotList extends PagedResult {

    @SerializedName("tracks")
    private List<Track> tracks;
}
