package com.ximalaya.ting.android.opensdk.model.word;

import com.google.gson.annotations.SerializedName;

/**
 * Stands in for the open SDK's HotWord (not in this tree): a hot search word.
 */
public class HotWord {

    @SerializedName("search_word")
    private String searchWord;

    @SerializedName("degree")
    private int degree;
}
