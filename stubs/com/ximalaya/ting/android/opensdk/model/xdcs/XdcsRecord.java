package com.ximalaya.ting.android.opensdk.model.xdcs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the open SDK's XdcsRecord: a batch of events posted together.
 */
public class XdcsRecord {

    public List<XdcsEvent> events;

    public static XdcsRecord createXdcsRecord(List<XdcsEvent> events) {
        XdcsRecord record = new XdcsRecord();
        record.events = new ArrayList<>(events);
        return record;
    }
}
