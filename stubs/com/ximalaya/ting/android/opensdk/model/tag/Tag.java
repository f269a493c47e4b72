package com.ximalaya.ting.android.opensdk.model.tag;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's Tag (not in this tree): a tag as the open API sends it.
 */
public class Tag {

    @SerializedName("tag_name")
    private String tagName;
}
