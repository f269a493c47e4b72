/*
 * Holds the HTTP-DNS init config with one public field per setting, so Gson can print it field by
 * field. Per-host backup settings sit in hostConfigs under string keys, and the map and both lists
 * start empty rather than null.
 */
package com.sina.util.dnscache.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP-DNS init config as the server sends it: numbers and "0"/"1" switches as strings.
 */
public class DnsConfigData {
    public String version;
    public String dnsCacheEnabled;
    public String refreshInterval;
    public String checkInterval;
    public String maxCount;
    public String retryInterval;
    public String retryCount;
    public String expireMillis;
    public String firstFactor;
    public String secondFactor;
    public String thirdFactor;
    public String fourthFactor;
    public String fifthFactor;
    /**
     * Unlike its neighbours, this is a plain int, so it reads 0 when unset.
     */
    public int maxIpCount;
    public String ipBackupEnabled;
    public String httpEnabled;
    public String retryEnabled;
    public String errorLogEnabled;
    public String extraSetting;
    public String auxSetting;
    public String monitorEnabled;
    public Map<String, HostConfig> hostConfigs = new HashMap<>();
    public List<String> ipList = new ArrayList<>();
    public List<String> domainList = new ArrayList<>();

    @Override
    public String toString() {
        // Builds a new Gson on each call and writes every field, including the map and lists, as
        // JSON.
        return new Gson().toJson(this);
    }
}
