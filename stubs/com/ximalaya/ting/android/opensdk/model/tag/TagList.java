package com.ximalaya.ting.android.opensdk.model.tag;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's TagList (not in this tree): a category's tags.
 */
public class TagList {

    @SerializedName("tags")
    private List<Tag> tags;
}
