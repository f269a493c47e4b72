package com.brilelia.ting.android.statisticsservice.bean;

/**
 * An event that StatisticsRecorder stamps with the time it was recorded.
 */
public class RNStatWraper {
    public long ts;
}
