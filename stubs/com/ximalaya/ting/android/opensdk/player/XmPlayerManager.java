/*
 * play(position) releases the previous MediaPlayer, reports the switch, picks a source and
 * prepares a new player asynchronously. onPrepared then seeks to any breakpoint that pause or stop
 * kept and starts, and the progress runnable reports the position each second while the status
 * stays started. The prepared, completion and error callbacks check that their player is still the
 * current one, so late events from a released player are dropped. When a sound ends, onComplete
 * clears its breakpoint and then, by play mode, replays it, moves on through step, or stays
 * completed. Breakpoints are kept only in memory, by track id.
 */
package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.service.IXmDataCallback;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl.PlayMode;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the open SDK's XmPlayerManager (not in this tree): the play list, the current
 * index, the play mode, status, tempo, volume, seeking, breakpoint resume and the play cache, with
 * the sound played by android.media.MediaPlayer. A track plays from its downloaded file when that
 * exists, else from play_url_64 (high bitrate on) or play_url_32, else from download_url.
 * Listeners are called on the main thread. Status codes are the STATE_* constants below.
 */
public class XmPlayerManager {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_COMPLETED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_PREPARING = 9;

    /** Play types as getCurrPlayType reports them. */
    public static final int PLAY_TYPE_TRACK = 2;
    public static final int PLAY_TYPE_RADIO = 3;

    /** IXmDataCallback.onError code: the track to play carries no URL. */
    public static final int ERROR_NO_URL = 1;

