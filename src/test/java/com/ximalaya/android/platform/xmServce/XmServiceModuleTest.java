/*
 * Calls the services module as JS does, with a ReadableMap and a Callback, and checks both the
 * answers and the query each call sent to the open-API server. servers() routes that host through
 * a handler that records the path and decoded query of each request into requests before the
 * OpenApiServer answers. module() acquires a react holder, configures key and secret, then clears
 * requests, so each test sees only its own. js() builds params, invokes a method, waits for the
 * callback and returns its arguments; each() and field() dig values out of those answers.
 */
package com.ximalaya.android.platform.xmServce;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.android.platform.PlatformApplication;
import com.ximalaya.android.platform.PlatformTestSupport;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;
import com.ximalaya.standin.OpenApiServer;
import com.ximalaya.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import static com.ximalaya.android.platform.PlatformTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RN_Services called as JS calls it, from the program's start, against the open-API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class XmServiceModuleTest {
    /** The query of each request the open-API stand-in got, path under "path". */
    private static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private ReactInstanceHolder holder;
    private XmServiceModule module;

    /**
     * Runs once for the class; requests is static so the handler registered here can fill it for
     * every test.
     */
    @BeforeClass
    public static void servers() throws Exception {
        PlatformTestSupport.startServers();
        OpenApiServer api = new OpenApiServer();
        // Every request to OpenApiServer.HOST passes through this recorder before api.handle
        // writes the answer.
        StandInServer.route(OpenApiServer.HOST, exchange -> {
            Map<String, String> query = new TreeMap<>();
            query.put("path", exchange.getRequestURI().getPath());
            // Splits on "&" and then on the first "=" only, decoding values but not keys; the
            // TreeMap keeps keys sorted.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // The handler may run on a server thread while the test reads, hence the copy-on-write
            // list.
            requests.add(query);
            api.handle(exchange);
        });
    }

    @Before
    public void module() throws Exception {
        holder = ReactInstanceCache.getInstance().acquireHolder("spare");
        assertTrue(waitFor(() -> holder.getInstanceManager().getCurrentReactContext() != null));
        module = holder.getInstanceManager().getCurrentReactContext().getCatalystInstance().getNativeModule(XmServiceModule.class);
        module.startWithConfigure(params("appKey", "key", "appSecret", "secret"));
        // Clearing after configuring keeps any request made during setup out of the test's counts.
        requests.clear();
    }

    @After
    public void release() {
        ReactInstanceCache.getInstance().destroyHolder(holder);
    }

    /**
     * Takes key, value pairs: Integer becomes putInt, Boolean putBoolean, anything else is cast to
     * String, e.g. params("count", 0, "sort", "desc"); an odd count of arguments throws.
     */
    private static JavaOnlyMap params(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                map.putInt((String) keysAndValues[i], (Integer) value);
            } else if (value instanceof Boolean) {
                map.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else {
                map.putString((String) keysAndValues[i], (String) value);
            }
        }
        return map;
    }

    /** Calls the method with the params and returns what its callback got. */
    private static Object[] js(BiConsumer<ReadableMap, Callback> method, Object... keysAndValues) throws Exception {
        // got::add receives the callback's varargs as one Object[]; the list tolerates a callback
        // fired from another thread.
        List<Object[]> got = new CopyOnWriteArrayList<>();
        method.accept(params(keysAndValues), got::add);
        // Fails the test if the callback never fires within waitFor's limit; only the first
        // invocation is returned.
        assertTrue(waitFor(() -> !got.isEmpty()));
        return got.get(0);
    }

    /** The field of each item of the list at the key path ("a.0.b") in the answer (the answer itself when null). */
    private static List<Object> each(Object[] got, String key, String field) {
        // A success answer is one argument, while an error gives a code and message, so this check
        // fails and prints them.
        assertEquals(Arrays.deepToString(got), 1, got.length);
        // A null key means the answer itself is an array; otherwise the map is converted to plain
        // Java maps and lists.
        Object list = key == null ? ((ReadableArray) got[0]).toArrayList() : ((ReadableMap) got[0]).toHashMap();
        for (String part : key == null ? new String[0] : key.split("\\.")) {
            // Each part indexes a list by number or a map by name, e.g. "list.0.albums" takes
            // "list", then item 0, then its "albums".
            list = list instanceof List ? ((List<?>) list).get(Integer.parseInt(part)) : ((Map<?, ?>) list).get(part);
        }
        List<Object> values = new ArrayList<>();
        for (Object item : (List<?>) list) {
            values.add(((Map<?, ?>) item).get(field));
        }
        return values;
    }

    private static Object field(Object[] got, String key) {
        // Reads one top-level key of a map answer.
        return ((ReadableMap) got[0]).toHashMap().get(key);
    }

    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    public void configureSetsKeyAndSecretUnlessOneIsEmpty() throws Exception {
        // k2 and s2 take effect, while k3 with an empty secret is ignored, so both requests carry
        // k2 and s2; exactly two requests shows nothing else was sent.
        module.startWithConfigure(params("appKey", "k2", "appSecret", "s2"));
        js((p, c) -> module.CategoriesList(c));
        module.startWithConfigure(params("appKey", "k3", "appSecret", ""));
        js((p, c) -> module.CategoriesList(c));
        for (Map<String, String> request : requests) {
            assertEquals("k2", request.get("app_key"));
            assertEquals("s2", request.get("app_secret"));
        }
        assertEquals(2, requests.size());
    }

    @Test
    public void categoriesAndTags() throws Exception {
        assertEquals(list(1, 2), each(js((p, c) -> module.CategoriesList(c)), "categories", "id"));
        // The type is passed as the string "0" while category_id is an int.
        assertEquals(list("Fantasy", "History"), each(js(module::getTagsList, "category_id", 1, "type", "0"), "tags", "tag_name"));
    }

    @Test
    public void albums() throws Exception {
        Object[] got = js(module::getAlbumsList, "category_id", 1, "calc_dimension", 1, "tag_name", "fantasy", "page", 1, "count", 10);
        assertEquals(list(1, 5), each(got, "albums", "id"));
        assertEquals(2, field(got, "total_count"));
        // Batch answers follow the order of the ids given, "3,1" giving 3 then 1.
        assertEquals(list(3, 1), each(js(module::getAlbumsBatch, "ids", "3,1"), null, "id"));
        assertEquals(list(103, 202), each(js(module::getAlbumsUpdateBatch, "ids", "1,2"), "tracks", "id"));
        assertEquals(list(2, 5), each(js(module::getAlbumsRelative, "album_id", 1), "albums", "id"));
        assertEquals(list(2, 5), each(js(module::getTracksRelativeAlbum, "track_id", 101), "albums", "id"));
        assertEquals(list(5, 1), each(js(module::getAlbumsByAnnouncer, "aid", 11), "albums", "id"));
    }

    @Test
    public void tracks() throws Exception {
        // Sorting descending with count 2 gives 103, 102 of 3 tracks; total_page is 3 / 2 rounded
        // up, 2, and current_page 1.
        Object[] got = js(module::getAlbumsBrowse, "album_id", 1, "sort", "desc", "count", 2);
        assertEquals(list(103, 102), each(got, "tracks", "id"));
        assertEquals(list(3, 2, 1), list(field(got, "total_count"), field(got, "total_page"), field(got, "current_page")));
        assertEquals(list(301, 302, 401), each(js(module::getTracksHot, "category_id", 2), "tracks", "id"));
        got = js(module::getTracksBatch, "ids", "502,101");
        assertEquals(list(502, 101), each(got, "tracks", "id"));
        Map<?, ?> track = (Map<?, ?>) ((List<?>) field(got, "tracks")).get(0);
        assertEquals("track", track.get("kind"));
        // The track also carries a download URL built from its id and its album as a nested map.
        assertEquals("http://download.ximalaya.com/502.m4a", track.get("download_url"));
        assertEquals(5, ((Map<?, ?>) track.get("subordinated_album")).get("id"));
        // Asking for the last play of 102 in album 1 returns the tracks 101 to 103 around it.
        assertEquals(list(101, 102, 103), each(js(module::getTrackGetLastPlay, "track_id", 102, "album_id", 1, "contains_paid", true), "tracks", "id"));
        assertEquals(list(302, 301, 401), each(js(module::getTracksByAnnouncer, "aid", 13), "tracks", "id"));
    }

    @Test
    public void metadata() throws Exception {
        assertEquals(list("long", "short"), each(js(module::getMetadataList, "category_id", 2), "metadata", "attr_value"));
        assertEquals(list(1, 5), each(js(module::getMetadataAlbums, "category_id", 1, "metadata_attributes", "length:long"), "albums", "id"));
    }

    @Test
    public void search() throws Exception {
        // An upper-case query still matches albums 3 and 1.
        assertEquals(list(3, 1), each(js(module::searchAlbums, "q", "DRAGON"), "albums", "id"));
        assertEquals(list(301, 302), each(js(module::searchTracks, "q", "dragon", "category_id", 2), "tracks", "id"));
        assertEquals(list("dragon", "history"), each(js(module::searchHotWords, "top", 2), "hot_words", "search_word"));
        assertEquals(list("dragon", "The Dragon Road", "Dragon Tales for Kids"), field(js(module::searchSuggestWords, "q", "drag"), "keywords"));
        assertEquals(list(901, 903), each(js(module::searchRadios, "q", "news"), "radios", "id"));
        // searchAll nests each kind under its own list key, read here with dotted paths.
        Object[] got = js(module::searchAll, "q", "dragon", "count", 2);
        assertEquals(list(3, 1), each(got, "album_list.albums", "id"));
        assertEquals(list(301, 302), each(got, "track_list.tracks", "id"));
        assertEquals(list(12, 11), each(js(module::searchAnnouncers, "q", "N"), "announcers", "id"));
    }

    @Test
    public void recommendations() throws Exception {
        assertEquals(list(3, 1, 4), each(js(module::getAlbumsRecommendDownload, "calc_dimension", 2), "albums", "id"));
        assertEquals(list(3, 2), each(js(module::getAlbumsGuessLike, "like_count", 2), null, "id"));
        assertEquals(list(3, 1), each(js(module::getAlbumsStoryMachineGuessLike, "like_count", 2, "contains_paid", false), null, "id"));
        // The last request, the story machine guess, must have sent device_type "2".
        assertEquals("2", requests.get(requests.size() - 1).get("device_type"));
        Object[] got = js(module::getDiscoveryRecommendAlbums, "display_count", 1);
        assertEquals(list(1, 2), each(got, "list", "category_id"));
        assertEquals(list(2), each(got, "list.0.albums", "id"));
        assertEquals(list(3), each(got, "list.1.albums", "id"));
        got = js(module::getCategoryRecommendAlbums, "category_id", 1, "display_count", 2);
        assertEquals(list("Fantasy", "History"), each(got, "list", "tag_name"));
        assertEquals(list(1, 5), each(got, "list.0.albums", "id"));
        assertEquals(list(2, 5), each(got, "list.1.albums", "id"));
    }

    @Test
    public void banners() throws Exception {
        assertEquals(list(51, 52), each(js(module::getRankBanners, "id", 1), null, "id"));
        assertEquals(list(61, 62), each(js(module::getDiscoveryBanners), null, "id"));
        assertEquals(list(73, 74), each(js(module::getCategoryBanners, "category_id", 2), null, "id"));
    }

    @Test
    public void ranksAndRadios() throws Exception {
        assertEquals(list("hot_albums", "hot_tracks"), each(js(module::getRankList, "rank_type", "1"), "ranks", "rank_key"));
        assertEquals(list(5, 3, 1, 2, 4), each(js(module::getRankAlbum, "rank_key", "new_albums"), "albums", "id"));
        assertEquals(list(301, 302), each(js(module::getRankTrack, "rank_key", "hot_tracks"), "tracks", "id").subList(0, 2));
        assertEquals(list(902, 901), each(js(module::getRankRadio, "radio_count", 2), "radios", "id"));
    }

    @Test
    public void announcers() throws Exception {
        assertEquals(list(1, 2), each(js((p, c) -> module.getAnnouncerCategory(c)), "categories", "id"));
        assertEquals(list(12, 11), each(js(module::getAnnouncerList, "vcategory_id", 1, "calc_dimension", 1), "announcers", "id"));
        assertEquals(list(13, 11), each(js(module::getAnnouncersBatch, "ids", "13,11"), null, "id"));
    }

    @Test
    public void errorsReachJsAsCodeAndMessage() throws Exception {
        // An error answer reaches JS as two callback arguments: the HTTP code as a string and the
        // message.
        assertEquals(list("404", "no album 999"), list(js(module::getAlbumsBrowse, "album_id", 999)));
        int closed;
        // Binding port 0 gets a free port and closing it leaves nothing listening there, so an
        // HTTPS proxy pointed at it fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try {
            Object[] got = js(module::getAlbumsBrowse, "album_id", 1);
            assertEquals(2, got.length);
            // A failure to connect reaches JS as code "-1" with the exception's message.
            assertEquals("-1", got[0]);
            assertTrue(String.valueOf(got[1]), String.valueOf(got[1]).contains("Connect"));
        } finally {
            // Restores the proxy port so later tests reach the server again.
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void countIsClampedAndPageBelowOneLeftOut() throws Exception {
        // Count 0 is sent as "20", 500 as "200" and 50 unchanged; pages 0 and -3 are left out,
        // while page 2 is sent.
        js(module::getAlbumsBrowse, "album_id", 1, "count", 0, "page", 0);
        js(module::getTracksByAnnouncer, "aid", 13, "count", 500, "page", -3);
        js(module::searchRadios, "count", 50, "page", 2);
        assertEquals(list("20", "200", "50"), list(requests.get(0).get("count"), requests.get(1).get("count"), requests.get(2).get("count")));
        assertEquals(list(null, null, "2"), list(requests.get(0).get("page"), requests.get(1).get("page"), requests.get(2).get("page")));
    }

    @Test
    public void missingRequiredKeySendsNothing() throws Exception {
        List<Object[]> got = new CopyOnWriteArrayList<>();
        // Each of these three calls lacks a required key, album list calls needing both
        // category_id and calc_dimension, and browse needing album_id.
        module.getAlbumsList(params("calc_dimension", 1), got::add);
        module.getAlbumsList(params("category_id", 1), got::add);
        module.getAlbumsBrowse(params("sort", "desc"), got::add);
        // Only this complete call reaches the server, and waiting for it also gives the earlier
        // calls time to answer.
        js(module::getAlbumsBrowse, "album_id", 4);
        assertEquals(1, requests.size());
        assertFalse(requests.get(0).containsKey("category_id"));
        // Each call without its key still hears back a failure.
        assertEquals(3, got.size());
    }
}
