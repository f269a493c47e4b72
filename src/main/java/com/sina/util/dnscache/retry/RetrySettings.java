package com.sina.util.dnscache.retry;

/** Retry settings applied from the HTTP-DNS init config. */
public class RetrySettings {
    public static int retryInterval = 30;
    public static int retryCount = 3;
}
