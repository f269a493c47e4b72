package com.ximalaya.ting.android.opensdk.model.word;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stands in for the open SDK's HotWordList (not in this tree): the top hot search words.
 */
public class HotWordList {

    @SerializedName("hot_words")
    private List<HotWord> hotWords;
}
