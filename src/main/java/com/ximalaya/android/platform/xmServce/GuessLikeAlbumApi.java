/*
 * Requests a list of albums from an open API gateway endpoint and turns the response body into a
 * GussLikeAlbumList. Every request carries a fixed device_type parameter. Parsing runs inside the
 * SDK request callback before the caller's IDataCallBack receives the result. Two helpers convert
 * any object or list to React Native bridge values through the shared Gson and JsonMapConverter.
 */
package com.ximalaya.android.platform.xmServce;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.android.platform.thirdParty.JsonMapConverter;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.httputil.BaseResponse;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.GussLikeAlbumList;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuessLikeAlbumApi {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * Returns null if the Gson output cannot be parsed as a JSON object, for example when the
     * object serializes to an array.
     */
    static WritableMap toWritableMap(Object object) {
        WritableMap map = null;
        try {
            map = JsonMapConverter.convertJsonToMap(new JSONObject(getGson().toJson(object)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Same pattern for lists; a JSONException leaves the result null.
     */
    static WritableArray toWritableArray(List list) {
        WritableArray array = null;
        try {
            array = JsonMapConverter.convertJsonToArray(new JSONArray(gson.toJson(list)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    public static void fetchGuessLikeAlbums(Map<String, String> params, IDataCallBack<GussLikeAlbumList> callBack) {
        // Writes into the caller's map, so params must be mutable and the caller sees device_type
        // added.
        params.put("device_type", "2");
        CommonRequest.baseGetRequest("https://api.ximalaya.com/openapi-gateway-app/albums/story_machine_guess_like", params, callBack, new CommonRequest.IRequestCallBack() {
            @Override
            public GussLikeAlbumList success(String response) throws Exception {
                return parseGuessLikeAlbums(response);
            }
            GussLikeAlbumList parseGuessLikeAlbums(String response) throws Exception {
                // The anonymous TypeToken subclass keeps the List<Album> element type that erasure
                // would drop, so Gson builds Album objects.
                List<Album> result = BaseResponse.getResponseBodyStringToObject(new TypeToken<List<Album>>() {
                }.getType(), response);
                GussLikeAlbumList albumList = new GussLikeAlbumList();
                albumList.setAlbumList(result);
                return albumList;
            }
        });
    }
}
