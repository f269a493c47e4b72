/*
 * Bridges the Ximalaya SDK player to React Native JavaScript as a native module, forwarding each
 * call to the SDK's player manager and player config singletons, which are looked up from the
 * application context on every use. The module registers itself as both the player status listener
 * and the play-list change listener, but only when a playback call reaches
 * addPlayerStatusListener. After that, player callbacks are turned into named events sent to
 * JavaScript through RNUtils.emitEvent. The module keeps three pieces of state: the registration
 * flag, the appointed-time settings that onSoundPrepared reads to seek once a track is ready, and
 * a lazily created Gson. releasePlayer clears the registration flag, so the next playback call
 * registers again.
 */
package com.ximalaya.android.platform.xmPlayer;

import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.ximalaya.android.platform.util.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmDataCallback;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.player.PlayerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The module implements both SDK listener interfaces so it can hand itself to the player manager
 * as the status listener and the play-list change listener.
 */
public class XmPlayerModule extends ReactContextBaseJavaModule implements
    IXmPlayerStatusListener, IXmDataCallback {

  /**
   * getName returns this value, and JavaScript finds the module by it.
   */
  private static final String NAME = "RN_XMSDKPlayer";
  private static final String TAG = "XmPlayerModule";

  /**
   * Set by addPlayerStatusListener and cleared by releasePlayer, so the listeners are registered
   * once per release cycle and not again on every playback call.
   */
  private boolean listenerAdded;

  /**
   * Stays null until gson() first needs it, and is reused from then on.
   */
  private Gson mGson;


  public XmPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    listenerAdded = false;
  }


  @ReactMethod
  public void playWithTrack(ReadableMap trackJson, ReadableArray trackList) {
    addPlayerStatusListener();

    // If conversion fails, the method logs and returns without playing anything, but the listeners
    // have already been registered by the line above.
    Track track = PlayerHelper.readableMapToObject(trackJson, Track.class);

    if (track == null) {
      Log.e(TAG, "playWithTrack: json convert error ");
      return;
    }

    List<Track> list = new ArrayList<>();
    int index = -1;
    try {
      if (trackList != null && trackList.size() > 0) {
        for (int i = 0, size = trackList.size(); i < size; i++) {
          ReadableMap trackMap = trackList.getMap(i);
          if (trackMap != null) {
            if (trackMap.hasKey("id")) {
              if (trackMap.getInt("id") == track.getDataId()) {
                // The index is taken before the add, so it is the position the matching entry is
                // about to occupy; for list ids 5, 7, 9 and a track id of 7 the index becomes 1.
                index = list.size();
              }
            }

            list.add(PlayerHelper.readableMapToObject(trackMap, Track.class));
          }
        }
      }

      // the given track is not in the list: put it in front and play it first
      if (list.size() > 0 && index == -1) {
        list.add(0, track);
        index = 0;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (list.size() > 0) {
      PlayerHelper.playTracks(getReactApplicationContext(), list, index);
    } else {
      PlayerHelper.playSingleTrack(getReactApplicationContext(), track);
    }
  }


  @ReactMethod
  public void playWithTrackId(final int trackId) {
    addPlayerStatusListener();

    List<Track> list = playerManager().getPlayList();
    if (list == null || list.isEmpty()) {
      Log.w(TAG, "playWithTrackId: playList is empty , request the track of " + trackId
          + " from server");

      Map<String, String> params = new HashMap<>();
      params.put("ids", String.valueOf(trackId));
      // The batch request is asynchronous, so playback starts later in the callback, and only if
      // the server returns at least one track.
      CommonRequest.getBatchTracks(params, new IDataCallBack<BatchTrackList>() {

        @Override
        public void onSuccess(@Nullable BatchTrackList trackList) {
          playFetchedTrack(trackList);
        }

        // Only the first returned track is used, and a null or empty result is ignored without any
        // message to JavaScript.
        public void playFetchedTrack(@Nullable BatchTrackList trackList) {
          if (trackList != null && trackList.getTracks() != null
              && !trackList.getTracks().isEmpty()) {
            Track track = trackList.getTracks().get(0);
            if (track != null) {
              PlayerHelper.playSingleTrack(getReactApplicationContext(), track);
            }
          }
        }


        @Override
        public void onError(int code, String message) {
          // The failure is only logged; the JavaScript caller receives neither an event nor a
          // result.
          Log.e(TAG, "playWithTrackId: don't have a Track match this trackId " + trackId);
        }
      });
    } else {
      int index = -1;
      for (int i = 0; i < list.size(); i++) {
        //noinspection ConstantConditions
        if (list.get(i) != null && trackId == list.get(i).getDataId()) {
          index = i;
          break;
        }
      }

      // A trackId that is not in a non-empty play list does nothing: there is no server fetch on
      // this path.
      if (index > -1) {
        playerManager().play(index);
      }
    }
  }


  @ReactMethod
  public void recoverPlayHistory(final int trackId, int albumId, final Promise promise) {
    addPlayerStatusListener();

    Map<String, String> params = new HashMap<>();
    params.put("album_id", String.valueOf(albumId));

    CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
      @Override
      public void onSuccess(@Nullable TrackList trackList) {
        loadRecoveredTracks(trackList);
      }

      public void loadRecoveredTracks(@Nullable TrackList trackList) {
        if (trackList != null) {
          List<Track> tracks = trackList.getTracks();

          // The promise is resolved before setPlayList runs, so the JavaScript caller gets the
          // track array before the player's list changes.
          promise.resolve(PlayerHelper.tracksToWritableArray(tracks));

          // Stays 0, the first track, when trackId is not on the returned page.
          int trackIndex = 0;

          for (int i = 0; i < tracks.size(); i++) {
            //noinspection ConstantConditions
            if (tracks.get(i) != null && tracks.get(i).getDataId() == trackId) {
              // For returned ids 11, 12, 13 and a trackId of 12, the play list is set at index 1.
              trackIndex = i;
              break;
            }
          }

          playerManager().setPlayList(tracks, trackIndex);
        } else {
          Log.e(TAG, "onSuccess: TrackList is null");
          promise.reject("emptyList", "response list is null");
        }
      }

      @Override
      public void onError(int code, String message) {
        Log.e(TAG, "onError: " + message);
        promise.reject(String.valueOf(code), message);
      }
    });

  }


  @ReactMethod
  public void playWithDecryptedUrl(String urlLink) {
    addPlayerStatusListener();

    if (TextUtils.isEmpty(urlLink)) {
      Log.e(TAG, "playWithDecryptedUrl:  url is null or empty ");
    } else {
      Track track = new Track();
      track.setDownloadUrl(urlLink);

      PlayerHelper.playSingleTrack(getReactApplicationContext().getApplicationContext(), track);
    }
  }


  @ReactMethod
  public void pauseTrackPlay() {
    playerManager().pause();
  }


  @ReactMethod
  public void resumeTrackPlay() {
    playerManager().play();
  }


  @ReactMethod
  public void stopTrackPlay() {
    playerManager().stop();
  }


  @ReactMethod
  public void seekToTime(int duration) {
    // Seconds are converted to milliseconds, so 30 seeks to 30000; the multiplication is int
    // arithmetic, so values above 2147483 seconds wrap.
    playerManager().seekTo(duration * 1000);
  }


  @ReactMethod
  public void getPlayerState(Promise promise) {
    int status = playerManager().getPlayerStatus();
    promise.resolve(PlayerHelper.mapPlayerStatus(status));
  }


  @ReactMethod
  public void getLivePlayerState(Promise promise) {
    // Reads the same status as getPlayerState, mapped the same way.
    int status = playerManager().getPlayerStatus();
    promise.resolve(PlayerHelper.mapPlayerStatus(status));
  }


  @ReactMethod
  public void setVolume(float volume) {
    // The same value is applied to both the left and right channels.
    playerManager().setVolume(volume, volume);
  }


  @ReactMethod
  public void getVolume(Promise promise) {
    float volume = PlayerHelper.getVolumeRatio(getReactApplicationContext()
        .getApplicationContext());
    promise.resolve(volume);
  }


  @ReactMethod
  public void getPlayRate(Promise promise) {
    float speed = playerManager().getTempo();
    promise.resolve(speed);
  }


  @ReactMethod
  public void setPlayRate(float speed) {
    // Zero and negative speeds are ignored; no upper limit is checked here.
    if (speed > 0) {
      playerManager().setTempo(speed);
    }
  }


  @ReactMethod
  public void resetPlaySpeed() {
    playerManager().setTempo(1.0f);
  }


  @ReactMethod
  public void getUsingHighQualityUrl(Promise promise) {
    boolean isHighQuality = PlayerHelper.isHighBitrateEnabled(getReactApplicationContext()
        .getApplicationContext());
    promise.resolve(isHighQuality);
  }


  @ReactMethod
  public void setUsingHighQualityUrl(boolean usingHighQualityUrl) {
    // play type 2 is a track, 3 is a radio
    if (playerManager().getCurrPlayType() == XmPlayerManager.PLAY_TYPE_TRACK) {
      playerConfig().setUseTrackHighBitrate(usingHighQualityUrl);
    } else if (playerManager().getCurrPlayType() == XmPlayerManager.PLAY_TYPE_RADIO) {
      playerConfig().setUseRadioHighBitrate(usingHighQualityUrl);
    }
  }


  @ReactMethod
  public void getUsingResumeFromStart(Promise promise) {
    // Returns the config's breakpoint-resume flag as it is, and the setter below writes that same
    // flag.
    boolean isBreakPoint = playerConfig().isBreakpointResume();
    promise.resolve(isBreakPoint);
  }


  @ReactMethod
  public void setUsingResumeFromStart(boolean usingResumeFromStart) {
    playerConfig().setBreakpointResume(usingResumeFromStart);
  }


  /**
   * Held only in this module, so it is lost when the module is recreated; onSoundPrepared and
   * getInfo read it together with appointedTime.
   */
  private boolean usingStartFromAppointedTime = false;


  @ReactMethod
  public void getUsingStartFromAppointedTime(Promise promise) {
    promise.resolve(usingStartFromAppointedTime);
  }


  @ReactMethod
  public void setUsingStartFromAppointedTime(boolean usingStartFromAppointedTime) {
    this.usingStartFromAppointedTime = usingStartFromAppointedTime;
  }


  /**
   * Measured in seconds; a value of 0 or below turns off the seek in onSoundPrepared even while
   * the flag above is on.
   */
  private float appointedTime;


  @ReactMethod
  public void setAppointedTime(float appointedTime) {
    this.appointedTime = appointedTime;
  }


  @ReactMethod
  public void getAppointedTime(Promise promise) {
    promise.resolve(appointedTime);
  }


  @ReactMethod
  public void playList(Promise promise) {
    List<Track> list = playerManager().getPlayList();
    promise.resolve(PlayerHelper.tracksToWritableArray(list));
  }


  @ReactMethod
  public void currentTrack(Promise promise) {
    // Offsets are relative to the current track: 0 here, 1 in nextTrack, -1 in prevTrack.
    Track track = PlayerHelper.getTrackAtOffset(getReactApplicationContext()
        .getApplicationContext(), 0);

    promise.resolve(PlayerHelper.toWritableMap(track));
  }


  @ReactMethod
  public void nextTrack(Promise promise) {
    Track track = PlayerHelper.getTrackAtOffset(getReactApplicationContext()
        .getApplicationContext(), 1);

    promise.resolve(PlayerHelper.toWritableMap(track));
  }


  @ReactMethod
  public void prevTrack(Promise promise) {
    Track track = PlayerHelper.getTrackAtOffset(getReactApplicationContext()
        .getApplicationContext(), -1);

    promise.resolve(PlayerHelper.toWritableMap(track));
  }


  @ReactMethod
  public void setPlayMode(int playMode) {
    // The raw int goes through PlayMode.getIndex. setTrackPlayMode maps through
    // PlayerHelper.intToPlayMode instead; both read 0 list, 1 single loop, 2 random, 3 list loop.
    playerManager().setPlayMode(XmPlayListControl.PlayMode.getIndex(playMode));
  }


  @ReactMethod
  public void setTrackPlayMode(int playMode) {
    // Unlike setPlayMode, this also registers the listeners before the mode changes.
    addPlayerStatusListener();

    playerManager().setPlayMode(PlayerHelper.intToPlayMode(playMode));
  }


  @ReactMethod
  public void replacePlayList(ReadableArray trackList) {
    List<Track> list = new ArrayList<>();

    if (trackList != null && trackList.size() > 0) {
      for (int i = 0; i < trackList.size(); i++) {
        String json = trackList.getString(i);
        Track track = gson().fromJson(json, Track.class);

        if (track != null) {
          list.add(track);
        }
      }
    }

    // When no track parses, the current play list stays as it was; otherwise playback is
    // positioned at the first track.
    if (list.size() > 0) {
      playerManager().setPlayList(list, 0);
    }
  }


  @ReactMethod
  public void hasNextTrack(Promise promise) {
    promise.resolve(playerManager().hasNextSound());
  }


  @ReactMethod
  public void hasPrevTrack(Promise promise) {
    promise.resolve(playerManager().hasPreSound());
  }


  @ReactMethod
  public void playNextTrack() {
    addPlayerStatusListener();

    playerManager().playNext();
  }


  @ReactMethod
  public void playPrevTrack() {
    addPlayerStatusListener();

    playerManager().playPre();
  }


  @ReactMethod
  public void setAutoNexTrack(boolean autoNexTrackWithList) {
    // true loops through the whole list, and false switches to single mode.
    if (autoNexTrackWithList) {
      playerManager().setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
    } else {
      playerManager().setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE);
    }
  }


  @ReactMethod
  public void continuePlayFromAlbum(int albumId, int index) {
    addPlayerStatusListener();

    PlayerHelper.playAlbumById(getReactApplicationContext().getApplicationContext(),
        albumId, index);
  }


  @ReactMethod
  public void getInfo(Promise promise) {
    // Combines the module's own appointed-time state and the current tempo with whatever
    // PlayerHelper reads from the player.
    promise.resolve(PlayerHelper.getPlayerStateMap(getReactApplicationContext().getApplicationContext(),
        usingStartFromAppointedTime, appointedTime, playerManager().getTempo()));
  }


  /**
   * Stops playback and unhooks both listeners. The next call that registers again will also
   * reset breakpoint resume to false.
   */
  @ReactMethod
  public void releasePlayer() {
    playerManager().stop();
    playerManager().removePlayerStatusListener(this);
    playerManager().setPlayListChangeListener(null);
    // Clearing the flag lets the next playback call register both listeners again.
    listenerAdded = false;
  }

  @ReactMethod
  public void getTotalCacheSize(Promise promise){
    // The cache size is passed as a Double because the React Native bridge carries numbers as
    // doubles.
    promise.resolve(Double.valueOf(XmPlayerManager.getPlayCacheSize()));
  }

  @ReactMethod
  public void clearCacheSafely(){
    playerManager().clearPlayCache();
  }

  /**
   * Not exposed to JavaScript; the playback methods call it first. On first registration it forces
   * breakpoint resume off, so setUsingResumeFromStart(true) followed by playWithTrack leaves the
   * flag false.
   */
  public void addPlayerStatusListener(){
    if (!listenerAdded) {
      playerConfig().setBreakpointResume(false);
      playerManager().addPlayerStatusListener(this);
      playerManager().setPlayListChangeListener(this);

      listenerAdded = true;
    }
  }


  @Override
  public String getName() {
    return NAME;
  }

  private XmPlayerManager playerManager() {
    // Looked up on every call rather than cached, always through the application context.
    return XmPlayerManager.getInstance(getReactApplicationContext().getApplicationContext());
  }

  private XmPlayerConfig playerConfig() {
    return XmPlayerConfig.getInstance(getReactApplicationContext().getApplicationContext());
  }


  @Override
  public void onPlayStart() {
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerDidPlaying");
  }


  @Override
  public void onPlayPause() {
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerDidPaused");

    // A pause while the device has no network also sends the bad-network event, after the plain
    // pause event.
    if (!PlayerUtil.isConnectNetwork(getReactApplicationContext().getApplicationContext())) {
      RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerDidPausePlayForBadNetwork");
    }
  }


  @Override
  public void onPlayStop() {
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerDidStopped");
  }


  @Override
  public void onSoundPlayComplete() {
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerDidEnd");
  }


  @Override
  public void onSoundPrepared() {
    // The will-play event is sent before any seek to the appointed time.
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerWillPlaying");

    if (usingStartFromAppointedTime && appointedTime > 0) {
      Log.i(TAG, "onSoundPrepared: usingStartFromAppointedTime " + usingStartFromAppointedTime
          + "  " + appointedTime);
      // appointedTime is in seconds, as for seekToTime; the player seeks in milliseconds, so 12.9
      // seeks to 12900.
      playerManager().seekTo((int) (appointedTime * 1000));
    }
  }


  @Override
  public void onSoundSwitch(PlayableModel oldModel, PlayableModel newModel) {

  }


  @Override
  public void onBufferingStart() {
    Log.i(TAG, "onBufferingStart: ");
  }


  @Override
  public void onBufferingStop() {
  }


  @Override
  public void onBufferProgress(int percent) {
    WritableMap map = Arguments.createMap();
    map.putInt("percent", percent);
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayNotifyCacheProcess", map);
  }


  @Override
  public void onPlayProgress(int currPos, int duration) {
    WritableMap map = Arguments.createMap();
    // currPos goes out unchanged under currentSecond, and the ratio comes from
    // PlayerHelper.computeRatio.
    map.putDouble("percent", PlayerHelper.computeRatio(currPos, duration));
    map.putInt("currentSecond", currPos);
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayNotifyProcess", map);
  }


  @Override
  public boolean onError(XmPlayerException e) {
    WritableMap map = Arguments.createMap();
    // The current track, at offset 0, is sent as a JSON string, not as a map.
    map.putString("track", gson().toJson(
        PlayerHelper.getTrackAtOffset(getReactApplicationContext()
            .getApplicationContext(), 0)));
    map.putString("error", e.getMessage());
    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerDidFailedToPlayTrack", map);
    return false;
  }


  @Override
  public void onError(int code, String message, boolean flag) throws RemoteException {
    // The message is nested under data.exceptionReason, and the numeric code is sent as a string
    // in type.
    WritableMap map = Arguments.createMap();
    map.putString("exceptionReason", message);

    WritableMap data = Arguments.createMap();
    data.putString("type", String.valueOf(code));
    data.putMap("data", map);

    RNUtils.emitEvent(getReactApplicationContext(), "XMTrackPlayerDidErrorWithType", data);
  }


  @Override
  public void onDataReady(List<Track> trackList, boolean hasMoreData,
      boolean isCache) throws RemoteException {
  }


  @Override
  public IBinder asBinder() {
    return null;
  }


  private Gson gson() {
    // Created on first use by replacePlayList or the playback error callback.
    if (mGson == null) {
      mGson = new Gson();
    }

    return mGson;
  }
}
