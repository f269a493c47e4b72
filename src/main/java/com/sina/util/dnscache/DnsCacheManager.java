package com.sina.util.dnscache;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.sina.util.dnscache.config.DnsConfig;
import com.sina.util.dnscache.model.DnsRecord;
import com.sina.util.dnscache.model.DnsRequest;
import com.sina.util.dnscache.model.IpRecord;
import com.sina.util.dnscache.model.LookupFlags;
import com.sina.util.dnscache.net.WhiteListChecker;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

/**
 * The HTTP-DNS cache's entry point: init keeps the app's context and ids, start loads the config.
 * Hosts in the config's list (DnsConfig.domainList) are resolved through the system resolver and
 * kept in the record store (cache.DnsCacheManager) until their expiry.
 */
public class DnsCacheManager {

    public static Context context;
    public static String appName;
    public static String appId;
    public static boolean isMainProcess = true;
    private static volatile DnsCacheManager instance;

    /** WhiteListChecker's answers by IP. */
    public volatile Map<String, WhiteListChecker.CheckResult> checkResults = new ConcurrentHashMap<>();
    /** When an IP last failed, by IP. */
    public final Map<String, Long> ipFailTimes = new ConcurrentHashMap<>();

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

    public static void init(Context ctx, String name, String id) {
        context = ctx.getApplicationContext();
        appName = name;
        appId = id;
        String process = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        isMainProcess = process == null || process.equals(context.getPackageName());
    }

    public static void start() {
        new DnsConfigLoader().loadConfig(context);
    }

    /** Drops the kept records, so hosts are resolved again under the config just applied. */
    public void refresh() {
        com.sina.util.dnscache.cache.DnsCacheManager.getInstance().clear();
    }

    public LookupFlags lookup(String url) {
        return query(url, true, null);
    }

    /**
     * The kept IPs of the url's host, each with the url pointed at it. With resolve set, a listed host
     * with no live record is resolved first. The backup IPs go before the original URL only when the
     * config enables them (preferDomain is false then).
     */
    public LookupFlags query(String url, boolean resolve, Object tag) {
        LookupFlags flags = new LookupFlags();
        flags.preferDomain = !DnsConfig.ipBackupEnabled;
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return flags;
        }
        String host = httpUrl.host();
        com.sina.util.dnscache.cache.DnsCacheManager store = com.sina.util.dnscache.cache.DnsCacheManager.getInstance();
        DnsRecord record = store.lookup(httpUrl.scheme(), host, flags);
        if (record == null && resolve && DnsConfig.domainList.contains(host)) {
            record = resolve(store, host);
        }
        if (record != null && record.ipRecords != null) {
            List<IpRecord> records = new ArrayList<>();
            for (IpRecord kept : record.ipRecords) {
                IpRecord ipRecord = new IpRecord();
                ipRecord.ip = kept.ip;
                ipRecord.host = host;
                ipRecord.url = httpUrl.newBuilder().host(kept.ip).build().toString();
                records.add(ipRecord);
            }
            flags.records = records.toArray(new IpRecord[0]);
        }
        return flags;
    }

    private DnsRecord resolve(com.sina.util.dnscache.cache.DnsCacheManager store, String host) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            DnsRequest request = new DnsRequest();
            request.host = host;
            request.origin = "system";
            request.answers = new DnsRequest.DnsAnswer[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                DnsRequest.DnsAnswer answer = new DnsRequest.DnsAnswer();
                answer.ip = addresses[i].getHostAddress();
                answer.provider = "system";
                answer.ttl = String.valueOf(com.sina.util.dnscache.cache.DnsCacheManager.expireMillis / 1000);
                request.answers[i] = answer;
            }
            return store.buildRecord(request);
        } catch (Exception e) {
            return null;
        }
    }
}
