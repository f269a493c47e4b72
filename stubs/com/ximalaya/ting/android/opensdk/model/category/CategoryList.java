package com.ximalaya.ting.android.opensdk.model.category;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's CategoryList (not in this tree): the album categories.
 */
public class CategoryList {

    @SerializedName("categories")
    private List<Category> categories;
}
