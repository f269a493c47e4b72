package com.ximalaya.ting.android.opensdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's PlayableModel (not in this tree): what the player plays, known by
 * its id and kind.
 */
public class PlayableModel {

    @SerializedName("id")
    private long dataId;

    @SerializedName("kind")
    private String kind;

    public long getDataId() {
        return dataId;
    }

    public String getKind() {
        return kind;
    }
}
