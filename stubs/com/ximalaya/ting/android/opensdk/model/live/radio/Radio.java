package com.ximalaya.ting.android.opensdk.model.live.radio;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's Radio (not in this tree): a radio as the open API sends it.
 */
public class Radio {

    @SerializedName("id")
    private long id;

    @SerializedName("kind")
    private String kind;

    @SerializedName("radio_name")
    private String radioName;

    @SerializedName("radio_category_id")
    private long radioCategoryId;

    @SerializedName("play_count")
    private long playCount;
}
