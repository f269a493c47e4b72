package com.ximalaya.ting.android.opensdk.model.metadata;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's MetaData (not in this tree): one metadata attribute of a category.
 */
public class MetaData {

    @SerializedName("category_id")
    private long categoryId;

    @SerializedName("attr_key")
    private String attrKey;

    @SerializedName("attr_value")
    private String attrValue;

    @SerializedName("display_name")
    private String displayName;
}
