package com.sina.util.dnscache.model;

/**
 * Result of a lookup: the IPs to try (url, host, ip set), whether the store missed, and whether the
 * original URL is tried before the config's backup IPs.
 */
public class LookupFlags {
    public boolean missed;
    public boolean preferDomain;
    public IpRecord[] records;
}
