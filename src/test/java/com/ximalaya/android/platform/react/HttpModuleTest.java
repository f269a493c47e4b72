/*
 * Calls HttpModule's promise-based methods on the spare React instance the Application prepared,
 * with requests routed to a local app API server whose JSON answers carry query, form, body,
 * contentType and cookie fields. Before each test the request config gets a params provider adding
 * common=1 and an SdkConfig filter that records each response code in CODES. The API route also
 * counts hits, so cache behaviour can be measured in round trips. settle runs a call with a
 * JsPromise and polls until it holds a value, so each assertion reads either the resolved text or
 * a "rejected ..." string. The DNS tests make the http service directly and read the static DNS
 * config and cache fields it fills.
 */
package com.ximalaya.android.platform.react;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sina.util.dnscache.DnsCacheManager;
import com.sina.util.dnscache.DnsConfigLoader;
import com.sina.util.dnscache.config.DnsConfig;
import com.sina.util.dnscache.net.DnsHttpClient;
import com.sun.net.httpserver.HttpHandler;
import com.ximalaya.android.platform.AppContextHolder;
import com.ximalaya.android.platform.PlatformApplication;
import com.ximalaya.android.platform.PlatformTestSupport;
import com.ximalaya.android.platform.network.config.HttpRequesterImpl;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;
import com.ximalaya.standin.AppApiServer;
import com.ximalaya.standin.HttpDnsServer;
import com.ximalaya.standin.StandInServer;
import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.params.ParamsProvider;
import com.ximalaya.ting.android.clean.remote.ClientConfig;
import com.ximalaya.ting.android.net.filter.sdk.SdkConfig;
import com.ximalaya.ting.android.net.webcookie.CookieStore;
import com.ximalaya.ting.android.cookie.CookieBridge;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ximalaya.android.platform.PlatformTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs of the http module and of the DNS cache it installs, called as JS would on the instance the Application started, against the app API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class HttpModuleTest {
    /** What a host brings in its HttpConfig: common params and a response filter. */
    static final ParamsProvider PARAMS = new ParamsProvider() {
        // Adds the single pair common=1 to requests that take common params; the tests look for it
        // to tell the plain and WithoutCommonParams variants apart.
        public List<Pair<String, String>> buildParams(UseCase.RequestValues request) {
            return Collections.singletonList(new Pair<>("common", "1"));
        }

        public Map<String, String> buildHeaders() {
            return null;
        }
    };
    /**
     * Static and cleared in hostConfig; a copy-on-write list lets the test read it while the
     * filter adds codes from another thread.
     */
    static final List<Integer> CODES = new CopyOnWriteArrayList<>();
    /**
     * Records only the code; message and record are ignored.
     */
    static final SdkConfig FILTER = (code, message, record) -> CODES.add(code);
    /**
     * Counts requests reaching the app API route; JUnit makes a new test instance for each test,
     * so it starts at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    String base;

    @BeforeClass
    public static void servers() throws Exception {
        PlatformTestSupport.startServers();
    }

    @Before
    public void hostConfig() throws Exception {
        // the cookie reader and writer keep the first CookieManager they saw; Robolectric makes a new one for each test
        for (Class<?> c : new Class<?>[]{CookieStore.class, CookieBridge.class}) {
            java.lang.reflect.Field kept = c.getDeclaredField("instance");
            kept.setAccessible(true);
            // With the static field set to null, each class picks up a CookieManager again on its
            // next use.
            kept.set(null, null);
        }
        // The params provider and filter go on the request config the Application built, as a host
        // would set them in its HttpConfig.
        AppContextHolder.getRequestConfig().callback = PARAMS;
        AppContextHolder.getRequestConfig().sdkConfig = FILTER;
        base = RuntimeEnvironment.getApplication().getString(R.string.platform_api_base_url);
        AppApiServer api = new AppApiServer();
        // Every request to the app API host first bumps hits and then goes to the API handler, so
        // tests can count round trips.
        StandInServer.route(AppApiServer.HOST, ex -> {
            hits.incrementAndGet();
            api.handle(ex);
        });
        // CODES is static, so it is emptied for each test.
        CODES.clear();
    }

    /** A JS promise: holds the value or "rejected". */
    static class JsPromise implements Promise {
        /**
         * volatile so that settle's polling thread sees a value written by the thread that
         * resolves or rejects.
         */
        volatile Object value;

        public void resolve(Object value) {
            this.value = value;
        }

        public void reject(String code, String message) {
            // Every rejection becomes "rejected " plus the code or exception, so one string
            // comparison covers both outcomes.
            value = "rejected " + code;
        }

        public void reject(String code, Throwable e) {
            value = "rejected " + code;
        }

        public void reject(Throwable e) {
            value = "rejected " + e;
        }
    }

    /** The module "http" of the instance the start prepared. */
    static HttpModule http() throws Exception {
        ReactInstanceHolder holder = ReactInstanceCache.getInstance().acquireHolder("spare");
        assertTrue(waitFor(() -> holder.getInstanceManager().getCurrentReactContext() != null));
        // Released rather than destroyed; the module is then read from the holder's current
        // context.
        ReactInstanceCache.getInstance().releaseHolder(holder);
        return holder.getInstanceManager().getCurrentReactContext().getCatalystInstance().getNativeModule(HttpModule.class);
    }

    static Object settle(java.util.function.Consumer<Promise> call) throws Exception {
        JsPromise promise = new JsPromise();
        call.accept(promise);
        // Fails the test if waitFor gives up before the promise is settled; otherwise returns the
        // resolved value or the rejection text.
        assertTrue(waitFor(() -> promise.value != null));
        return promise.value;
    }

    static JsonObject json(Object body) {
        // Expects a JSON object string; a rejection text fails here in parsing.
        return JsonParser.parseString((String) body).getAsJsonObject();
    }

    static JavaOnlyMap map(String key, Object value) {
        JavaOnlyMap map = new JavaOnlyMap();
        // The value is stored in its string form, so map("k", "v") gives the form field k=v.
        map.putString(key, String.valueOf(value));
        return map;
    }

    @Test
    public void getSendsCommonParamsOnlyInGet() throws Exception {
        HttpModule http = http();
        JsonObject with = json(settle(p -> http.get(base + "/g?a=1", null, p)));
        // The query holds a=1 from the URL followed by common=1 from PARAMS.
        assertEquals("{\"a\":\"1\",\"common\":\"1\"}", with.get("query").toString());
        JsonObject without = json(settle(p -> http.getWithoutCommonParams(base + "/g?a=1", null, p)));
        assertEquals("{\"a\":\"1\"}", without.get("query").toString());
    }

    @Test
    public void postsFormsJsonAndText() throws Exception {
        HttpModule http = http();
        JsonObject form = json(settle(p -> http.post(base + "/p", null, map("k", "v"), p)));
        assertEquals("1", form.getAsJsonObject("form").get("common").getAsString());
        assertEquals("{\"k\":\"v\"}", json(settle(p -> http.postWithoutCommonParams(base + "/p", null, map("k", "v"), p))).get("form").toString());
        // postString merges common params into a JSON body and sends application/json; non-JSON
        // text goes as text/plain; the without variant sends the text as given, surrounding spaces
        // included.
        JsonObject body = json(settle(p -> http.postString(base + "/s", "{\"a\":2}", null, p)));
        assertEquals("1", json(body.get("body").getAsString()).get("common").getAsString());
        assertTrue(body.get("contentType").getAsString().startsWith("application/json"));
        assertTrue(json(settle(p -> http.postString(base + "/s", "plain", null, p))).get("contentType").getAsString().startsWith("text/plain"));
        assertEquals(" {\"a\":2} ", json(settle(p -> http.postStringWithoutCommonParams(base + "/s", " {\"a\":2} ", null, p))).get("body").getAsString());
    }

    @Test
    public void repeatedGetIsAnsweredFromTheFiveMinuteCacheUntilItExpires() throws Exception {
        HttpModule http = http();
        Object first = settle(p -> http.get(base + "/c", null, p));
        Thread.sleep(200); // the store is queued on the cache thread
        // The same body comes back while hits stays 1, so the second GET was answered from the
        // cache.
        assertEquals(first, settle(p -> http.get(base + "/c", null, p)));
        assertEquals(1, hits.get());
        java.lang.reflect.Field opened = CacheRepository.class.getDeclaredField("appContext"); // the one it opened the database with
        opened.setAccessible(true);
        // The path comes from the local store's own context, the one that opened PersistentCache,
        // not from the test application.
        String path = ((Context) opened.get(ClientConfig.getLocalStore())).getDatabasePath("PersistentCache").getPath();
        // Every cached row is rewritten below with its stored value but a time 300001 ms ago, one
        // past the 300000 ms of five minutes.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, 0);
             Cursor rows = db.rawQuery("SELECT KEY, VALUE FROM CACHE_FIVE_MINUTES_HTTP_BEAN", null)) {
            while (rows.moveToNext()) { // five minutes and a bit later
                ClientConfig.getLocalStore().putFiveMinutes(rows.getString(0), false, null, System.currentTimeMillis() - 300001, rows.getBlob(1), true);
            }
        }
        settle(p -> http.get(base + "/c", null, p));
        // The expired entry sends the GET to the server again, taking hits from 1 to 2.
        assertEquals(2, hits.get());
        // Two GETs answered with status 500 both reach the server, taking hits to 4, so an error
        // answer is not served from the cache; each sleep leaves time for a store to be queued.
        for (int i = 0; i < 2; i++) {
            settle(p -> http.get(base + "/c?status=500", null, p));
            Thread.sleep(200);
        }
        assertEquals(4, hits.get());
    }

    @Test
    public void cookieSetByTheServerGoesBack() throws Exception {
        HttpModule http = http();
        // The /login answer sets a cookie; /next answers with the Cookie header it received, which
        // must carry last_path=_login.
        settle(p -> http.getWithoutCommonParams(base + "/login", null, p));
        String cookie = json(settle(p -> http.getWithoutCommonParams(base + "/next", null, p))).get("cookie").getAsString();
        assertTrue(cookie, cookie.contains("last_path=_login"));
    }

    @Test
    public void filterSeesEachCodeAnd604OnTransportFailure() throws Exception {
        HttpModule http = http();
        StandInServer.route("down.example", ex -> { }); // closes without an answer
        settle(p -> http.getWithoutCommonParams(base + "/f?status=404", null, p));
        settle(p -> http.getWithoutCommonParams(base + "/f", null, p));
        settle(p -> http.getWithoutCommonParams("http://down.example/f", null, p));
        // The filter sees 404 and 200 as the server answered them, and 604 when the host closes
        // without an answer, in call order.
        assertEquals(Arrays.asList(404, 200, 604), CODES);
    }

    @Test
    public void serverErrorAndUnreachableHostReject() throws Exception {
        HttpModule http = http();
        StandInServer.route("down.example", ex -> { });
        // A 500 rejects with the status as the code; a closed connection rejects with an
        // IOException.
        assertEquals("rejected 500", settle(p -> http.get(base + "/e?status=500", null, p)));
        assertTrue(((String) settle(p -> http.get("http://down.example/e", null, p))).startsWith("rejected java.io.IOException"));
    }

    /** The start makes the http service from the Application's HttpConfig (as ServiceLocator does), which carries a dnsConfig. */
    static void startHttpService() throws Exception {
        // domainList is static; clearing it first makes the wait below depend on this start
        // filling it.
        DnsConfig.domainList.clear();
        new HttpRequesterImpl(AppContextHolder.getRequestConfig());
        // Waits until the config has filled domainList and no DNS HTTP call is still running.
        assertTrue(waitFor(() -> !DnsConfig.domainList.isEmpty() && DnsHttpClient.client.dispatcher().runningCallsCount() == 0));
    }

    @Test
    public void dnsConfigIsFetchedAtStartAndTheKeptOneAppliedOn304() throws Exception {
        HttpDnsServer dns = new HttpDnsServer("localhost").install();
        startHttpService();
        // The first start fetched the config: localhost is listed, the DNS cache is on, entries
        // expire after 600000 ms and the IP pool is the server's pool 0.
        assertEquals(Arrays.asList("localhost"), DnsConfig.domainList);
        assertTrue(BaseCall.isEnableDnsCache);
        assertEquals(600000, com.sina.util.dnscache.cache.DnsCacheManager.expireMillis);
        assertEquals(dns.pool(0), DnsConfigLoader.hostConfigs.get("localhost").ipPool);
        dns.expireMillis = 1234; // same version: the server answers 304
        // Setting the expiry to 5 ms shows what the second start applies: the 304 answer brings
        // back the kept 600000, not the server's new 1234.
        com.sina.util.dnscache.cache.DnsCacheManager.expireMillis = 5;
        startHttpService();
        assertEquals(600000, com.sina.util.dnscache.cache.DnsCacheManager.expireMillis);
    }

    @Test
    public void listedHostGoesToItsResolvedIpWithTheHostHeader() throws Exception {
        HttpModule http = http();
        settle(p -> http.get(base + "/first", null, p)); // the first call makes the http service
        assertTrue(waitFor(() -> DnsConfig.domainList.contains("localhost")));
        System.setProperty("http.nonProxyHosts", ""); // localhost and its IP go through the stand-in too
        try {
            // The URL of the first record from the DNS lookup for localhost gives the IP requests
            // are sent to.
            String ip = URI.create(DnsCacheManager.getInstance().lookup("http://localhost/").records[0].url).getHost();
            // Answers with the host named in the request and its Host header, so the pair shows
            // both where the request went and which name it carried.
            HttpHandler echo = ex -> StandInServer.send(ex, 200, "text/plain", (ex.getRequestURI().getHost() + " " + ex.getRequestHeaders().getFirst("Host")).getBytes());
            StandInServer.route(ip, echo);
            StandInServer.route("unlisted.example", echo);
            // A listed host goes to its IP but keeps Host: localhost; an unlisted host keeps its
            // own name in both.
            assertEquals(ip + " localhost", settle(p -> http.getWithoutCommonParams("http://localhost/x", null, p)));
            assertEquals("unlisted.example unlisted.example", settle(p -> http.getWithoutCommonParams("http://unlisted.example/y", null, p)));
        } finally {
            System.clearProperty("http.nonProxyHosts");
        }
    }
}
