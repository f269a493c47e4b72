/*
 * Keeps resolved DNS records per host in memory and mirrors them to shared preferences so they
 * survive a restart. buildRecord turns a DnsRequest's answers into a DnsRecord, caches it, and
 * asynchronously saves the whole memory map as JSON, which the constructor of the next instance
 * loads into persistedCache. findRecord checks memory first, falls back to the persisted map, and
 * drops expired entries from either. lookup additionally hides records whose IPs all carry status
 * "9999", unless the host is whitelisted. Every public instance method is synchronized on the
 * singleton.
 */
package com.sina.util.dnscache.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.util.dnscache.model.DnsRecord;
import com.sina.util.dnscache.model.DnsRequest;
import com.sina.util.dnscache.model.IpRecord;
import com.sina.util.dnscache.model.LookupFlags;
import com.ximalaya.ting.android.opensdk.util.AsyncGson;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsCacheManager implements DnsCacheStore {

  /**
   * DNS缓存过期时间(1小时)
   */
  public static int expireMillis = 60 * 60 * 1000;
  private static volatile DnsCacheManager instance;
  private ConcurrentHashMap<String, DnsRecord> cacheMap = new ConcurrentHashMap<>();
  /**
   * Loaded once at construction from the saved JSON. Afterwards it is only read and pruned, never
   * given new records.
   */
  private Map<String,DnsRecord> persistedCache  = new HashMap<>();
  private List<String> whitelist = new ArrayList<>();
  /**
   * Reads the static context of com.sina.util.dnscache.DnsCacheManager when the singleton is first
   * created, so the value in effect at the first getInstance call is the one used.
   */
  private SharedPreferencesUtil prefs =
          new SharedPreferencesUtil(com.sina.util.dnscache.DnsCacheManager.context, "savednscache");
  private DnsCacheManager() {
      if (prefs!=null){
          try {
              String saveData = prefs.getSettings().getString("dnscachevalue", "");
              if(!TextUtils.isEmpty(saveData)){
                  Gson gson = new Gson();
                  // If parsing throws, the catch below leaves persistedCache as the empty HashMap
                  // from its initializer.
                  persistedCache = gson.fromJson(saveData, new TypeToken<HashMap<String,DnsRecord>>(){}.getType());
                  Logger.i("DnsCacheManager", "savData :" + persistedCache.toString());
              }
          }catch (Exception e){

          }

      }
  }
  

  /**
   * Double-checked locking: the volatile field makes the fully built instance visible to threads
   * that skip the synchronized block.
   */
  public static DnsCacheManager getInstance() {
    if (instance == null) {
      synchronized (DnsCacheManager.class) {
        if (instance == null) {
          instance = new DnsCacheManager();
        }
      }
    }
    return instance;
  }

  @Override
  public synchronized DnsRecord lookup(String scheme, String host, LookupFlags flags) {
    DnsRecord dnsRecord = findRecord(scheme, host, flags);
    // A whitelisted host gets its record back even when every IP has failed. For other hosts,
    // allIpsFailed turns such a record, or a missing one, into null.
    if(!TextUtils.isEmpty(host) && whitelist.size() > 0 && whitelist.contains(host)) {
      return dnsRecord;
    }
    if (allIpsFailed(dnsRecord)) {
      return null;
    }
    return dnsRecord;
  }

  public synchronized DnsRecord findRecord(String scheme, String host, LookupFlags flags) {
    // A persisted hit is returned as is and is not copied into cacheMap, so each later lookup of
    // that host reads persistedCache again until it expires.
    DnsRecord record = cacheMap.get(host);
    if (null != record) {
      if (isOlderThan(record, expireMillis)) {
        cacheMap.remove(host);
        record = null;
      }
    } else {
      record = persistedCache.get(host);
      if(record != null) {
        if(!isOlderThan(record, expireMillis)) {
          Logger.i("DnsCacheManager", "saveData not expire :" + record);
        }else{
          //超过过期时间的持久化缓存
          Logger.i("DnsCacheManager", "saveData expire :" + record);
          persistedCache.remove(host);
          record = null;
        }
      }
    }
    if (null == record) {
      // missed is only ever set to true here, never back to false, so a reused flags object keeps
      // a miss from an earlier call.
      flags.missed = true;
    }
    return record;
  }

  @Override
  public synchronized DnsRecord buildRecord(DnsRequest request) {
    DnsRecord record = new DnsRecord();
    record.host = request.host;
    record.origin = request.origin;
    record.timestamp = String.valueOf(System.currentTimeMillis());
    record.ipRecords = new ArrayList<>();
    // Example: answers with ttl "60" and "300" give minTtl "60". With no non-null answers, it
    // stays Integer.MAX_VALUE, written as "2147483647", and the record is not cached. A
    // non-numeric ttl makes Integer.valueOf throw NumberFormatException.
    int minTtl = Integer.MAX_VALUE;
    for (int i = 0; i < request.answers.length; i++) {
      DnsRequest.DnsAnswer answer = request.answers[i];
      if (answer != null) {
        IpRecord ipRecord = new IpRecord();
        ipRecord.ip = answer.ip;
        ipRecord.provider =  answer.provider;
        ipRecord.ttl = answer.ttl;
        ipRecord.port = 80;
        ipRecord.origin = record.origin;
        record.ipRecords.add(ipRecord);
        minTtl = Math.min(minTtl, Integer.valueOf(ipRecord.ttl));
      }
    }
    record.minTtl = String.valueOf(minTtl);
    if (null != record && null != record.ipRecords && record.ipRecords.size() > 0) {
      cacheRecord(record.host, record);
    }
    return record;
  }

  @Override
  public synchronized ArrayList<DnsRecord>  getAllRecords() {
    ArrayList<DnsRecord> dnsRecords = new ArrayList<>();
    try {
      for (Map.Entry<String, DnsRecord> mapEntry : cacheMap.entrySet()) {
        DnsRecord dnsRecord = cacheMap.get(mapEntry.getKey());
        if (isRecordStale(dnsRecord)) {
          dnsRecords.add(dnsRecord);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return dnsRecords;
  }

  @Override
  public synchronized ArrayList<DnsRecord>  getCachedRecords() {
    ArrayList<DnsRecord> dnsRecords = new ArrayList<>();
    try {
      for (Map.Entry<String, DnsRecord> mapEntry : cacheMap.entrySet()) {
        if(mapEntry.getValue() != null){
          dnsRecords.add(mapEntry.getValue());
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return dnsRecords;
  }

  @Override
  public synchronized void clear() {
    // Clears only the in-memory map. persistedCache and the saved preferences keep their entries,
    // so findRecord can still return unexpired persisted records afterwards.
    cacheMap.clear();
  }

  /**
   * A null entry anywhere in ipRecords aborts caching entirely and leaves any previous entry for
   * the key in place.
   */
  private void cacheRecord(String key, DnsRecord record) {
    try {
      for (int i = 0; i < record.ipRecords.size(); i++) {
        IpRecord ipRecord = record.ipRecords.get(i);
        if (ipRecord == null) {
          return;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    DnsRecord dnsRecord = cacheMap.get(key);
    if (null != dnsRecord) {
      cacheMap.remove(key);
    }
    cacheMap.put(key, record);
    if (null!=prefs){
      // Serializes the full cacheMap off the calling thread, not just this record, so each save
      // replaces the whole stored snapshot. Exceptions reaching postException are dropped.
      new AsyncGson<>().toJson(cacheMap, new AsyncGson.IResult() {
        @Override
        public void postResult(Object result) {
          saveToPrefs((String) result);
        }

        @Override
        public void postException(Exception e) {

        }

        public void saveToPrefs(String dnsJsonStr){
          prefs.getSettings().edit().putString("dnscachevalue",dnsJsonStr ).apply();
          Logger.i("DnsCacheManager", "save dns cache : " + dnsJsonStr);
        }
      });

    }
  }

  private boolean isRecordStale(DnsRecord record) {
    long cacheElapsedMillis = 3;
    return isOlderThan(record, -cacheElapsedMillis);
  }

  private boolean isOlderThan(DnsRecord record, long millis) {
    // Throws NumberFormatException if timestamp is null or not numeric; buildRecord stores it as
    // the millisecond count in decimal.
    long lastTs = Long.parseLong(record.timestamp);
    return System.currentTimeMillis() - lastTs > millis;
  }

  @Override
  public synchronized void updateRecord(DnsRecord record) {
    try {
      if(null != record && !TextUtils.isEmpty(record.host)) {
        DnsRecord dnsRecord = cacheMap.get(record.host);
        if (null != dnsRecord) {
          cacheMap.put(record.host, record);
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  private boolean allIpsFailed(DnsRecord record) {
    if(null == record || null == record.ipRecords || record.ipRecords.size() == 0) {
      return true;
    }
    ArrayList<IpRecord> ipRecords = record.ipRecords;
    for(int i = 0; i < ipRecords.size(); i++) {
      IpRecord ipRecord = ipRecords.get(i);
      // The status is compared as a string, and one non-null IP with any other status, including
      // null, is enough to keep the record.
      if(null != ipRecord && !"9999".equals(ipRecord.status)) {
        return false;
      }
    }
    return true;
  }

  public synchronized boolean isHostWhitelisted(String host) {
    if(TextUtils.isEmpty(host) || whitelist.size() < 1) {
      return false;
    }
    return whitelist.contains(host);
  }
}
