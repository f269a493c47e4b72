package com.ximalaya.ting.android.opensdk.model.metadata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's MetaDataList (not in this tree): a category's metadata attributes.
 */
public class MetaDataList {

    @SerializedName("metadata")
    private List<MetaData> metadata;
}
