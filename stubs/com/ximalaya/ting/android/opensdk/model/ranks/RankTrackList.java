package com.ximalaya.ting.android.opensdk.model.ranks;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

/**
 * Stands in for the open SDK's RankTrackList (not in this tree): a page of a rank's tracks with the totals.
 */
public class RankTrackList extends PagedResult {

    @SerializedName("tracks")
    private List<Track> tracks;
}
