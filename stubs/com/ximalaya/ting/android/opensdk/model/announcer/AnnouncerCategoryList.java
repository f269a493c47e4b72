package com.ximalaya.ting.android.opensdk.model.announcer;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.category.Category;

import java.util.List;

/**
 * Stands in for the open SDK's AnnouncerCategoryList (not in this tree): the announcer categories.
 */
public class AnnouncerCategoryList {

    @SerializedName("categories")
    private List<Category> categories;
}
