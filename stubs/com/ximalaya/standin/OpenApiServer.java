package com.ximalaya.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the open content API (api.ximalaya.com/openapi-gateway-app/) that the open SDK's
 * CommonRequest queries. It holds the catalog of openapi-catalog.json (read from the class path)
 * and answers each path from the request: filters, sorting, page/count paging with the totals.
 * A request without app_key and app_secret, or without a path's required parameter, gets an error
 * answer {error_no, error_desc}.
 */
public class OpenApiServer implements HttpHandler {

    public static final String HOST = "api.ximalaya.com";
    private static final String PREFIX = "/openapi-gateway-app/";
    private static final Gson GSON = new Gson();

    private final JsonObject catalog;

    /** Registers the stand-in for the open API's host with the stand-in server. */
    public static void install() {
        StandInServer.route(HOST, new OpenApiServer());
    }

    public OpenApiServer() {
        try (Reader reader = new InputStreamReader(
                OpenApiServer.class.getResourceAsStream("openapi-catalog.json"), StandardCharsets.UTF_8)) {
            // The catalog is read once from the class path, and every answer comes from that fixed
            // data. No request changes it, unlike the live open API, which serves its current
            // content.
            catalog = GSON.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("openapi-catalog.json unreadable", e);
        }
    }

    /** An answer with an error status. */
    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) {
                throw new ApiError(404, "no such path: " + path);
            }
            if (!q.containsKey("app_key") || !q.containsKey("app_secret")) {
                throw new ApiError(403, "app_key and app_secret are required");
            }
            answer = answer(path.substring(PREFIX.length()), q);
        } catch (ApiError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error_no", e.status);
            error.addProperty("error_desc", e.getMessage());
            answer = error;
        }
        StandInServer.send(exchange, status, "application/json; charset=utf-8",
                GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement answer(String path, Map<String, String> q) throws ApiError {
        switch (path) {
            case "categories/list":
                return object("categories", items("categories"));
            case "v2/tags/list": {
                long category = number(q, "category_id");
                long type = number(q, "type");
                List<JsonObject> tags = filter(items("tags"), t -> num(t, "category_id") == category
                        && t.getAsJsonArray("types").contains(GSON.toJsonTree(type)));
                return object("tags", tags);
            }
            case "v2/albums/list": {
                long category = number(q, "category_id");
                List<JsonObject> albums = filter(albums(), a -> num(a, "category_id") == category
                        && hasTag(a, q.get("tag_name")));
                return page(sortAlbums(albums, number(q, "calc_dimension")), "albums", q);
            }
            case "albums/browse": {
                JsonObject album = byId(albums(), number(q, "album_id"), "album");
                List<JsonObject> tracks = albumTracks(album);
                if ("desc".equals(q.get("sort"))) {
                    tracks.sort(by("created_at").reversed());
                }
                return page(tracks, "tracks", q);
            }
            case "albums/get_batch":
                return object("albums", byIds(albums(), q));
            case "albums/get_update_batch": {
                List<JsonObject> latest = new ArrayList<>();
                for (JsonObject album : byIds(albums(), q)) {
                    List<JsonObject> tracks = albumTracks(album);
                    if (!tracks.isEmpty()) {
                        latest.add(tracks.get(tracks.size() - 1));
                    }
                }
                return object("tracks", latest);
            }
            case "v2/tracks/hot": {
                long category = number(q, "category_id");
                List<JsonObject> tracks = filter(tracks(), t -> num(albumOf(t), "category_id") == category
                        && hasTag(albumOf(t), q.get("tag_name")));
                return page(sorted(tracks, "play_count"), "tracks", q);
            }
            case "tracks/get_batch":
                return object("tracks", byIds(tracks(), q));
            case "tracks/get_last_play_tracks": {
                long trackId = number(q, "track_id");
                JsonObject album = byId(albums(), number(q, "album_id"), "album");
                List<JsonObject> tracks = "false".equals(q.get("contains_paid")) && album.get("is_paid").getAsBoolean()
                        ? new ArrayList<>() : albumTracks(album);
                if (!q.containsKey("page") && !tracks.isEmpty()) {
                    int index = tracks.indexOf(byId(tracks, trackId, "track"));
                    q.put("page", String.valueOf(index / count(q) + 1));
                }
                return page(tracks, "tracks", q);
            }
            case "v2/metadata/list": {
                long category = number(q, "category_id");
                return object("metadata", filter(items("metadata"), m -> num(m, "category_id") == category));
            }
            case "v2/metadata/albums": {
                String[] wanted = q.getOrDefault("metadata_attributes", "").split(",");
                List<JsonObject> albums = filter(albums(), a -> inCategory(a, q) && hasAll(a.getAsJsonArray("metadata"), wanted));
                return page(sortAlbums(albums, q.containsKey("calc_dimension") ? number(q, "calc_dimension") : 1), "albums", q);
            }
            case "search/albums": {
                String text = text(q);
                List<JsonObject> albums = filter(albums(), a -> inCategory(a, q) && matches(a, "album_title", text));
                return page(sortAlbums(albums, q.containsKey("calc_dimension") ? number(q, "calc_dimension") : 1), "albums", q);
            }
            case "search/tracks": {
                String text = text(q);
                List<JsonObject> tracks = filter(tracks(), t -> inCategory(albumOf(t), q) && matches(t, "track_title", text));
                boolean newest = q.containsKey("calc_dimension") && number(q, "calc_dimension") == 2;
                return page(sorted(tracks, newest ? "created_at" : "play_count"), "tracks", q);
            }
            case "search/hot_words": {
                List<JsonObject> words = sorted(items("hot_words"), "degree");
                return object("hot_words", words.subList(0, (int) Math.min(words.size(), Math.max(0, number(q, "top")))));
            }
            case "search/suggest_words": {
                String text = text(q);
                JsonArray keywords = new JsonArray();
                for (JsonObject word : filter(items("hot_words"), w -> matches(w, "search_word", text))) {
                    keywords.add(word.get("search_word"));
                }
                for (JsonObject album : filter(albums(), a -> matches(a, "album_title", text))) {
                    keywords.add(album.get("album_title"));
                }
                JsonObject answer = new JsonObject();
                answer.add("keywords", keywords);
                return answer;
            }
            case "search/radios": {
                String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                List<JsonObject> radios = filter(items("radios"), r -> matches(r, "radio_name", text)
                        && (!q.containsKey("radio_category_id") || num(r, "radio_category_id") == Long.parseLong(q.get("radio_category_id"))));
                return page(sorted(radios, "play_count"), "radios", q);
            }
            case "search/all": {
                String text = text(q);
                JsonObject answer = new JsonObject();
                answer.add("album_list", page(sorted(filter(albums(), a -> matches(a, "album_title", text)), "play_count"), "albums", q));
                answer.add("track_list", page(sorted(filter(tracks(), t -> matches(t, "track_title", text)), "play_count"), "tracks", q));
                return answer;
            }
            case "search/announcers": {
                String text = text(q);
                return page(sorted(filter(items("announcers"), a -> matches(a, "nickname", text)), "follower_count"), "announcers", q);
            }
            case "albums/relative_album":
                return object("albums", relative(byId(albums(), number(q, "album_id"), "album")));
            case "tracks/relative_album":
                return object("albums", relative(albumOf(byId(tracks(), number(q, "track_id"), "track"))));
            case "albums/recommend_download": {
                List<JsonObject> free = filter(albums(), a -> !a.get("is_paid").getAsBoolean());
                return page(sortAlbums(free, number(q, "calc_dimension")), "albums", q);
            }
            case "albums/guess_like":
                return object("albums", top(sorted(albums(), "play_count"), q, "like_count", 3));
            case "albums/story_machine_guess_like": {
                boolean free = "false".equals(q.get("contains_paid"));
                List<JsonObject> albums = filter(albums(), a -> inCategory(a, q) && !(free && a.get("is_paid").getAsBoolean()));
                JsonArray array = new JsonArray();
                top(sorted(albums, "play_count"), q, "like_count", 3).forEach(array::add);
                return array;
            }
            case "albums/discovery_recommend_albums": {
                List<JsonObject> groups = new ArrayList<>();
                for (JsonObject category : items("categories")) {
                    List<JsonObject> albums = filter(albums(), a -> num(a, "category_id") == num(category, "id"));
                    groups.add(group(category, null, top(sorted(albums, "play_count"), q, "display_count", 3)));
                }
                return object("list", groups);
            }
            case "albums/category_recommend_albums": {
                JsonObject category = byId(items("categories"), number(q, "category_id"), "category");
                List<JsonObject> groups = new ArrayList<>();
                for (JsonObject tag : filter(items("tags"), t -> num(t, "category_id") == num(category, "id"))) {
                    String name = tag.get("tag_name").getAsString();
                    List<JsonObject> albums = filter(albums(), a -> num(a, "category_id") == num(category, "id") && hasTag(a, name));
                    groups.add(group(category, name, top(sorted(albums, "play_count"), q, "display_count", 3)));
                }
                return object("list", groups);
            }
            case "banners/rank_banners": {
                long id = number(q, "id");
                return object("banners", filter(items("banners"), b -> "rank".equals(str(b, "scope")) && num(b, "scope_id") == id));
            }
            case "banners/discovery_banners":
                return object("banners", filter(items("banners"), b -> "discovery".equals(str(b, "scope"))));
            case "v2/banners/category_banners": {
                String type = q.get("content_type");
                return object("banners", filter(items("banners"), b -> "category".equals(str(b, "scope"))
                        && (!q.containsKey("category_id") || String.valueOf(num(b, "scope_id")).equals(q.get("category_id")))
                        && (type == null || type.isEmpty() || type.equals(str(b, "content_type")))));
            }
            case "ranks/index_list": {
                long type = number(q, "rank_type");
                return object("ranks", filter(items("ranks"), r -> num(r, "rank_type") == type));
            }
            case "ranks/albums":
                return page(sorted(albums(), rank(q, "album")), "albums", q);
            case "ranks/tracks":
                return page(sorted(tracks(), rank(q, "track")), "tracks", q);
            case "ranks/radios":
                q.put("count", String.valueOf(number(q, "radio_count")));
                q.remove("page");
                return page(sorted(items("radios"), "play_count"), "radios", q);
            case "announcers/categories":
                return object("categories", items("announcer_categories"));
            case "announcers/list": {
                long category = number(q, "vcategory_id");
                number(q, "calc_dimension");
                List<JsonObject> announcers = filter(items("announcers"), a -> num(a, "vcategory_id") == category);
                return page(sorted(announcers, "follower_count"), "announcers", q);
            }
            case "announcers/get_batch":
                return object("announcers", byIds(items("announcers"), q));
            case "announcers/albums": {
                long aid = number(q, "aid");
                return page(sortAlbums(filter(albums(), a -> num(a.getAsJsonObject("announcer"), "id") == aid), 2), "albums", q);
            }
            case "announcers/tracks": {
                long aid = number(q, "aid");
                List<JsonObject> tracks = filter(tracks(), t -> num(t.getAsJsonObject("announcer"), "id") == aid);
                return page(sorted(tracks, "created_at"), "tracks", q);
            }
            default:
                throw new ApiError(404, "no such path: " + path);
        }
    }

    // ---- the catalog, with albums and tracks joined to their announcer and album ----

    private List<JsonObject> items(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray(name)) {
            list.add(element.getAsJsonObject().deepCopy());
        }
        return list;
    }

    private List<JsonObject> albums() {
        List<JsonObject> albums = items("albums");
        for (JsonObject album : albums) {
            album.add("announcer", find(items("announcers"), num(album, "announcer_id")));
            album.remove("announcer_id");
        }
        return albums;
    }

    private List<JsonObject> tracks() {
        List<JsonObject> tracks = items("tracks");
        List<JsonObject> albums = albums();
        for (JsonObject track : tracks) {
            JsonObject album = find(albums, num(track, "album_id"));
            JsonObject subordinated = new JsonObject();
            for (String key : new String[]{"id", "album_title", "category_id", "album_tags", "is_paid"}) {
                subordinated.add(key, album.get(key));
            }
            track.add("subordinated_album", subordinated);
            track.add("announcer", album.get("announcer"));
            track.remove("album_id");
        }
        return tracks;
    }

    private JsonObject albumOf(JsonObject track) {
        return track.getAsJsonObject("subordinated_album");
    }

    private List<JsonObject> albumTracks(JsonObject album) {
        List<JsonObject> tracks = filter(tracks(), t -> num(albumOf(t), "id") == num(album, "id"));
        tracks.sort(by("created_at"));
        return tracks;
    }

    private List<JsonObject> relative(JsonObject album) {
        return sorted(filter(albums(), a -> num(a, "category_id") == num(album, "category_id")
                && num(a, "id") != num(album, "id")), "play_count");
    }

    /** The field the rank named by rank_key sorts its albums or tracks by. */
    private String rank(Map<String, String> q, String contentType) throws ApiError {
        String key = required(q, "rank_key");
        for (JsonObject rank : items("ranks")) {
            if (key.equals(str(rank, "rank_key")) && contentType.equals(str(rank, "content_type"))) {
                return str(rank, "sort_by");
            }
        }
        throw new ApiError(404, "no " + contentType + " rank " + key);
    }

    private static JsonObject group(JsonObject category, String tag, List<JsonObject> albums) {
        JsonObject group = new JsonObject();
        group.add("category_id", category.get("id"));
        group.add("category_name", category.get("category_name"));
        if (tag != null) {
            group.addProperty("tag_name", tag);
        }
        group.add("albums", GSON.toJsonTree(albums));
        return group;
    }

    // ---- filters, sorting, paging ----

    private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> keep) {
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject item : list) {
            if (keep.test(item)) {
                kept.add(item);
            }
        }
        return kept;
    }

    private static JsonObject find(List<JsonObject> list, long id) {
        for (JsonObject item : list) {
            if (num(item, "id") == id) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject byId(List<JsonObject> list, long id, String what) throws ApiError {
        JsonObject item = find(list, id);
        if (item == null) {
            throw new ApiError(404, "no " + what + " " + id);
        }
        return item;
    }

    /** The items whose ids the comma-separated ids parameter names, in its order; unknown ids are left out. */
    private static List<JsonObject> byIds(List<JsonObject> list, Map<String, String> q) throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        for (String id : required(q, "ids").split(",")) {
            JsonObject item = id.trim().isEmpty() ? null : find(list, toLong("ids", id.trim()));
            if (item != null) {
                found.add(item);
            }
        }
        return found;
    }

    private static boolean hasTag(JsonObject album, String tag) {
        if (tag == null || tag.isEmpty()) {
            return true;
        }
        for (String name : str(album, "album_tags").split(",")) {
            if (name.trim().equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAll(JsonArray values, String[] wanted) {
        for (String value : wanted) {
            if (!value.trim().isEmpty() && !values.contains(GSON.toJsonTree(value.trim()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean inCategory(JsonObject album, Map<String, String> q) {
        return !q.containsKey("category_id") || String.valueOf(num(album, "category_id")).equals(q.get("category_id"));
    }

    private static boolean matches(JsonObject item, String field, String text) {
        return str(item, field).toLowerCase(Locale.ROOT).contains(text);
    }

    private static String text(Map<String, String> q) throws ApiError {
        return required(q, "q").toLowerCase(Locale.ROOT);
    }

    private static Comparator<JsonObject> by(String field) {
        return Comparator.comparingLong(item -> num(item, field));
    }

    /** Highest first. */
    private static List<JsonObject> sorted(List<JsonObject> list, String field) {
        List<JsonObject> copy = new ArrayList<>(list);
        copy.sort(by(field).reversed());
        return copy;
    }

    /** calc_dimension 2 is newest first; any other is most played first. */
    private static List<JsonObject> sortAlbums(List<JsonObject> albums, long calcDimension) {
        return sorted(albums, calcDimension == 2 ? "updated_at" : "play_count");
    }

    private static List<JsonObject> top(List<JsonObject> list, Map<String, String> q, String name, int byDefault) throws ApiError {
        long n = q.containsKey(name) ? number(q, name) : byDefault;
        return list.subList(0, (int) Math.max(0, Math.min(list.size(), n)));
    }

    private static int count(Map<String, String> q) throws ApiError {
        return q.containsKey("count") ? (int) Math.max(1, number(q, "count")) : 20;
    }

    private static JsonObject page(List<JsonObject> list, String key, Map<String, String> q) throws ApiError {
        int count = count(q);
        int page = q.containsKey("page") ? (int) Math.max(1, number(q, "page")) : 1;
        int from = Math.min(list.size(), (page - 1) * count);
        JsonObject answer = object(key, list.subList(from, Math.min(list.size(), from + count)));
        answer.addProperty("total_count", list.size());
        answer.addProperty("total_page", (list.size() + count - 1) / count);
        answer.addProperty("current_page", page);
        return answer;
    }

    private static JsonObject object(String key, List<JsonObject> list) {
        JsonObject answer = new JsonObject();
        answer.add(key, GSON.toJsonTree(list));
        return answer;
    }

    // ---- reading values ----

    private static long num(JsonObject item, String field) {
        return item == null || !item.has(field) ? 0 : item.get(field).getAsLong();
    }

    private static String str(JsonObject item, String field) {
        return item.has(field) ? item.get(field).getAsString() : "";
    }

    private static String required(Map<String, String> q, String name) throws ApiError {
        String value = q.get(name);
        if (value == null) {
            throw new ApiError(400, "missing parameter " + name);
        }
        return value;
    }

    private static long number(Map<String, String> q, String name) throws ApiError {
        return toLong(name, required(q, name));
    }

    private static long toLong(String name, String value) throws ApiError {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "not a number: " + name + "=" + value);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws ApiError {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new ApiError(400, "bad query: " + pair);
            }
        }
        return q;
    }
}
