package com.ximalaya.ting.android.opensdk.model.announcer;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's Announcer (not in this tree): an announcer as the open API sends it.
 */
public class Announcer {

    @SerializedName("id")
    private long id;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("vcategory_id")
    private long vcategoryId;

    @SerializedName("follower_count")
    private long followerCount;
}
