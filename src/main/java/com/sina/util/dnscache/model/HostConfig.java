package com.sina.util.dnscache.model;

import com.sina.util.dnscache.DnsCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The config's backup IPs for one host.
 */
public class HostConfig {
    public List<String> ipPool;

    /** The pool's IPs that have no recorded failure, in pool order. */
    public List<String> pickIps(List<String> pool) {
        List<String> ips = new ArrayList<>();
        if (pool != null) {
            for (String ip : pool) {
                if (!DnsCacheManager.getInstance().ipFailTimes.containsKey(ip)) {
                    ips.add(ip);
                }
            }
        }
        return ips;
    }
}
