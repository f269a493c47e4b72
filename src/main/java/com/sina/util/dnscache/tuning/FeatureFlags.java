package com.sina.util.dnscache.tuning;

/** Switches applied from the HTTP-DNS init config. */
public class FeatureFlags {
    public static boolean monitorEnabled;
}
