package com.sina.util.dnscache.model;

import java.util.ArrayList;

/**
 * The IPs kept for one host; timestamp is the resolve time in milliseconds, as a string.
 */
public class DnsRecord {
    public String host;
    public String origin;
    public String timestamp;
    public String minTtl;
    public ArrayList<IpRecord> ipRecords;
}
