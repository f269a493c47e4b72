package com.sina.util.dnscache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sina.util.dnscache.config.DnsConfig;
import com.sina.util.dnscache.model.DnsRequest;
import com.sina.util.dnscache.model.IpRecord;
import com.sina.util.dnscache.model.LookupFlags;
import com.sina.util.dnscache.net.DnsHttpClient;
import com.sina.util.dnscache.net.WhiteListChecker;
import com.sun.net.httpserver.HttpHandler;
import com.ximalaya.standin.HttpDnsServer;
import com.ximalaya.standin.StandInServer;
import com.ximalaya.ting.android.opensdk.model.xdcs.XdcsRecord;
import com.ximalaya.ting.android.routeservice.RouterServiceManager;
import com.ximalaya.ting.android.routeservice.service.xdcs.IXdcsPost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Lookup and expiry, the fallbacks, the white-list check and the events, and the rules under them; the config load and the listed host's request run from the start in HttpModuleTest. */
@RunWith(RobolectricTestRunner.class)
public class DnsCacheTest {
    /**
     * The cast assumes the registered XDCS service is the recording kind, whose records the tests
     * read. Any other implementation makes the cast fail.
     */
    private final RouterServiceManager.KeptXdcsPost xdcs =
            (RouterServiceManager.KeptXdcsPost) RouterServiceManager.getInstance().getService(IXdcsPost.class);
    /**
     * Hosts in arrival order. Copy-on-write lets the handler and the test use the list from
     * different threads without locking.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Hosts whose connection is dropped with no reply.
     */
    private final Set<String> failing = new HashSet<>();
    /**
     * Hosts that get a 503. Combined with failing, these let one test script a chain of different
     * failures.
     */
    private final Set<String> erring = new HashSet<>();
    /** The app's stand-in: answers "<host asked> <Host header>" (503 for erring hosts), or drops the connection for failing hosts. */
    private final HttpHandler app = ex -> {
        // After the interceptor rewrites a URL, this is an IP while the Host header still carries
        // the original name, and the reply echoes both.
        String host = ex.getRequestURI().getHost();
        seen.add(host);
        if (!failing.contains(host)) {
            StandInServer.send(ex, erring.contains(host) ? 503 : 200, "text/plain", (host + " " + ex.getRequestHeaders().getFirst("Host")).getBytes());
        }
    };
    /**
     * Every request goes through HttpDnsInterceptor, so a plain get exercises the lookups and
     * fallbacks under test.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HttpDnsInterceptor()).build();
    private HttpDnsServer dns;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // loopback hosts and IPs go through the stand-in too
        System.setProperty("http.nonProxyHosts", "");
        // Serves HTTP-DNS answers for localhost, and its numbered pools supply the IPs and backups
        // that the tests use.
        dns = new HttpDnsServer("localhost").install();
        // checkResults and the recorded events are static and would otherwise carry over between
        // tests, so they are cleared here.
        DnsCacheManager.init(RuntimeEnvironment.getApplication(), "app", "1");
        DnsCacheManager.getInstance().checkResults.clear();
        xdcs.records.clear();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        System.clearProperty("http.nonProxyHosts");
    }

    private void startAndWait() throws Exception {
        // Emptying domainList first lets the loop below tell when start has loaded a new config.
        DnsConfig.domainList.clear();
        DnsCacheManager.start();
        long end = System.currentTimeMillis() + 10000;
        // Waits until the config has arrived and the DNS client has no calls in flight. After 10 s
        // it stops waiting without failing.
        while ((DnsConfig.domainList.isEmpty() || DnsHttpClient.client.dispatcher().runningCallsCount() > 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private String get(String url) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // Joins the status code and body, for example "200 <ip> localhost", so one assertion
            // checks both.
            return response.code() + " " + response.body().string();
        }
    }

    private List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        for (XdcsRecord record : xdcs.records) {
            // Reads only the type prop of the first event in each record.
            types.add(record.events.get(0).props.get("type"));
        }
        return types;
    }

    @Test
    public void listedHostIsResolvedKeptAndResolvedAgainAfterExpiry() throws Exception {
        startAndWait();
        // A listed host misses on the first lookup and is resolved. A second path on the same host
        // is served from the cache, and an unlisted host gets no records.
        LookupFlags first = DnsCacheManager.getInstance().lookup("http://localhost/a");
        assertTrue(first.missed);
        assertEquals(InetAddress.getAllByName("localhost")[0].getHostAddress(), first.records[0].ip);
        assertFalse(DnsCacheManager.getInstance().lookup("http://localhost/b").missed);
        assertNull(DnsCacheManager.getInstance().lookup("http://api.example/").records);

        // An expiry of zero plus a short sleep makes the cached entry stale. The next lookup then
        // misses again, and its record URL is the requested URL with only the host replaced.
        com.sina.util.dnscache.cache.DnsCacheManager.expireMillis = 0;
        Thread.sleep(5);
        LookupFlags again = DnsCacheManager.getInstance().lookup("http://localhost/c");
        assertTrue(again.missed);
        assertEquals("http://" + URI.create(again.records[0].url).getHost() + "/c", again.records[0].url);
    }

    @Test
    public void failedIpFallsBackToUrlThenBackupIps() throws Exception {
        startAndWait();
        List<String> expected = new ArrayList<>();
        for (IpRecord record : DnsCacheManager.getInstance().lookup("http://localhost/").records) {
            expected.add(URI.create(record.url).getHost());
        }
        // Only maxIpCount IPs are tried, so the expected order is those IPs, then the plain URL,
        // then the first backup IP.
        expected = expected.subList(0, Math.min(expected.size(), DnsConfig.maxIpCount));
        expected.add("localhost");
        // Every IP and localhost drops the connection, so only the backup can answer.
        failing.addAll(expected);
        String backup = dns.pool(0).get(0);
        expected.add(backup);
        for (String host : expected) {
            StandInServer.route(host, app);
        }
        // The backup replies with its own address as the host and localhost as the Host header.
        assertEquals("200 " + backup + " localhost", get("http://localhost/z"));
        // LinkedHashSet keeps the order of first arrival and drops repeats, so the sequence of
        // hosts tried is compared.
        assertEquals(expected, new ArrayList<>(new LinkedHashSet<>(seen)));

        // three IPs (the first drops, the rest answer 503), the URL and the first backup answer 503:
        // each error answer passed over is closed, so no connection stays taken
        List<String> ips = dns.pool(1);
        ips.add(dns.pool(2).get(0));
        DnsRequest resolved = new DnsRequest();
        resolved.host = "localhost";
        resolved.answers = new DnsRequest.DnsAnswer[ips.size()];
        for (int i = 0; i < ips.size(); i++) {
            resolved.answers[i] = new DnsRequest.DnsAnswer();
            resolved.answers[i].ip = ips.get(i);
            resolved.answers[i].ttl = "60";
            StandInServer.route(ips.get(i), app);
        }
        com.sina.util.dnscache.cache.DnsCacheManager.getInstance().buildRecord(resolved);
        // Raised to the number of injected IPs so that every one of them is tried before the URL.
        DnsConfig.maxIpCount = ips.size();
        failing.clear();
        failing.add(ips.get(0));
        erring.addAll(Arrays.asList(ips.get(1), ips.get(2), "localhost", backup));
        String second = dns.pool(0).get(1);
        StandInServer.route(second, app);
        // Only the second backup answers 200, so the chain went past every 503 and the dropped
        // connection.
        assertEquals("200 " + second + " localhost", get("http://localhost/z"));
        // Equal counts mean no pooled connection is still leased.
        assertEquals(client.connectionPool().idleConnectionCount(), client.connectionPool().connectionCount());
    }

    @Test
    public void whiteListAsksCheckIpOncePerIp() throws Exception {
        startAndWait();
        int[] asked = {0};
        StandInServer.route("httpdns.example", ex -> {
            asked[0]++;
            dns.handle(ex);
        });
        String ip = dns.pool(0).get(1);
        WhiteListChecker checker = new WhiteListChecker();
        assertTrue(checker.checkWhiteList(ip, "localhost", "p"));
        // The same IP for another host is answered from checkResults, so the service is asked only
        // once.
        assertTrue(checker.checkWhiteList(ip, "other.example", "p"));
        assertEquals(1, asked[0]);
        assertEquals("true", DnsCacheManager.getInstance().checkResults.get(ip).realCheck);
        // A pool-3 IP fails the check, and asking about it costs a second call.
        assertFalse(checker.checkWhiteList(dns.pool(3).get(0), "localhost", "p"));
        assertEquals(2, asked[0]);
    }

    @Test
    public void requestEventsReachXdcsOnlyWithErrorLogOn() throws Exception {
        startAndWait();
        get("http://api.example/404");
        // The failed white-list check is what posts the httpdns_check_ip event.
        new WhiteListChecker().checkWhiteList(dns.pool(3).get(0), "localhost", "p");
        // With error logging on, init, the 404 request and the failed check each post one event,
        // in that order.
        assertEquals(Arrays.asList("httpdns_init", "normal_request", "httpdns_check_ip"), eventTypes());

        xdcs.records.clear();
        // After error logging is switched off in the reloaded config, the same 404 request posts
        // nothing and only init remains.
        dns.errorLogEnabled = "0";
        dns.version++;
        startAndWait();
        get("http://api.example/404");
        assertEquals(Arrays.asList("httpdns_init"), eventTypes());
    }

    @Test
    public void retryIsSkippedOnlyFor500WithListedKeyword() {
        // The keyword list is static, so the finally block clears it for the other tests.
        RetryRuleChecker.retryKeywords.add("/upload");
        try {
            // Retry is skipped only when the status is 500 and the URL holds a listed keyword.
            // Another status, another URL or an empty URL does not match.
            assertTrue(RetryRuleChecker.shouldSkipRetry(500, "http://a.example/upload/1"));
            assertFalse(RetryRuleChecker.shouldSkipRetry(502, "http://a.example/upload/1"));
            assertFalse(RetryRuleChecker.shouldSkipRetry(500, "http://a.example/other"));
            assertFalse(RetryRuleChecker.shouldSkipRetry(500, ""));
        } finally {
            RetryRuleChecker.retryKeywords.clear();
        }
    }
}
