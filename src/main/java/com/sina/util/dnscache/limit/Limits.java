package com.sina.util.dnscache.limit;

/** Limits applied from the HTTP-DNS init config. */
public class Limits {
    public static int maxCount = 100;
}
