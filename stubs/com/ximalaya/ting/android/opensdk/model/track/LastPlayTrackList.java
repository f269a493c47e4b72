package com.ximalaya.ting.android.opensdk.model.track;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;

import java.util.List;

/**
 * Stands in for the open SDK's LastPlayTrackList (not in this tree): a page of an album's tracks around the last played one with the totals.
 */
public class LastPlayTrackList extends PagedResult {

    @SerializedName("tracks")
    private List<Track> tracks;
}
