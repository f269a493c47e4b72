package com.sina.util.dnscache.model;

/**
 * The answers of one resolve of a host.
 */
public class DnsRequest {
    public String host;
    public String origin;
    public DnsAnswer[] answers;

    public static class DnsAnswer {
        public String ip;
        public String provider;
        public String ttl;
    }
}
