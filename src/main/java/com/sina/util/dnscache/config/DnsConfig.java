package com.sina.util.dnscache.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HTTP-DNS settings applied from the init config; domainList holds the hosts resolved by HTTP-DNS.
 */
public class DnsConfig {
    public static int refreshInterval = 60;
    public static int checkInterval = 600;
    public static int maxIpCount = 2;
    public static boolean ipBackupEnabled = false;
    public static boolean httpEnabled = true;
    public static boolean retryEnabled = true;
    public static boolean errorLogEnabled = false;
    public static String extraSetting;
    public static String auxSetting;
    public static List<String> domainList = new CopyOnWriteArrayList<>();
}
