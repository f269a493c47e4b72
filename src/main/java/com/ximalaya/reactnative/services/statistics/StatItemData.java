/*
 * One recorded event: its service id, its creation time in milliseconds and its free-form
 * properties, written as JSON by Gson.
 */
package com.ximalaya.reactnative.services.statistics;

import com.ximalaya.reactnative.utils.NoProguard;

import java.util.Map;

@NoProguard
public class StatItemData {
    public String serviceId;
    public long clientTime;
    public Map<String, Object> props;
}
