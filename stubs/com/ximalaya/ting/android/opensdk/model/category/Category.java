package com.ximalaya.ting.android.opensdk.model.category;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's Category (not in this tree): a category as the open API sends it.
 */
public class Category {

    @SerializedName("id")
    private long id;

    @SerializedName("category_name")
    private String categoryName;
}
