package com.sina.util.dnscache.model;

/**
 * One resolved IP of a host. The store keeps ip, provider, ttl, port, origin and status ("9999"
 * marks a failed IP); a lookup adds the request URL with the host replaced by the ip, and the host.
 */
public class IpRecord {
    public String url;
    public String host;
    public String ip;
    public String provider;
    public String ttl;
    public int port;
    public String origin;
    public String status;
}
