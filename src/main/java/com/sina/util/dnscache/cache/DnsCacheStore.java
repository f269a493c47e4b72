/*
 * Contract that DnsCacheManager fulfils: host lookup, building and caching records from a
 * DnsRequest, and listing, clearing and replacing cached records.
 */
package com.sina.util.dnscache.cache;

import com.sina.util.dnscache.model.LookupFlags;
import com.sina.util.dnscache.model.DnsRecord;
import com.sina.util.dnscache.model.DnsRequest;

import java.util.ArrayList;

public interface DnsCacheStore {

  DnsRecord lookup(String scheme, String host, LookupFlags flags);
  DnsRecord buildRecord(DnsRequest request);
  ArrayList<DnsRecord> getAllRecords();
  ArrayList<DnsRecord> getCachedRecords();
  void clear();
  void updateRecord(DnsRecord record);
}
