package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import com.ximalaya.ting.android.opensdk.model.announcer.Announcer;

import java.util.List;

/**
 * Stands in for the open SDK's AnnouncerListByIds (not in this tree): announcers asked for by ids.
 */
public class AnnouncerListByIds {

    @SerializedName("announcers")
    private List<Announcer> announcers;

    public List<Announcer> getAnnouncers() {
        return announcers;
    }
}
