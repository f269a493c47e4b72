/*
 * Wraps the XmPlayerManager and XmPlayerConfig singletons for a React Native bridge. It starts
 * playback of an album, a single track or a track list, and it reads back player state. Album
 * playback first fetches page 1 of the tracks asynchronously and starts the player only from the
 * callback. getPlayerStateMap collects the play mode, volume, bitrate flag, play list and
 * neighbouring tracks into one WritableMap, using the offset lookup and the converters further
 * down. Model objects reach the bridge through Gson JSON and then JsonMapConverter, and a
 * ReadableMap takes the reverse route to a typed object. Play modes and player statuses become
 * small integers via the mapping methods.
 */
package com.ximalaya.android.platform.xmPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.ximalaya.android.platform.thirdParty.JsonMapConverter;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放器相关的辅助方法
 */
public class PlayerHelper {
    private static final String TAG = "PlayerHelper";

    /**
     * Shared Gson used only by readableMapToObject; the two converters that produce bridge values
     * create a new Gson per call instead.
     */
    private static Gson gson = new Gson();

    /**
     * Wraps the id in an otherwise bare Album so that playAlbum's id check and track request
     * apply; playAlbum reads nothing but the id.
     */
    public static void playAlbumById(Context context, long albumId, int index) {
        Album album = new Album();
        album.setId(albumId);
        playAlbum(context, album, index);
    }

    /**
     * Fetches only page 1 of the album's tracks. Playback starts at index if it is on that page,
     * otherwise at the first track. A null context or album returns silently, and request errors
     * are only logged.
     */
    public static void playAlbum(Context context, Album album, int index) {
        // An id of zero or below is rejected along with the nulls, so playAlbumById(ctx, 0, 3)
        // does nothing.
        if (context == null || album == null || album.getId() <= 0) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Request parameters are a String map, so the id and the page number are concatenated into
        // text.
        params.put("album_id", album.getId() + "");
        params.put("page", 1 + "");
        // The callback runs after the response arrives, so context and index are captured by the
        // anonymous class and playback cannot start before then.
        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList trackList) {
                playAlbumTracks(trackList);
            }

