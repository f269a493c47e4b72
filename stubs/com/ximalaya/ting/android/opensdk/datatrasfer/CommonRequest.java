package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.AnnouncerListByIds;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.CategoryRecommendAlbumsList;
import com.ximalaya.ting.android.opensdk.model.album.DiscoveryRecommendAlbumsList;
import com.ximalaya.ting.android.opensdk.model.album.GussLikeAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.RelativeAlbums;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.UpdateBatchList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerCategoryList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerList;
import com.ximalaya.ting.android.opensdk.model.banner.BannerV2List;
import com.ximalaya.ting.android.opensdk.model.banner.DiscoveryBannerList;
import com.ximalaya.ting.android.opensdk.model.banner.RankBannerList;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.model.download.RecommendDownload;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;
import com.ximalaya.ting.android.opensdk.model.metadata.MetaDataList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankAlbumList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankTrackList;
import com.ximalaya.ting.android.opensdk.model.search.SearchAll;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;
import com.ximalaya.ting.android.opensdk.model.track.AnnouncerTrackList;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.LastPlayTrackList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.TrackHotList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.model.word.HotWordList;
import com.ximalaya.ting.android.opensdk.model.word.SuggestWords;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the open SDK's CommonRequest (not in this tree): each query is a GET to
 * {@link #BASE_URL} plus its path, with the caller's parameters (null values left out) and the app
 * key and secret as plain query parameters. The body is parsed with Gson; HTTP errors (the body's
 * error_no and error_desc when it has them, else the status), I/O errors ({@link #ERROR_IO}) and
 * parse errors ({@link #ERROR_PARSE}) reach onError. Requests run on a background thread; every
 * callback is posted to the main thread.
 */
public class CommonRequest {

    /** Host and path prefix of the one open-API URL the tree gives (GuessLikeAlbumApi). */
    public static final String BASE_URL = "https://api.ximalaya.com/openapi-gateway-app/";
    public static final int ERROR_IO = -1;
    public static final int ERROR_PARSE = -2;

    private static final CommonRequest INSTANCE = new CommonRequest();
    private static final Gson GSON = new Gson();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "CommonRequest");
        thread.setDaemon(true);
        return thread;
    });

    private String appKey;
    private String appSecret;

    /** Parses one successful response body. */
    public interface IRequestCallBack<T> {
        T success(String response) throws Exception;
    }

    public static CommonRequest getInstanse() {
        return INSTANCE;
    }

    public void init(Context context, String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAppkey(String appKey) {
        this.appKey = appKey;
    }

    public static <T> void baseGetRequest(final String url, Map<String, String> params,
            final IDataCallBack<T> callback, final IRequestCallBack<T> successCallBack) {
        final Map<String, String> query = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    query.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (INSTANCE.appKey != null) {
            query.put("app_key", INSTANCE.appKey);
        }
        if (INSTANCE.appSecret != null) {
            query.put("app_secret", INSTANCE.appSecret);
        }
        EXECUTOR.execute(() -> {
            String body;
            try {
                body = get(url, query);
            } catch (HttpError e) {
                deliverError(callback, e.code, e.getMessage());
                return;
            } catch (IOException e) {
                deliverError(callback, ERROR_IO, String.valueOf(e));
                return;
            }
            final T result;
            try {
                result = successCallBack.success(body);
            } catch (Exception e) {
                deliverError(callback, ERROR_PARSE, String.valueOf(e));
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
        });
    }

    private static void deliverError(final IDataCallBack<?> callback, final int code, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(code, message));
    }

    private static String get(String url, Map<String, String> query) throws IOException {
        StringBuilder full = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            full.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(full.toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            if (status >= 400) {
                throw HttpError.of(status, body);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static final class HttpError extends IOException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }

        static HttpError of(int status, String body) {
            try {
                JsonObject error = GSON.fromJson(body, JsonObject.class);
                if (error != null && error.has("error_no")) {
                    return new HttpError(error.get("error_no").getAsInt(),
                            error.has("error_desc") ? error.get("error_desc").getAsString() : body);
                }
            } catch (RuntimeException ignored) {
                // not a JSON error body: the status and the text stand
            }
            return new HttpError(status, body.isEmpty() ? "HTTP " + status : body);
        }
    }

    private static <T> void query(String path, Map<String, String> params, IDataCallBack<T> callback, final Class<T> type) {
        baseGetRequest(BASE_URL + path, params, callback, response -> GSON.fromJson(response, type));
    }

    public static void getCategories(Map<String, String> params, IDataCallBack<CategoryList> callback) {
        query("categories/list", params, callback, CategoryList.class);
    }

    public static void getTags(Map<String, String> params, IDataCallBack<TagList> callback) {
        query("v2/tags/list", params, callback, TagList.class);
    }

    public static void getAlbumList(Map<String, String> params, IDataCallBack<AlbumList> callback) {
        query("v2/albums/list", params, callback, AlbumList.class);
    }

    public static void getTracks(Map<String, String> params, IDataCallBack<TrackList> callback) {
        query("albums/browse", params, callback, TrackList.class);
    }

    public static void getBatch(Map<String, String> params, IDataCallBack<BatchAlbumList> callback) {
        query("albums/get_batch", params, callback, BatchAlbumList.class);
    }

    public static void getUpdateBatch(Map<String, String> params, IDataCallBack<UpdateBatchList> callback) {
        query("albums/get_update_batch", params, callback, UpdateBatchList.class);
    }

    public static void getHotTracks(Map<String, String> params, IDataCallBack<TrackHotList> callback) {
        query("v2/tracks/hot", params, callback, TrackHotList.class);
    }

    public static void getBatchTracks(Map<String, String> params, IDataCallBack<BatchTrackList> callback) {
        query("tracks/get_batch", params, callback, BatchTrackList.class);
    }

    public static void getLastPlayTracks(Map<String, String> params, IDataCallBack<LastPlayTrackList> callback) {
        query("tracks/get_last_play_tracks", params, callback, LastPlayTrackList.class);
    }

    public static void getMetadataList(Map<String, String> params, IDataCallBack<MetaDataList> callback) {
        query("v2/metadata/list", params, callback, MetaDataList.class);
    }

    public static void getMetadataAlbumList(Map<String, String> params, IDataCallBack<AlbumList> callback) {
        query("v2/metadata/albums", params, callback, AlbumList.class);
    }

    public static void getSearchedAlbums(Map<String, String> params, IDataCallBack<SearchAlbumList> callback) {
        query("search/albums", params, callback, SearchAlbumList.class);
    }

    public static void getSearchedTracks(Map<String, String> params, IDataCallBack<SearchTrackList> callback) {
        query("search/tracks", params, callback, SearchTrackList.class);
    }

    public static void getHotWords(Map<String, String> params, IDataCallBack<HotWordList> callback) {
        query("search/hot_words", params, callback, HotWordList.class);
    }

    public static void getSuggestWord(Map<String, String> params, IDataCallBack<SuggestWords> callback) {
        query("search/suggest_words", params, callback, SuggestWords.class);
    }

    public static void getSearchedRadios(Map<String, String> params, IDataCallBack<RadioList> callback) {
        query("search/radios", params, callback, RadioList.class);
    }

    public static void getSearchAll(Map<String, String> params, IDataCallBack<SearchAll> callback) {
        query("search/all", params, callback, SearchAll.class);
    }

    public static void getSearchAnnouncers(Map<String, String> params, IDataCallBack<AnnouncerList> callback) {
        query("search/announcers", params, callback, AnnouncerList.class);
    }

    public static void getRelativeAlbums(Map<String, String> params, IDataCallBack<RelativeAlbums> callback) {
        query("albums/relative_album", params, callback, RelativeAlbums.class);
    }

    public static void getRelativeAlbumsUseTrackId(Map<String, String> params, IDataCallBack<RelativeAlbums> callback) {
        query("tracks/relative_album", params, callback, RelativeAlbums.class);
    }

    public static void getRecommendDownloadList(Map<String, String> params, IDataCallBack<RecommendDownload> callback) {
        query("albums/recommend_download", params, callback, RecommendDownload.class);
    }

    public static void getGuessLikeAlbum(Map<String, String> params, IDataCallBack<GussLikeAlbumList> callback) {
        query("albums/guess_like", params, callback, GussLikeAlbumList.class);
    }

    public static void getDiscoveryRecommendAlbums(Map<String, String> params, IDataCallBack<DiscoveryRecommendAlbumsList> callback) {
        query("albums/discovery_recommend_albums", params, callback, DiscoveryRecommendAlbumsList.class);
    }

    public static void getCategoryRecommendAlbums(Map<String, String> params, IDataCallBack<CategoryRecommendAlbumsList> callback) {
        query("albums/category_recommend_albums", params, callback, CategoryRecommendAlbumsList.class);
    }

    public static void getRankBannerList(Map<String, String> params, IDataCallBack<RankBannerList> callback) {
        query("banners/rank_banners", params, callback, RankBannerList.class);
    }

    public static void getDiscoveryBannerList(Map<String, String> params, IDataCallBack<DiscoveryBannerList> callback) {
        query("banners/discovery_banners", params, callback, DiscoveryBannerList.class);
    }

    public static void getCategoryBannersV2(Map<String, String> params, IDataCallBack<BannerV2List> callback) {
        query("v2/banners/category_banners", params, callback, BannerV2List.class);
    }

    public static void getRankList(Map<String, String> params, IDataCallBack<RankList> callback) {
        query("ranks/index_list", params, callback, RankList.class);
    }

    public static void getRankAlbumList(Map<String, String> params, IDataCallBack<RankAlbumList> callback) {
        query("ranks/albums", params, callback, RankAlbumList.class);
    }

    public static void getRankTrackList(Map<String, String> params, IDataCallBack<RankTrackList> callback) {
        query("ranks/tracks", params, callback, RankTrackList.class);
    }

    public static void getRankRadios(Map<String, String> params, IDataCallBack<RadioList> callback) {
        query("ranks/radios", params, callback, RadioList.class);
    }

    public static void getAnnouncerCategoryList(Map<String, String> params, IDataCallBack<AnnouncerCategoryList> callback) {
        query("announcers/categories", params, callback, AnnouncerCategoryList.class);
    }

    public static void getAnnouncerList(Map<String, String> params, IDataCallBack<AnnouncerList> callback) {
        query("announcers/list", params, callback, AnnouncerList.class);
    }

    public static void getAnnouncersBatch(Map<String, String> params, IDataCallBack<AnnouncerListByIds> callback) {
        query("announcers/get_batch", params, callback, AnnouncerListByIds.class);
    }

    public static void getAlbumsByAnnouncer(Map<String, String> params, IDataCallBack<AlbumList> callback) {
        query("announcers/albums", params, callback, AlbumList.class);
    }

    public static void getTracksByAnnouncer(Map<String, String> params, IDataCallBack<AnnouncerTrackList> callback) {
        query("announcers/tracks", params, callback, AnnouncerTrackList.class);
    }
}