    private static final int PROGRESS_INTERVAL_MS = 1000;
    private static XmPlayerManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final List<IXmPlayerStatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Long, Integer> breakpoints = new HashMap<>();
    private final List<Track> playList = new ArrayList<>();
    private IXmDataCallback playListChangeListener;
    private int index = -1;
    private int status = STATE_IDLE;
    private PlayMode playMode = PlayMode.PLAY_MODEL_LIST;
    private float tempo = 1.0f;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private MediaPlayer player;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && status == STATE_STARTED) {
                int position = player.getCurrentPosition();
                for (IXmPlayerStatusListener listener : listeners) {
                    listener.onPlayProgress(position, player.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private XmPlayerManager(Context context) {
        this.context = context;
    }

    /** One instance per application context. */
    public static synchronized XmPlayerManager getInstance(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.release();
            }
            instance = new XmPlayerManager(app);
        }
        return instance;
    }

    /** Bytes in the play cache, the player's folder in the cache directory. */
    public static long getPlayCacheSize() {
        XmPlayerManager manager = instance;
        if (manager == null) {
            return 0;
        }
        long size = 0;
        File[] files = manager.cacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    public void clearPlayCache() {
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File cacheDir() {
        return new File(context.getCacheDir(), "xmplayer");
    }

    // ---- the play list ----

    public void playList(TrackList trackList, int startIndex) {
        playList(trackList.getTracks(), startIndex);
    }

    public void playList(List<Track> tracks, int startIndex) {
        setPlayList(tracks, startIndex);
        play(startIndex);
    }

    /** Replaces the list and the current index without playing. */
    public void setPlayList(List<Track> tracks, int startIndex) {
        release();
        playList.clear();
        playList.addAll(tracks);
        index = startIndex;
        status = STATE_IDLE;
        if (playListChangeListener != null) {
            try {
                playListChangeListener.onDataReady(new ArrayList<>(playList), false, false);
            } catch (RemoteException e) {
                // in process: not thrown
            }
        }
    }

    public List<Track> getPlayList() {
        return new ArrayList<>(playList);
    }

    public int getCurrentIndex() {
        return index;
    }

    /** The track at this list position, or null when there is none. */
    public Track getTrack(int position) {
        return position >= 0 && position < playList.size() ? playList.get(position) : null;
    }

    public int getCurrPlayType() {
        Track current = getTrack(index);
        return current != null && "radio".equals(current.getKind()) ? PLAY_TYPE_RADIO : PLAY_TYPE_TRACK;
    }

    public int getPlayerStatus() {
        return status;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    public boolean hasNextSound() {
        if (playMode == PlayMode.PLAY_MODEL_LIST_LOOP || playMode == PlayMode.PLAY_MODEL_RANDOM) {
            return playList.size() > 1;
        }
        return index + 1 < playList.size();
    }

    public boolean hasPreSound() {
        if (playMode == PlayMode.PLAY_MODEL_LIST_LOOP || playMode == PlayMode.PLAY_MODEL_RANDOM) {
            return playList.size() > 1;
        }
        return index > 0 && !playList.isEmpty();
    }

    public void playNext() {
        int next = step(1);
        if (next >= 0) {
            play(next);
        }
    }

    public void playPre() {
        int previous = step(-1);
        if (previous >= 0) {
            play(previous);
        }
    }

    /** The position one step away in the play mode (list loop wraps, random picks another), or -1. */
    private int step(int direction) {
        int size = playList.size();
        if (size == 0) {
            return -1;
        }
        if (playMode == PlayMode.PLAY_MODEL_RANDOM) {
            if (size == 1) {
                return -1;
            }
            int other = random.nextInt(size - 1);
            return other >= index ? other + 1 : other;
        }
        int target = index + direction;
        if (playMode == PlayMode.PLAY_MODEL_LIST_LOOP) {
            return (target + size) % size;
        }
        return target >= 0 && target < size ? target : -1;
    }

    /** What plays after a sound ends. */
    private void onComplete() {
        status = STATE_COMPLETED;
        breakpoints.remove(currentId());
        for (IXmPlayerStatusListener listener : listeners) {
            listener.onSoundPlayComplete();
        }
        if (playMode == PlayMode.PLAY_MODEL_SINGLE_LOOP) {
            play(index);
        } else if (playMode != PlayMode.PLAY_MODEL_SINGLE) {
            playNext();
        }
    }

    // ---- transport ----

    /** Resumes a paused sound; otherwise plays the current one from the start. */
    public void play() {
        if (status == STATE_PAUSED && player != null) {
            start();
        } else if (status != STATE_STARTED && status != STATE_PREPARING && getTrack(index) != null) {
            play(index);
        }
    }

    public void play(int position) {
        Track track = getTrack(position);
        if (track == null) {
            return;
        }
        Track last = getTrack(index);
        release();
        index = position;
        for (IXmPlayerStatusListener listener : listeners) {
            listener.onSoundSwitch(last, track);
        }
        String source = sourceOf(track);
        if (TextUtils.isEmpty(source)) {
            status = STATE_ERROR;
            if (playListChangeListener != null) {
                try {
                    playListChangeListener.onError(ERROR_NO_URL, "no url to play track " + track.getDataId(), false);
                } catch (RemoteException e) {
                    // in process: not thrown
                }
            }
            return;
        }
        final MediaPlayer media = new MediaPlayer();
        player = media;
        media.setOnPreparedListener(mp -> onPrepared(mp));
        media.setOnCompletionListener(mp -> {
            if (mp == player) {
                onComplete();
            }
        });
        media.setOnErrorListener((mp, what, extra) -> mp == player && fail(what, extra, "MediaPlayer error"));
        media.setOnBufferingUpdateListener((mp, percent) -> {
            for (IXmPlayerStatusListener listener : listeners) {
                listener.onBufferProgress(percent);
            }
        });
        media.setOnInfoListener((mp, what, extra) -> {
            for (IXmPlayerStatusListener listener : listeners) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    listener.onBufferingStart();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onBufferingStop();
                }
            }
            return false;
        });
        try {
            media.setDataSource(source);
            media.setVolume(leftVolume, rightVolume);
            status = STATE_PREPARING;
            media.prepareAsync();
        } catch (Exception e) {
            fail(0, 0, "can't open " + source + ": " + e.getMessage());
        }
    }

    private String sourceOf(Track track) {
        String saved = track.getDownloadedSaveFilePath();
        if (!TextUtils.isEmpty(saved) && new File(saved).isFile()) {
            return saved;
        }
        if (XmPlayerConfig.getInstance(context).isUseTrackHighBitrate() && !TextUtils.isEmpty(track.getPlayUrl64())) {
            return track.getPlayUrl64();
        }
        if (!TextUtils.isEmpty(track.getPlayUrl32())) {
            return track.getPlayUrl32();
        }
        return !TextUtils.isEmpty(track.getPlayUrl64()) ? track.getPlayUrl64() : track.getDownloadUrl();
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        status = STATE_PREPARED;
        for (IXmPlayerStatusListener listener : listeners) {
            listener.onSoundPrepared();
        }
        Integer breakpoint = breakpoints.get(currentId());
        if (breakpoint != null && XmPlayerConfig.getInstance(context).isBreakpointResume()) {
            player.seekTo(breakpoint);
        }
        if (status == STATE_PREPARED) {
            start();
        }
    }

    private void start() {
        applyTempo();
        player.start();
        status = STATE_STARTED;
        for (IXmPlayerStatusListener listener : listeners) {
            listener.onPlayStart();
        }
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    private boolean fail(int what, int extra, String message) {
        release();
        status = STATE_ERROR;
        XmPlayerException exception = new XmPlayerException(what, extra, message);
        for (IXmPlayerStatusListener listener : listeners) {
            listener.onError(exception);
        }
        return true;
    }

    public void pause() {
        if (status == STATE_STARTED) {
            player.pause();
            status = STATE_PAUSED;
            keepBreakpoint();
            for (IXmPlayerStatusListener listener : listeners) {
                listener.onPlayPause();
            }
        }
    }

    public void stop() {
        if (player != null && (status == STATE_STARTED || status == STATE_PAUSED || status == STATE_PREPARED
                || status == STATE_PREPARING || status == STATE_COMPLETED)) {
            if (status == STATE_STARTED || status == STATE_PAUSED) {
                keepBreakpoint();
            }
            release();
            status = STATE_STOPPED;
            for (IXmPlayerStatusListener listener : listeners) {
                listener.onPlayStop();
            }
        }
    }

    public void seekTo(int ms) {
        if (player != null && (status == STATE_STARTED || status == STATE_PAUSED || status == STATE_PREPARED
                || status == STATE_COMPLETED)) {
            player.seekTo(ms);
        }
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public float getTempo() {
        return tempo;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
        if (status == STATE_STARTED) {
            applyTempo();
        }
    }

    private void applyTempo() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(tempo));
    }

    private long currentId() {
        Track track = getTrack(index);
        return track == null ? 0 : track.getDataId();
    }

    private void keepBreakpoint() {
        breakpoints.put(currentId(), player.getCurrentPosition());
    }

    private void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            old.release();
        }
    }

    // ---- listeners ----

    public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayerStatusListener(IXmPlayerStatusListener listener) {
        listeners.remove(listener);
    }

    public void setPlayListChangeListener(IXmDataCallback listener) {
        playListChangeListener = listener;
    }
}
