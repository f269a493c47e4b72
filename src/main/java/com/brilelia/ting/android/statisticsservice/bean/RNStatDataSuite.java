package com.brilelia.ting.android.statisticsservice.bean;

/**
 * One packed batch of events, as StatisticsCache writes it to a file.
 */
public class RNStatDataSuite<T> {
    public T[] events;

    public void setWraperData(T[] events) {
        this.events = events;
    }

    public int getWraperDataListSize() {
        return events == null ? 0 : events.length;
    }

    public T getWraperDataItem(int index) {
        return events[index];
    }
}