            void playAlbumTracks(TrackList trackList) {
                // A null or empty page leaves nothing to play, so a toast is shown instead of
                // handing the player an empty list.
                if (trackList == null || trackList.getTracks() == null || trackList.getTracks().size() == 0) {
                    Logger.e(TAG, "doPlayAlbum Get null Album");
                    Toast.makeText(context, "专辑已删除或下架", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Defaults to 0 so an index that is not on the first page still starts playback
                // from the top.
                int trackIndex = 0;
                List<Track> tracks = trackList.getTracks();
                // Example: with 20 tracks on the page, index 5 plays the sixth track, while index
                // 25 or -1 keeps trackIndex at 0.
                if (index >= 0 && index < tracks.size()) {
                    trackIndex = index;
                }
                XmPlayerManager.getInstance(context.getApplicationContext()).playList(trackList, trackIndex);
            }

            @Override
            public void onError(int code, String message) {
                Logger.e(TAG, "doPlayAlbum Get Album Error code:" + code + ", message:" + message);
            }
        });
    }

    public static void playSingleTrack(Context context, Track track) {
        // A null track is ignored; otherwise the track becomes a one-element play list started at
        // position 0.
        if (track == null) {
            return;
        }
        XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(context.getApplicationContext());
        xmPlayerManager.playList(Collections.singletonList(track), 0);
    }

    public static void playTracks(Context context, List<Track> trackList, int index) {
        playTrackList(context, trackList, index, true);
    }

    public static void playTrackList(Context context, List<Track> trackList, int index, boolean updateFromServer) {
        // Only a null or empty list is rejected; index is passed to playList as given, with no
        // range check here.
        if (trackList == null || trackList.isEmpty()) {
            Log.e(TAG, "playTrack: track list is null or empty");
            return;
        }
        XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(context.getApplicationContext());
        xmPlayerManager.playList(trackList, index);
    }

    /**
     * Returns the track at the current index plus offset, e.g. -1 for the previous track and 1 for
     * the next. It returns null without a context, outside track play type, or when the sum drops
     * below 0.
     */
    public static Track getTrackAtOffset(Context context, int offset) {
        if (context == null) {
            return null;
        }
        if (XmPlayerManager.getInstance(context).getCurrPlayType() == XmPlayerManager.PLAY_TYPE_TRACK) {
            //getCurrentIndex 获取的 index 为 0 基准，在该基准下使用 offset 可以得到相对应的 track
            int index = XmPlayerManager.getInstance(context).getCurrentIndex() + offset;
            // With the current index at 0 and offset -1 the sum is -1, so null is returned;
            // indices past the end are left to getTrack.
            if (index > -1) {
                return XmPlayerManager.getInstance(context).getTrack(index);
            }
        }
        return null;
    }

    /**
     * The float cast keeps the fraction: a volume of 7 out of 15 gives about 0.4667, whereas
     * integer division would give 0.
     */
    public static float getVolumeRatio(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (float) currentVolume / maxVolume;
    }

    /**
     * Chooses the track or the radio high-bitrate setting by the current play type; any other play
     * type reports false.
     */
    public static boolean isHighBitrateEnabled(Context context) {
        if (XmPlayerManager.getInstance(context).getCurrPlayType() == XmPlayerManager.PLAY_TYPE_TRACK) {
            return XmPlayerConfig.getInstance(context).isUseTrackHighBitrate();
        } else if (XmPlayerManager.getInstance(context).getCurrPlayType() == XmPlayerManager.PLAY_TYPE_RADIO) {
            return XmPlayerConfig.getInstance(context).isUseRadioHighBitrate();
        }
        return false;
    }

    /**
     * Returns current/duration rounded half-up to five decimals, or 0 when duration is 0.
     */
    public static double computeRatio(int current, int duration) {
        if (duration == 0) {
            return 0;
        } else {
            // The quotient is a float, so BigDecimal sees its exact binary value: 1/3 becomes
            // 0.3333333432674408, which rounds to 0.33333.
            BigDecimal bigDecimal = new BigDecimal((float) current / duration);
            return bigDecimal.setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
    }

    /**
     * A null context yields an empty map. startFromAppointedTime, appointedTime and playRate are
     * echoed from the arguments rather than read from the player.
     */
    public static WritableMap getPlayerStateMap(Context context, boolean startFromAppointedTime, float appointedTime, float playRate) {
        WritableMap state = Arguments.createMap();
        if (context == null) {
            return state;
        }
        XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(context);
        // basic states
        //trackPlayMode
        state.putInt("trackPlayMode", playModeToInt(xmPlayerManager.getPlayMode()));
        //volume
        state.putDouble("volume", PlayerHelper.getVolumeRatio(context));
        //usingHighQualityUrl
        state.putBoolean("usingHighQualityUrl", isHighBitrateEnabled(context));
        //usingResumeFromStart
        state.putBoolean("usingResumeFromStart", XmPlayerConfig.getInstance(context).isBreakpointResume());
        //usingStartFromAppointedTime
        state.putBoolean("usingStartFromAppointedTime", startFromAppointedTime);
        //appointedTime
        state.putDouble("appointedTime", appointedTime);
        //totalCacheSize
        state.putDouble("totalCacheSize", XmPlayerManager.getPlayCacheSize());
        //playRate
        state.putDouble("playRate", playRate);
        //playList
        state.putArray("playList", tracksToWritableArray(xmPlayerManager.getPlayList()));
        //track
        state.putMap("currentTrack", toWritableMap(getTrackAtOffset(context, 0)));
        // Outside track play type, or at the start of the list for prevTrack, getTrackAtOffset
        // gives null and toWritableMap turns that into a null entry.
        state.putMap("prevTrack", toWritableMap(getTrackAtOffset(context, -1)));
        state.putMap("nextTrack", toWritableMap(getTrackAtOffset(context, 1)));
        state.putBoolean("hasNextTrack", xmPlayerManager.hasNextSound());
        state.putBoolean("hasPrevTrack", xmPlayerManager.hasPreSound());
        // is playing
        state.putInt("playerState", mapPlayerStatus(xmPlayerManager.getPlayerStatus()));
        // Both keys come from the same player status via mapPlayerStatus.
        state.putInt("livePlayerState", mapPlayerStatus(xmPlayerManager.getPlayerStatus()));
        return state;
    }

    /**
     * List, single loop, random and list loop become 0 to 3; any other constant stays at 0.
     */
    public static int playModeToInt(XmPlayListControl.PlayMode playMode) {
        int mode = 0;
        switch (playMode) {
            case PLAY_MODEL_LIST:
                mode = 0;
                break;
            case PLAY_MODEL_SINGLE_LOOP:
                mode = 1;
                break;
            case PLAY_MODEL_RANDOM:
                mode = 2;
                break;
            case PLAY_MODEL_LIST_LOOP:
                mode = 3;
                break;
        }
        return mode;
    }

    /**
     * Inverse of playModeToInt; any int outside 0 to 3, such as 7 or -1, falls back to
     * PLAY_MODEL_LIST.
     */
    public static XmPlayListControl.PlayMode intToPlayMode(int playMode) {
        XmPlayListControl.PlayMode mode = XmPlayListControl.PlayMode.PLAY_MODEL_LIST;
        switch (playMode) {
            case 0:
                mode = XmPlayListControl.PlayMode.PLAY_MODEL_LIST;
                break;
            case 1:
                mode = XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP;
                break;
            case 2:
                mode = XmPlayListControl.PlayMode.PLAY_MODEL_RANDOM;
                break;
            case 3:
                mode = XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP;
                break;
        }
        return mode;
    }

    /**
     * Converts the bridge map to JSON text and lets Gson bind it to cls. On a JSONException the
     * trace is printed and null is returned, so callers must handle null.
     */
    static <T> T readableMapToObject(ReadableMap data, Class<T> cls) {
        T object = null;
        try {
            String jsonString = JsonMapConverter.convertMapToJson(data).toString();
            object = gson.fromJson(jsonString, cls);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Serializes with Gson, reparses as a JSONObject and converts that to a bridge map. A null
     * object, or output that is not a JSON object, gives null.
     */
    static WritableMap toWritableMap(Object object) {
        if (object != null) {
            try {
                return JsonMapConverter.convertJsonToMap(new JSONObject(new Gson().toJson(object)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static WritableArray tracksToWritableArray(List<Track> tracks) {
        WritableArray array = Arguments.createArray();
        try {
            // The list is copied into a Vector before serializing; after a JSONException the empty
            // array created above is still returned.
            array = JsonMapConverter.convertJsonToArray(new JSONArray(new Gson().toJson(new Vector<>(tracks))));
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * 将播放器状态转换为回传的状态值：
     * 2、5、9 → 1，3 → 0，其余 → 2
     */
    public static int mapPlayerStatus(int status) {
        // Any status not named in the cases below maps to 2.
        int playerStatus = 2;
        switch (status) {
            case XmPlayerManager.STATE_PREPARED:
                playerStatus = 1;
                break;
            case XmPlayerManager.STATE_STARTED:
                playerStatus = 0;
                break;
            case XmPlayerManager.STATE_PAUSED:
                playerStatus = 1;
                break;
            case XmPlayerManager.STATE_PREPARING:
                playerStatus = 1;
                break;
            default:
                playerStatus = 2;
        }
        return playerStatus;
    }

}
