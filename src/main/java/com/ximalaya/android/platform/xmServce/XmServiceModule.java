/*
 * Bridges a content SDK's query API into React Native. startWithConfigure sets up the shared
 * CommonRequest singleton with the application context, a secret and an app key. Every other
 * exported method turns one JavaScript request into one SDK call: it copies selected entries of
 * the incoming ReadableMap into a string-to-string HashMap, normalizing paging values on the way,
 * then hands that map and an anonymous IDataCallBack to a static request method. The callback
 * answers JavaScript through the single Callback it captured, converting results with
 * GuessLikeAlbumApi; success passes one converted argument, and failure passes two strings. The
 * module keeps no state of its own between calls, and the queries don't check whether
 * configuration has run.
 */
package com.ximalaya.android.platform.xmServce;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XmServiceModule extends ReactContextBaseJavaModule {
  /**
   * Name under which JavaScript finds this module among the native modules; getName returns it, so
   * changing it breaks every JS caller.
   */
  private static final String NAME = "RN_Services";
  /**
   * Log tag for the error lines written when a response is null or a required key is missing.
   */
  private static final String TAG = "XmServiceModule";

  /**
   * The React context is held by the base class; startWithConfigure later reaches it through
   * getReactApplicationContext.
   */
  public XmServiceModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Configures the SDK from a map holding appKey and appSecret. It takes no callback, so
   * JavaScript gets no signal of whether setup happened; a null map, or either value null or
   * empty, makes it return without touching CommonRequest.
   */
  @ReactMethod
  public void startWithConfigure(ReadableMap configures){
    if(null != configures) {
      // Both keys are read with getString and no hasKey check, so the caller is expected to supply
      // both entries even when one is blank.
      String appKey = configures.getString("appKey");
      String appSecret = configures.getString("appSecret");
      // TextUtils.isEmpty is true for null and for "", so either case skips setup entirely instead
      // of configuring the SDK with only one of the two values.
      if(!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)){
        // init gets the application context rather than the React context, and runs before
        // setAppkey, so the context and secret are in place by the time the key is set on the same
        // singleton instance.
        CommonRequest.getInstanse().init(getReactApplicationContext().getApplicationContext(), appSecret);
        CommonRequest.getInstanse().setAppkey(appKey);
      }
    }
  }

  //获取专辑分类
  @ReactMethod
  public void CategoriesList(final Callback callback){
    // The category request takes no query parameters, so an empty map is sent; that is also why
    // the JS signature has only the callback. The callback is final because the anonymous
    // IDataCallBack captures it and uses it after this method has returned.
    CommonRequest.getCategories(Collections.EMPTY_MAP, new IDataCallBack<CategoryList>() {

      @Override
      public void onSuccess(@Nullable CategoryList categoryList) {
        // onSuccess forwards to a helper in the same anonymous class, keeping the null check and
        // the conversion in one place; the same shape repeats in every query below.
        sendCategoryList(categoryList);
      }

      public void sendCategoryList(@Nullable CategoryList categoryList) {
        if (null == categoryList) {
          Log.e(TAG, "onSuccess: CategoryList is null ");
          // A null result is reported with the same two-argument shape as an SDK error, using the
          // fixed code "emptyList". Each branch invokes the callback once, which matters because a
          // React Native Callback can be invoked only once.
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Success passes a single argument: the whole CategoryList converted into a map. JS
        // callers can tell success from failure by this one-argument shape.
        callback.invoke(GuessLikeAlbumApi.toWritableMap(categoryList));
      }

      @Override
      public void onError(int code, String message) {
        // The numeric SDK code is turned into a string so every failure path hands JavaScript a
        // string first argument, matching the "emptyList" and "missingParam" codes used elsewhere.
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

//获取某分类下的热门标签
  @ReactMethod
  public void getTagsList(ReadableMap params, final Callback callback){
    // Query map for the tags of one category; both of its entries are required.
    Map<String, String> map = new HashMap<>();
    // category_id and type are read with no hasKey check, so the JS map must carry both; the id is
    // sent as its decimal text, for example 7 becomes "7".
    map.put("category_id", String.valueOf(params.getInt("category_id")));
    map.put("type", params.getString("type"));
    CommonRequest.getTags(map, new IDataCallBack<TagList>() {

      @Override
      public void onSuccess(@Nullable TagList tagList) {
        sendResult(tagList);
      }

      public void sendResult(@Nullable TagList tagList) {
        if (null == tagList) {
          Log.e(TAG, "onSuccess: tagList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // The TagList is converted as a whole into the single success argument.
        callback.invoke(GuessLikeAlbumApi.toWritableMap(tagList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //通过分类/标签获取专辑列表API
  @ReactMethod
  public void getAlbumsList(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();

    // category_id and calc_dimension are both required here. When either is absent, the method
    // logs and calls back a failure before any request is made.
    if(!params.hasKey("category_id")){
      Log.e(TAG, "getAlbumsList: couldn't find necessary key category_id");
      callback.invoke("missingParam", "category_id is required");
      return;
    }
    // For category_id only presence is checked, while calc_dimension below also rejects an
    // explicit null value.
    map.put("category_id", String.valueOf(params.getInt("category_id")));

    // Rejected when absent or null: the callback receives ("missingParam", "calc_dimension is
    // required") and no request is sent.
    if(!params.hasKey("calc_dimension") || params.isNull("calc_dimension")){
      Log.e(TAG, "getAlbumsList: couldn't find necessary key cale_dimension");
      callback.invoke("missingParam", "calc_dimension is required");
      return;
    }
    map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));

    // tag_name is optional; a null or empty value is dropped instead of being sent as an empty
    // filter.
    if(params.hasKey("tag_name")){
      String tagName = params.getString("tag_name");
      if(!TextUtils.isEmpty(tagName)) {
        map.put("tag_name", tagName);
      }
    }

    // page is optional and only values of 1 or more are sent; page 0 or -3 leaves the key out of
    // the request altogether rather than being corrected to 1.
    if(params.hasKey("page")){
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count is clamped when supplied: 0 or -5 become 20, 500 becomes 200, 50 stays 50. When the
    // key is absent nothing is sent, so the 20 substitute applies only to an out-of-range value
    // that JS actually passed.
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    // By this point the map holds the two required keys plus whichever optional ones passed their
    // checks; the result object is converted whole into one map.
    CommonRequest.getAlbumList(map, new IDataCallBack<AlbumList>() {
      @Override
      public void onSuccess(@Nullable AlbumList albumList) {
        sendResult(albumList);
      }

      public void sendResult(@Nullable AlbumList albumList) {
        if (null == albumList) {
          Log.e(TAG, "onSuccess: ALbumList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(albumList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取某专辑下的声音
  @ReactMethod
  public void getAlbumsBrowse(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();

    // album_id is required. Without it, the method logs and calls back a failure before any
    // request is made.
    if(!params.hasKey("album_id")){
      Log.e(TAG, "getAlbumsBrowse: couldn't find necessary key album_id");
      callback.invoke("missingParam", "album_id is required");
      return;
    }
    // album_id is read as an int and sent as decimal text, like the other numeric ids in this
    // module.
    map.put("album_id", String.valueOf(params.getInt("album_id")));

    // sort is forwarded as given when non-empty; its allowed values are not checked here, so any
    // string reaches the request.
    if(params.hasKey("sort")) {
      String sort = params.getString("sort");
      if(!TextUtils.isEmpty(sort)) {
        map.put("sort", sort);
      }
    }

    // Same page rule as the other paged queries: values below 1 are left out rather than sent.
    if(params.hasKey("page")){
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // Same clamp as getAlbumsList: a nonpositive count becomes 20 and anything above 200 becomes
    // 200, e.g. 250 goes out as "200".
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    // Requests the track list for the album and returns the whole TrackList as one converted map.
    CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
      @Override
      public void onSuccess(@Nullable TrackList trackList) {
        sendResult(trackList);
      }

      public void sendResult(@Nullable TrackList trackList) {
        if (null == trackList) {
          Log.e(TAG, "onSuccess: TrackList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(trackList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //批量获取专辑信息
  @ReactMethod
  public void getAlbumsBatch(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // ids is passed through as one unparsed string, with no hasKey check, so its format is
    // whatever the SDK accepts and the key must be present.
    map.put("ids", params.getString("ids"));
    CommonRequest.getBatch(map, new IDataCallBack<BatchAlbumList>() {
      @Override
      public void onSuccess(@Nullable BatchAlbumList batchAlbumList) {
        sendResult(batchAlbumList);
      }

      public void sendResult(@Nullable BatchAlbumList batchAlbumList) {
        if (null == batchAlbumList) {
          Log.e(TAG, "onSuccess: BatchAlbumList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Unlike most methods here, success sends an array built from the album list inside the
        // response, not a map of the whole response object.
        callback.invoke(GuessLikeAlbumApi.toWritableArray(batchAlbumList.getAlbums()));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取专辑最新更新的声音
  @ReactMethod
  public void getAlbumsUpdateBatch(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // Same unparsed ids string as getAlbumsBatch.
    map.put("ids", params.getString("ids"));
    CommonRequest.getUpdateBatch(map, new IDataCallBack<UpdateBatchList>() {
      @Override
      public void onSuccess(@Nullable UpdateBatchList updateBatchList) {
        sendResult(updateBatchList);
      }

      public void sendResult(@Nullable UpdateBatchList updateBatchList) {
        if (null == updateBatchList) {
          Log.e(TAG, "onSuccess: BatchAlbumList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Here the whole UpdateBatchList is converted to a map, so the success shape differs from
        // getAlbumsBatch even though the input is the same.
        callback.invoke(GuessLikeAlbumApi.toWritableMap(updateBatchList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }


  //获取某个分类下的热门声音
  @ReactMethod
  public void getTracksHot(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // category_id is read with getInt and no presence check, so callers must always supply it; the
    // remaining keys are optional.
    map.put("category_id", String.valueOf(params.getInt("category_id")));

    // Optional tag filter; null or empty strings are dropped.
    if(params.hasKey("tag_name")) {
      String tagName = params.getString("tag_name");
      if(!TextUtils.isEmpty(tagName)) {
        map.put("tag_name", tagName);
      }
    }

    // page below 1 is omitted from the request.
    if(params.hasKey("page")){
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count is clamped as elsewhere, e.g. 300 is sent as "200" and -1 as "20".
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getHotTracks(map, new IDataCallBack<TrackHotList>() {
      @Override
      public void onSuccess(@Nullable TrackHotList trackHotList) {
        sendResult(trackHotList);
      }

      public void sendResult(@Nullable TrackHotList trackHotList) {
        if (null == trackHotList) {
          Log.e(TAG, "onSuccess: TrackHotList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // The hot-track result is converted whole into one map.
        callback.invoke(GuessLikeAlbumApi.toWritableMap(trackHotList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //批量获取声音
  @ReactMethod
  public void getTracksBatch(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // ids string forwarded unchanged, with no presence check.
    map.put("ids", params.getString("ids"));

    CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
      @Override
      public void onSuccess(@Nullable BatchTrackList batchTrackList) {
        sendResult(batchTrackList);
      }

      public void sendResult(@Nullable BatchTrackList batchTrackList) {
        if (null == batchTrackList) {
          Log.e(TAG, "onSuccess: BatchTrackList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Batch tracks come back as a map of the whole response, whereas batch albums come back as
        // an array.
        callback.invoke(GuessLikeAlbumApi.toWritableMap(batchTrackList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //按时间获取前若干首声音
  @ReactMethod
  public void getTrackGetLastPlay(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // Both track_id and album_id are read unguarded, so both must be supplied as numbers for the
    // request to be built.
    map.put("track_id", String.valueOf(params.getInt("track_id")));
    map.put("album_id", String.valueOf(params.getInt("album_id")));

    if(params.hasKey("contains_paid")) {
      // The flag is sent as the text "true" or "false" produced by String.valueOf; when the key is
      // absent no entry is added.
      map.put("contains_paid", String.valueOf(params.getBoolean("contains_paid")));
    }

    CommonRequest.getLastPlayTracks(map, new IDataCallBack<LastPlayTrackList>() {
      @Override
      public void onSuccess(@Nullable LastPlayTrackList lastPlayTrackList) {
        sendResult(lastPlayTrackList);
      }

      public void sendResult(@Nullable LastPlayTrackList lastPlayTrackList) {
        if (null == lastPlayTrackList) {
          Log.e(TAG, "onSuccess: LastPlayTrackList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(lastPlayTrackList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取某分类下的元数据
  @ReactMethod
  public void getMetadataList(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // category_id is the only parameter and is read unguarded.
    map.put("category_id", String.valueOf(params.getInt("category_id")));

    CommonRequest.getMetadataList(map, new IDataCallBack<MetaDataList>() {
      @Override
      public void onSuccess(@Nullable MetaDataList metaDataList) {
        sendResult(metaDataList);
      }

      public void sendResult(@Nullable MetaDataList metaDataList) {
        if (null == metaDataList) {
          Log.e(TAG, "onSuccess: MetaDataList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(metaDataList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //通过元数据获取专辑列表
  @ReactMethod
  public void getMetadataAlbums(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();

    //可选
    if(params.hasKey("category_id") && !params.isNull("category_id")) {
      // Guarded by both hasKey and isNull, so an explicit null from JS is skipped instead of being
      // read as a number.
      map.put("category_id", String.valueOf(params.getInt("category_id")));
    }

    if(params.hasKey("calc_dimension") && !params.isNull("calc_dimension")) {
      map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
    }

    // metadata_attributes is forwarded as an opaque string when non-empty; its contents are not
    // parsed here.
    if(params.hasKey("metadata_attributes")) {
      String metadataAttributes = params.getString("metadata_attributes");
      if(!TextUtils.isEmpty(metadataAttributes)) {
        map.put("metadata_attributes", metadataAttributes);
      }
    }

    // page below 1 is left out.
    if(params.hasKey("page")){
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count clamped to the 1..200 range, with nonpositive values replaced by 20.
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    // Returns the same AlbumList type as getAlbumsList, converted whole into one map.
    CommonRequest.getMetadataAlbumList(map, new IDataCallBack<AlbumList>() {
      @Override
      public void onSuccess(@Nullable AlbumList albumList) {
        sendResult(albumList);
      }

      public void sendResult(@Nullable AlbumList albumList) {
        if (null == albumList) {
          Log.e(TAG, "onSuccess: MetaDataList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(albumList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //搜索专辑
  @ReactMethod
  public void searchAlbums(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // q is the search text, read with no presence or emptiness check, so an empty query string is
    // sent as is.
    map.put("q", params.getString("q"));

    // calc_dimension and category_id are optional here and added only when their keys exist,
    // unlike getAlbumsList where calc_dimension is required.
    if(params.hasKey("calc_dimension")){
      map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
    }

    if(params.hasKey("category_id")){
      map.put("category_id", String.valueOf(params.getInt("category_id")));
    }

    // page below 1 is left out.
    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count clamped: nonpositive becomes 20, above 200 becomes 200.
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getSearchedAlbums(map, new IDataCallBack<SearchAlbumList>() {
      @Override
      public void onSuccess(@Nullable SearchAlbumList searchAlbumList) {
        sendResult(searchAlbumList);
      }

      public void sendResult(@Nullable SearchAlbumList searchAlbumList) {
        if (null == searchAlbumList) {
          Log.e(TAG, "onSuccess: SearchAlbumList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(searchAlbumList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }



  //搜索声音
  @ReactMethod
  public void searchTracks(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // Parameter handling mirrors searchAlbums key for key, so a change to one usually belongs in
    // both.
    map.put("q", params.getString("q"));

    if(params.hasKey("calc_dimension")){
      map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
    }

    if(params.hasKey("category_id")){
      map.put("category_id", String.valueOf(params.getInt("category_id")));
    }

    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    // The search result is converted whole into one map.
    CommonRequest.getSearchedTracks(map, new IDataCallBack<SearchTrackList>() {
      @Override
      public void onSuccess(@Nullable SearchTrackList searchTrackList) {
        sendResult(searchTrackList);
      }

      public void sendResult(@Nullable SearchTrackList searchTrackList) {
        if (null == searchTrackList) {
          Log.e(TAG, "onSuccess: SearchTrackList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(searchTrackList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //搜索热词
  @ReactMethod
  public void searchHotWords(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // top is required and sent unmodified, without the 1..200 clamp applied to count elsewhere.
    map.put("top", String.valueOf(params.getInt("top")));

    CommonRequest.getHotWords(map, new IDataCallBack<HotWordList>() {
      @Override
      public void onSuccess(@Nullable HotWordList hotWordList) {
        sendResult(hotWordList);
      }

      public void sendResult(@Nullable HotWordList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: HotWordList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //搜索联想词
  @ReactMethod
  public void searchSuggestWords(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // q is forwarded as typed, including an empty string.
    map.put("q", params.getString("q"));

    CommonRequest.getSuggestWord(map, new IDataCallBack<SuggestWords>() {
      @Override
      public void onSuccess(@Nullable SuggestWords suggestWords) {
        sendResult(suggestWords);
      }

      public void sendResult(@Nullable SuggestWords list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: HotWordList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //搜索电台
  @ReactMethod
  public void searchRadios(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();

    // Every parameter here is optional, so an empty map can be sent; unlike the other searches, q
    // is dropped when empty rather than sent.
    if(params.hasKey("q")) {
      String q = params.getString("q");
      if(!TextUtils.isEmpty(q)) {
        map.put("q", q);
      }
    }

    // radio_category_id is added when the key exists, with no range check.
    if(params.hasKey("radio_category_id")){
      map.put("radio_category_id", String.valueOf(params.getInt("radio_category_id")));
    }

    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getSearchedRadios(map, new IDataCallBack<RadioList>() {
      @Override
      public void onSuccess(@Nullable RadioList radioList) {
        sendResult(radioList);
      }

      public void sendResult(@Nullable RadioList radioList) {
        if (null == radioList) {
          Log.e(TAG, "onSuccess: RadioList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(radioList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //综合搜索
  @ReactMethod
  public void searchAll(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // q is required; only paging is optional for the combined search.
    map.put("q", params.getString("q"));

    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count clamped to 1..200 as in the other searches.
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getSearchAll(map, new IDataCallBack<SearchAll>() {
      @Override
      public void onSuccess(@Nullable SearchAll searchAll) {
        sendResult(searchAll);
      }

      public void sendResult(@Nullable SearchAll searchAll) {
        if (null == searchAll) {
          Log.e(TAG, "onSuccess: SearchAll is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(searchAll));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //搜索主播
  @ReactMethod
  public void searchAnnouncers(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // q is required; calc_dimension is optional and sent unchanged when present.
    map.put("q", params.getString("q"));

    if(params.hasKey("calc_dimension")){
      map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
    }

    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count clamped: e.g. 0 is sent as "20", 1000 as "200".
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getSearchAnnouncers(map, new IDataCallBack<AnnouncerList>() {
      @Override
      public void onSuccess(@Nullable AnnouncerList announcerList) {
        sendResult(announcerList);
      }

      public void sendResult(@Nullable AnnouncerList announcerList) {
        if (null == announcerList) {
          Log.e(TAG, "onSuccess: SearchAll is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(announcerList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取相关专辑
  @ReactMethod
  public void getAlbumsRelative(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // album_id is the only parameter and is read unguarded.
    map.put("album_id", String.valueOf(params.getInt("album_id")));

    CommonRequest.getRelativeAlbums(map, new IDataCallBack<RelativeAlbums>() {
      @Override
      public void onSuccess(@Nullable RelativeAlbums relativeAlbums) {
        sendResult(relativeAlbums);
      }

      public void sendResult(@Nullable RelativeAlbums relativeAlbums) {
        if (null == relativeAlbums) {
          Log.e(TAG, "onSuccess: SearchAll is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(relativeAlbums));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //通过track_id获取相关专辑
  @ReactMethod
  public void getTracksRelativeAlbum(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // track_id is required; the result uses the same RelativeAlbums type and conversion as
    // getAlbumsRelative.
    map.put("track_id", String.valueOf(params.getInt("track_id")));

    CommonRequest.getRelativeAlbumsUseTrackId(map, new IDataCallBack<RelativeAlbums>() {
      @Override
      public void onSuccess(@Nullable RelativeAlbums relativeAlbums) {
        sendRelativeAlbumsByTrack(relativeAlbums);
      }

      public void sendRelativeAlbumsByTrack(@Nullable RelativeAlbums relativeAlbums) {
        if (null == relativeAlbums) {
          Log.e(TAG, "onSuccess: SearchAll is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(relativeAlbums));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });

  }


  //获取离线列表的推荐列表。
  @ReactMethod
  public void getAlbumsRecommendDownload(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // calc_dimension is required here, and this request reads no count parameter.
    map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));

    // page below 1 is left out.
    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    CommonRequest.getRecommendDownloadList(map, new IDataCallBack<RecommendDownload>() {
      @Override
      public void onSuccess(@Nullable RecommendDownload recommendDownload) {
        sendResult(recommendDownload);
      }

      public void sendResult(@Nullable RecommendDownload recommendDownload) {
        if (null == recommendDownload) {
          Log.e(TAG, "onSuccess: RecommendDownload is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(recommendDownload));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取猜你喜欢列表
  @ReactMethod
  public void getAlbumsGuessLike(ReadableMap params, final Callback callback){
        Map<String, String> map = new HashMap<>();

        // like_count is forwarded as given, with no clamp or lower bound.
        if(params.hasKey("like_count")){
          map.put("like_count", String.valueOf(params.getInt("like_count")));
        }

        CommonRequest.getGuessLikeAlbum(map, new IDataCallBack<GussLikeAlbumList>() {
          @Override
          public void onSuccess(@Nullable GussLikeAlbumList guessLikeAlbumList) {
            sendResult(guessLikeAlbumList);
          }

          public void sendResult(@Nullable GussLikeAlbumList guessLikeAlbumList) {
            if (null == guessLikeAlbumList) {
              Log.e(TAG, "onSuccess: GussLikeAlbumList is null");
              callback.invoke("emptyList", "response list is null");
              return;
            }
            // Success sends an array of the albums from getAlbumList, not a map of the response.
            callback.invoke(GuessLikeAlbumApi.toWritableArray(guessLikeAlbumList.getAlbumList()));
          }

          @Override
          public void onError(int code, String message) {
            callback.invoke(String.valueOf(code), message);
          }
        });
  }

  //获取猜你喜欢列表
  @ReactMethod
  public void getAlbumsStoryMachineGuessLike(ReadableMap params, final Callback callback){
        Map<String, String> map = new HashMap<>();
        // Same like_count handling as getAlbumsGuessLike, plus optional contains_paid, sent as
        // "true"/"false", and category_id.
        if(params.hasKey("like_count")){
          map.put("like_count", String.valueOf(params.getInt("like_count")));
        }
        if(params.hasKey("contains_paid")){
          map.put("contains_paid", String.valueOf(params.getBoolean("contains_paid")));
        }
        if(params.hasKey("category_id")){
          map.put("category_id", String.valueOf(params.getInt("category_id")));
        }

              // The request goes through GuessLikeAlbumApi.fetchGuessLikeAlbums instead of
              // CommonRequest; the reply handling below matches getAlbumsGuessLike, so both
              // deliver an album array.
              GuessLikeAlbumApi.fetchGuessLikeAlbums(map, new IDataCallBack<GussLikeAlbumList>() {
                  @Override
                  public void onSuccess(@Nullable GussLikeAlbumList guessLikeAlbumList) {
                  sendResult(guessLikeAlbumList);
          }

          public void sendResult(@Nullable GussLikeAlbumList guessLikeAlbumList) {
            if (null == guessLikeAlbumList) {
              Log.e(TAG, "onSuccess: GussLikeAlbumList is null");
              callback.invoke("emptyList", "response list is null");
              return;
            }
            callback.invoke(GuessLikeAlbumApi.toWritableArray(guessLikeAlbumList.getAlbumList()));
          }

          @Override
          public void onError(int code, String message) {
            callback.invoke(String.valueOf(code), message);
          }
        });
  }

  //获取发现页面推荐专辑推荐
  @ReactMethod
  public void getDiscoveryRecommendAlbums(ReadableMap params, final Callback callback){
        Map<String, String> map = new HashMap<>();

        // display_count is kept only within 1..20; outside that range, e.g. 0 or 25, it is dropped
        // rather than clamped as count is elsewhere, so the request goes without it.
        if(params.hasKey("display_count")){
          int displayCount = params.getInt("display_count");
          if(displayCount >= 1 && displayCount <= 20) {
            map.put("display_count", String.valueOf(displayCount));
          }
        }

        CommonRequest.getDiscoveryRecommendAlbums(map, new IDataCallBack<DiscoveryRecommendAlbumsList>() {
          @Override
          public void onSuccess(@Nullable DiscoveryRecommendAlbumsList recommendAlbumsList) {
                  sendResult(recommendAlbumsList);
          }

          public void sendResult(@Nullable DiscoveryRecommendAlbumsList recommendAlbumsList) {
            if (null == recommendAlbumsList) {
              Log.e(TAG, "onSuccess: DiscoveryRecommendAlbumsList is null");
              callback.invoke("emptyList", "response list is null");
              return;
            }
            // The whole recommendation list is converted into one map.
            callback.invoke(GuessLikeAlbumApi.toWritableMap(recommendAlbumsList));
          }

          @Override
          public void onError(int code, String message) {
            callback.invoke(String.valueOf(code), message);
          }
        });
  }

  //获取某一分类下的专辑推荐
  @ReactMethod
  public void getCategoryRecommendAlbums(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // category_id is required and read unguarded.
    map.put("category_id", String.valueOf(params.getInt("category_id")));

    if(params.hasKey("display_count")){
      int displayCount = params.getInt("display_count");
      // Same keep-or-drop rule as getDiscoveryRecommendAlbums: 1..20 is sent, anything else is
      // omitted.
      if(displayCount >= 1 && displayCount <= 20) {
        map.put("display_count", String.valueOf(displayCount));
      }
    }

    CommonRequest.getCategoryRecommendAlbums(map, new IDataCallBack<CategoryRecommendAlbumsList>() {
      @Override
      public void onSuccess(@Nullable CategoryRecommendAlbumsList recommendAlbumsList) {
              sendResult(recommendAlbumsList);
      }

      public void sendResult(@Nullable CategoryRecommendAlbumsList recommendAlbumsList) {
        if (null == recommendAlbumsList) {
          Log.e(TAG, "onSuccess: CategoryRecommendAlbumsList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(recommendAlbumsList));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取排行榜banner
  @ReactMethod
  public void getRankBanners(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // id is required and read unguarded.
    map.put("id", String.valueOf(params.getInt("id")));

    CommonRequest.getRankBannerList(map, new IDataCallBack<RankBannerList>() {
      @Override
      public void onSuccess(@Nullable RankBannerList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable RankBannerList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: RankBannerList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Success sends an array of the banners from getBannerList.
        callback.invoke(GuessLikeAlbumApi.toWritableArray(list.getBannerList()));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取发现banner
  @ReactMethod
  public void getDiscoveryBanners(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // channel and app_version each need a key, a non-null value and non-empty text before they are
    // sent.
    if(params.hasKey("channel") && !params.isNull("channel")){
      String channel = params.getString("channel");
      if(!TextUtils.isEmpty(channel)) {
        map.put("channel", channel);
      }
    }
    if(params.hasKey("app_version") && !params.isNull("app_version")){
      String appVersion = params.getString("app_version");
      if(!TextUtils.isEmpty(appVersion)) {
        map.put("app_version", appVersion);
      }
    }

    // image_scale is read as an int and sent when non-null, with no range check.
    if(params.hasKey("image_scale") && !params.isNull("image_scale")){
      map.put("image_scale", String.valueOf(params.getInt("image_scale")));
    }

    CommonRequest.getDiscoveryBannerList(map, new IDataCallBack<DiscoveryBannerList>() {
      @Override
      public void onSuccess(@Nullable DiscoveryBannerList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable DiscoveryBannerList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: DiscoveryBannerList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Banners are returned as an array, as in getRankBanners.
        callback.invoke(GuessLikeAlbumApi.toWritableArray(list.getBannerList()));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取分类banner
  @ReactMethod
  public void getCategoryBanners(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // All five parameters are optional; when none is given, an empty map is sent.
    if(params.hasKey("category_id") && !params.isNull("category_id")){
      map.put("category_id", String.valueOf(params.getInt("category_id")));
    }
    if(params.hasKey("content_type") && !params.isNull("content_type")){
      // content_type is checked only for null, so an empty string still goes out, unlike channel
      // and app_version below.
      map.put("content_type", params.getString("content_type"));
    }
    if(params.hasKey("channel") && !params.isNull("channel")){
      String channel = params.getString("channel");
      if(!TextUtils.isEmpty(channel)) {
        map.put("channel", channel);
      }
    }
    if(params.hasKey("app_version") && !params.isNull("app_version")){
      String appVersion = params.getString("app_version");
      if(!TextUtils.isEmpty(appVersion)) {
        map.put("app_version", appVersion);
      }
    }

    if(params.hasKey("image_scale") && !params.isNull("image_scale")){
      map.put("image_scale", String.valueOf(params.getInt("image_scale")));
    }

    CommonRequest.getCategoryBannersV2(map, new IDataCallBack<BannerV2List>() {
      @Override
      public void onSuccess(@Nullable BannerV2List list) {
        sendResult(list);
      }

      public void sendResult(@Nullable BannerV2List list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: DiscoveryBannerList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Banners come from getBannerV2s and are returned as an array.
        callback.invoke(GuessLikeAlbumApi.toWritableArray(list.getBannerV2s()));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取排行榜列表
  @ReactMethod
  public void getRankList(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // rank_type is required and forwarded as an unchecked string.
    map.put("rank_type", params.getString("rank_type"));

    CommonRequest.getRankList(map, new IDataCallBack<RankList>() {
      @Override
      public void onSuccess(@Nullable RankList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable RankList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: RankList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取排行榜专辑数据
  @ReactMethod
  public void getRankAlbum(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // rank_key is required; this method accepts page but never reads a count.
    map.put("rank_key", params.getString("rank_key"));
    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    CommonRequest.getRankAlbumList(map, new IDataCallBack<RankAlbumList>() {
      @Override
      public void onSuccess(@Nullable RankAlbumList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable RankAlbumList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: RankAlbumList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取排行版单曲数据
  @ReactMethod
  public void getRankTrack(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // Same parameters as getRankAlbum: required rank_key, optional page of 1 or more.
    map.put("rank_key", params.getString("rank_key"));
    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    CommonRequest.getRankTrackList(map, new IDataCallBack<RankTrackList>() {
      @Override
      public void onSuccess(@Nullable RankTrackList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable RankTrackList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: RankTrackList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取排行版-电台
  @ReactMethod
  public void getRankRadio(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // radio_count is required and sent unchanged, with no clamp.
    map.put("radio_count", String.valueOf(params.getInt("radio_count")));

    CommonRequest.getRankRadios(map, new IDataCallBack<RadioList>() {
      @Override
      public void onSuccess(@Nullable RadioList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable RadioList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: RadioList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //获取主播分类
  @ReactMethod
  public void getAnnouncerCategory(final Callback callback){
        // No params map is taken; JS calls this with only a callback, and an empty map is sent.
        CommonRequest.getAnnouncerCategoryList(Collections.EMPTY_MAP, new IDataCallBack<AnnouncerCategoryList>() {
          @Override
          public void onSuccess(@Nullable AnnouncerCategoryList list) {
            sendResult(list);
          }

          public void sendResult(@Nullable AnnouncerCategoryList list) {
            if (null == list) {
              Log.e(TAG, "onSuccess: AnnouncerCategoryList is null");
              callback.invoke("emptyList", "response list is null");
              return;
            }
            callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
          }

          @Override
          public void onError(int code, String message) {
            callback.invoke(String.valueOf(code), message);
          }
        });
  }

  //获取主播列表
  @ReactMethod
  public void getAnnouncerList(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // Both vcategory_id and calc_dimension are required and read unguarded.
    map.put("vcategory_id", String.valueOf(params.getInt("vcategory_id")));
    map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));

    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count clamped to 1..200 with nonpositive values replaced by 20.
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getAnnouncerList(map, new IDataCallBack<AnnouncerList>() {
      @Override
      public void onSuccess(@Nullable AnnouncerList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable AnnouncerList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: AnnouncerList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //批量获取主播信息
  @ReactMethod
  public void getAnnouncersBatch(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // ids string forwarded unchanged.
    map.put("ids", params.getString("ids"));

    CommonRequest.getAnnouncersBatch(map, new IDataCallBack<AnnouncerListByIds>() {
      @Override
      public void onSuccess(@Nullable AnnouncerListByIds list) {
        sendResult(list);
      }

      public void sendResult(@Nullable AnnouncerListByIds list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: AnnouncerListByIds is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // Success sends an array of the announcers from getAnnouncers.
        callback.invoke(GuessLikeAlbumApi.toWritableArray(list.getAnnouncers()));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //通过主播获取专辑列表
  @ReactMethod
  public void getAlbumsByAnnouncer(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // aid is required; page and count are optional.
    map.put("aid", String.valueOf(params.getInt("aid")));
    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    // count clamped as elsewhere, e.g. 201 becomes 200.
    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getAlbumsByAnnouncer(map, new IDataCallBack<AlbumList>() {
      @Override
      public void onSuccess(@Nullable AlbumList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable AlbumList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: AlbumList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }

  //通过主播获取声音列表
  @ReactMethod
  public void getTracksByAnnouncer(ReadableMap params, final Callback callback){
    Map<String, String> map = new HashMap<>();
    // aid is required; the paging rules match getAlbumsByAnnouncer.
    map.put("aid", String.valueOf(params.getInt("aid")));

    if(params.hasKey("page")) {
      int page = params.getInt("page");
      if(page >= 1) {
        map.put("page", String.valueOf(page));
      }
    }

    if(params.hasKey("count")){
      int count = params.getInt("count");
      if(count <= 0) {
        count = 20;
      }
      if(count > 200) {
        count = 200;
      }
      map.put("count", String.valueOf(count));
    }

    CommonRequest.getTracksByAnnouncer(map, new IDataCallBack<AnnouncerTrackList>() {
      @Override
      public void onSuccess(@Nullable AnnouncerTrackList list) {
        sendResult(list);
      }

      public void sendResult(@Nullable AnnouncerTrackList list) {
        if (null == list) {
          Log.e(TAG, "onSuccess: AnnouncerTrackList is null");
          callback.invoke("emptyList", "response list is null");
          return;
        }
        // The announcer's track list is converted whole into one map.
        callback.invoke(GuessLikeAlbumApi.toWritableMap(list));
      }

      @Override
      public void onError(int code, String message) {
        callback.invoke(String.valueOf(code), message);
      }
    });
  }


  /**
   * Returns NAME, so this module appears on the JS side under the "RN_Services" key.
   */
  @Override
  public String getName() {
    return NAME;
  }
}
