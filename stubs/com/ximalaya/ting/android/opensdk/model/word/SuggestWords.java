package com.ximalaya.ting.android.opensdk.model.word;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's SuggestWords (not in this tree): the words suggested for a query.
 */
public class SuggestWords {

    @SerializedName("keywords")
    private List<String> keywords;
}
