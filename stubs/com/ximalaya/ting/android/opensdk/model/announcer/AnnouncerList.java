package com.ximalaya.ting.android.opensdk.model.announcer;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.PagedResult;

import java.util.List;

/**
 * Stands in for the open SDK's AnnouncerList (not in this tree): a page of announcers with the totals.
 */
public class AnnouncerList extends PagedResult {

    @SerializedName("announcers")
    private List<Announcer> announcers;
}
