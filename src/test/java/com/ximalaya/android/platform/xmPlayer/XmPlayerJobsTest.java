/*
 * Drives the React Native player module through the same native-module calls JS makes, and checks
 * the result through Robolectric's shadow MediaPlayer and the calls sent back to JS. Before each
 * test, start() registers 10-second media for the fixed audio URLs, acquires a react holder, waits
 * for its context and configures the open SDK; stop() destroys that holder afterwards. Getters
 * that settle a Promise are read through a synchronous Promise that keeps the settled value. Time
 * moves only when the main looper is idled, so playback progress, track ends and scheduled errors
 * happen only inside idle(...) calls.
 */
package com.ximalaya.android.platform.xmPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.android.platform.PlatformApplication;
import com.ximalaya.android.platform.PlatformTestSupport;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;
import com.ximalaya.android.platform.xmServce.XmServiceModule;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import static com.ximalaya.android.platform.PlatformTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs (RN_XMSDKPlayer) called as JS would, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class XmPlayerJobsTest {
    /**
     * Base URL; track(id) appends "32/<id>.m4a" and "64/<id>.m4a", so track 102 at high quality
     * plays AUDIO + "64/102.m4a", the only 64 entry that start() registers.
     */
    private static final String AUDIO = "http://audio.ximalaya.com/";
    private ReactInstanceHolder holder;
    private CatalystInstance engine;
    private XmPlayerModule player;
    /** The application the module plays for: the pool may hold an instance made at an earlier start. */
    private static Context app;

    @BeforeClass
    public static void servers() throws Exception {
        // Started once for the whole class, before any test acquires a holder.
        PlatformTestSupport.startServers();
    }

    @Before
    public void start() throws Exception {
        // MediaInfo(10000, 0) gives each URL a 10000 ms duration and no preparation delay, so a
        // track reaches its end after idling 10 seconds.
        for (String url : new String[] {"32/101", "32/102", "32/103", "32/201", "64/102"}) {
            media(AUDIO + url + ".m4a", new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        holder = ReactInstanceCache.getInstance().acquireHolder("spare");
        // The react context may appear only after acquireHolder returns, so the test polls for it
        // before reading the catalyst instance.
        assertTrue(waitFor(() -> holder.getInstanceManager().getCurrentReactContext() != null));
        ReactContext context = holder.getInstanceManager().getCurrentReactContext();
        engine = context.getCatalystInstance();
        player = engine.getNativeModule(XmPlayerModule.class);
        // As JS configures the open SDK before any request.
        JavaOnlyMap configure = new JavaOnlyMap();
        configure.putString("appKey", "key");
        configure.putString("appSecret", "secret");
        engine.getNativeModule(XmServiceModule.class).startWithConfigure(configure);
        app = context.getApplicationContext();
    }

    @After
    public void stop() {
        // Pairs the holder acquired in start() with a destroy after every test.
        ReactInstanceCache.getInstance().destroyHolder(holder);
    }

    private static void media(String url, ShadowMediaPlayer.MediaInfo info) {
        // ShadowMediaPlayer looks media up by data source, so a MediaPlayer given this URL gets
        // the duration and any errors scheduled in info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
    }

    /**
     * Builds a track map in the shape JS sends: an id plus low and high quality play URLs.
     */
    private static JavaOnlyMap track(int id) {
        JavaOnlyMap track = new JavaOnlyMap();
        track.putInt("id", id);
        track.putString("play_url_32", AUDIO + "32/" + id + ".m4a");
        track.putString("play_url_64", AUDIO + "64/" + id + ".m4a");
        return track;
    }

    private static JavaOnlyArray tracks(int... ids) {
        JavaOnlyArray list = new JavaOnlyArray();
        for (int id : ids) {
            list.pushMap(track(id));
        }
        return list;
    }

    /** What a JS promise receives (when it is settled). */
    private static Object[] call(Consumer<Promise> method) {
        // A one-element array lets the anonymous Promise write the result; it stays null when the
        // method settles later, which is why asynchronous calls are polled with waitFor.
        // Rejections store only the code or the Throwable.
        Object[] out = new Object[1];
        method.accept(new Promise() {
            public void resolve(Object value) { out[0] = value; }
            public void reject(String code, String message) { out[0] = code; }
            public void reject(String code, Throwable e) { out[0] = code; }
            public void reject(Throwable e) { out[0] = e; }
        });
        return out;
    }

    private static Object get(Consumer<Promise> method) {
        return call(method)[0];
    }

    private int current() {
        ReadableMap track = (ReadableMap) get(player::currentTrack);
        // Returns -1 when currentTrack resolves null, so comparisons need no null check.
        return track == null ? -1 : track.getInt("id");
    }

    private int state() {
        // Unboxes directly, so getPlayerState must resolve before it returns or this throws
        // NullPointerException.
        return (Integer) get(player::getPlayerState);
    }

    private static void idle(int ms) {
        // Advances Robolectric's main looper by ms, running posted tasks and shadow player events
        // that fall due; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The names of the events sent to JS ({"RCTDeviceEventEmitter", "emit", name, data}), in order. */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        // Non-emit calls become null entries so each index matches the index in getJSCalls, which
        // event() depends on.
        engine.getJSCalls().forEach(call -> names.add("emit".equals(call[1]) ? (String) call[2] : null));
        return names;
    }

    /** The last data sent with the event. */
    private ReadableMap event(String name) {
        // Index 3 holds the event data; if the event was never sent, lastIndexOf gives -1 and get
        // throws.
        return (ReadableMap) engine.getJSCalls().get(events().lastIndexOf(name))[3];
    }

    private static Object field(Class<?> type, Object of, String name) throws Exception {
        // getDeclaredField searches only the given class, not its superclasses, so callers pass
        // the declaring class explicitly.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    private static MediaPlayer mediaPlayer() throws Exception {
        // Reads the manager's private "player" field to reach the MediaPlayer the shadow inspects.
        return (MediaPlayer) field(XmPlayerManager.class, XmPlayerManager.getInstance(app), "player");
    }

    @Test
    public void playsFromTrackIdDecryptedUrlHistoryAndAlbum() throws Exception {
        // With no list given, the player must fetch track 201 itself, so the test polls until it
        // is current and the state is 0, the value the other tests see while playing.
        player.playWithTrackId(201);
        assertTrue(waitFor(() -> current() == 201 && state() == 0));
        // Sets the list 101 to 103 and starts 102; playWithTrackId(103) then picks a track from
        // that list without waiting.
        player.playWithTrack(track(102), tracks(101, 102, 103));
        idle(0);
        assertEquals(102, current());
        player.playWithTrackId(103);
        idle(0);
        assertEquals(103, current());
        String url = "http://audio.example/secret.mp3";
        media(url, new ShadowMediaPlayer.MediaInfo(5000, 0));
        player.playWithDecryptedUrl(url);
        idle(0);
        assertEquals(0, state());
        // The shadow records the last data source set, proving the URL reached the MediaPlayer
        // unchanged.
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer()).getDataSource());
        // The history resolves asynchronously with the 3 tracks; 102 becomes current but stays in
        // state 2, the stopped value, until continuePlayFromAlbum starts 103.
        Object[] history = call(promise -> player.recoverPlayHistory(102, 1, promise));
        assertTrue(waitFor(() -> history[0] != null));
        assertEquals(3, ((ReadableArray) history[0]).size());
        assertEquals(102, current());
        assertEquals(2, state());
        player.continuePlayFromAlbum(1, 2);
        assertTrue(waitFor(() -> current() == 103 && state() == 0));
    }

    @Test
    public void pausesResumesSeeksAndStops() throws Exception {
        player.playWithTrack(track(101), tracks(101, 102));
        idle(0);
        assertEquals(0, state());
        player.pauseTrackPlay();
        // Pause and resume are checked without idling, so both state changes happen synchronously.
        assertEquals(1, state());
        player.resumeTrackPlay();
        assertEquals(0, state());
        player.seekToTime(4);
        idle(1000);
        // The seek is given in seconds while currentSecond carries milliseconds, so seeking to 4
        // shows as at least 4000 after one more second.
        assertTrue(event("XMTrackPlayNotifyProcess").getInt("currentSecond") >= 4000);
        player.stopTrackPlay();
        assertEquals(2, state());
        // After stopping, getInfo still reports the last track with state 2.
        ReadableMap info = (ReadableMap) get(player::getInfo);
        assertEquals(2, info.getInt("playerState"));
        assertEquals(101, info.getMap("currentTrack").getInt("id"));
    }

    @Test
    public void walksThePlayListAndModesChangeWhatPlaysNext() throws Exception {
        player.playWithTrack(track(101), tracks(101, 102, 103));
        idle(0);
        assertEquals(102, ((ReadableMap) get(player::nextTrack)).getInt("id"));
        // At the head of the list, prevTrack resolves null and hasPrevTrack false.
        assertNull(get(player::prevTrack));
        assertFalse((Boolean) get(player::hasPrevTrack));
        player.playNextTrack();
        idle(0);
        assertEquals(102, current());
        assertTrue((Boolean) get(player::hasPrevTrack));
        player.playPrevTrack();
        idle(0);
        assertEquals(101, current());
        player.setAutoNexTrack(false);
        // Idling the full 10000 ms duration lets 101 reach its end; with auto-next off it stays
        // current and stopped.
        idle(10000);
        assertEquals(101, current());
        assertEquals(2, state());
        player.setPlayMode(3);
        player.playWithTrackId(103);
        // In mode 3, 103 (the last track) plays to its end and the list wraps back to 101.
        idle(10000);
        assertEquals(101, current());
        JavaOnlyArray json = new JavaOnlyArray();
        // replacePlayList takes tracks as JSON strings; the new list's track becomes current
        // without idling.
        json.pushString("{\"id\":201,\"play_url_32\":\"" + AUDIO + "32/201.m4a\"}");
        player.replacePlayList(json);
        assertEquals(201, current());
        assertEquals(1, ((ReadableArray) get(player::playList)).size());
    }

    @Test
    public void settingsHoldAndReachThePlayer() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sets the music stream to half its maximum so getVolume can be compared with the stream
        // level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        player.playWithTrack(track(101), tracks(101, 102));
        idle(0);
        player.setVolume(0.5f);
        assertEquals(0.5f, shadowOf(mediaPlayer()).getLeftVolume(), 0);
        // setVolume(0.5) reaches the MediaPlayer, while getVolume reports the stream's fraction
        // with integer halving, e.g. a maximum of 15 gives 7 / 15, about 0.467.
        assertEquals((float) (max / 2) / max, (Float) get(player::getVolume), 0.001);
        player.setPlayRate(1.5f);
        player.setPlayRate(0);
        // A rate of 0 leaves the earlier 1.5 in place.
        assertEquals(1.5f, (Float) get(player::getPlayRate), 0);
        player.resetPlaySpeed();
        assertEquals(1.0f, (Float) get(player::getPlayRate), 0);
        player.setUsingHighQualityUrl(true);
        player.setUsingResumeFromStart(true);
        player.setUsingStartFromAppointedTime(true);
        player.setAppointedTime(3);
        // The settings carry to the next track: 102 plays from its 64 URL, keeps volume 0.5 and
        // starts at the appointed 3 seconds, that is 3000 ms or more.
        player.playNextTrack();
        idle(0);
        assertTrue((Boolean) get(player::getUsingHighQualityUrl));
        assertTrue((Boolean) get(player::getUsingResumeFromStart));
        assertEquals(DataSource.toDataSource(AUDIO + "64/102.m4a"), shadowOf(mediaPlayer()).getDataSource());
        assertEquals(0.5f, shadowOf(mediaPlayer()).getLeftVolume(), 0);
        assertTrue(shadowOf(mediaPlayer()).getCurrentPositionRaw() >= 3000);
        assertEquals(3f, (Float) get(player::getAppointedTime), 0);
    }

    @Test
    public void eventsReachJs() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // Track 103 fails with an IO error 2000 ms into playback, used later for the failure
        // event.
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        media(AUDIO + "32/103.m4a", failing);
        player.playWithTrack(track(101), tracks(101, 102, 103));
        idle(0);
        // As the device's MediaPlayer reports buffering.
        ((MediaPlayer.OnBufferingUpdateListener) field(MediaPlayer.class, mediaPlayer(), "mOnBufferingUpdateListener"))
                .onBufferingUpdate(mediaPlayer(), 40);
        player.pauseTrackPlay();
        player.resumeTrackPlay();
        idle(1000);
        // One second into a 10000 ms track gives percent 1000 / 10000 = 0.1.
        assertEquals(0.1, event("XMTrackPlayNotifyProcess").getDouble("percent"), 0.001);
        idle(9000);
        player.stopTrackPlay();
        // The first six events must come in this order: start, progress, the buffering report,
        // then pause and resume.
        assertEquals(List.of("XMTrackPlayerWillPlaying", "XMTrackPlayerDidPlaying", "XMTrackPlayNotifyProcess",
                "XMTrackPlayNotifyCacheProcess", "XMTrackPlayerDidPaused", "XMTrackPlayerDidPlaying"),
                events().subList(0, 6));
        // Idling to 10 seconds lets 101 end before the stop.
        assertTrue(events().containsAll(List.of("XMTrackPlayerDidEnd", "XMTrackPlayerDidStopped")));
        assertEquals(40, event("XMTrackPlayNotifyCacheProcess").getInt("percent"));
        player.playWithTrackId(103);
        idle(3000);
        // The failure event's track is a string that includes the track id.
        assertTrue(event("XMTrackPlayerDidFailedToPlayTrack").getString("track").contains("103"));
        JavaOnlyMap bare = new JavaOnlyMap();
        bare.putInt("id", 7);
        // A track with only an id has no play URL, and the player reports error type "1".
        player.playWithTrack(bare, null);
        idle(0);
        assertEquals("1", event("XMTrackPlayerDidErrorWithType").getString("type"));
    }

    @Test
    public void cacheSizeClearsAndReleaseStopsAndUnhooks() throws Exception {
        // Seeds 1234 bytes in the player's cache directory so the cache size has a known value.
        File cache = new File(app.getCacheDir(), "xmplayer");
        cache.mkdirs();
        Files.write(new File(cache, "101.part").toPath(), new byte[1234]);
        player.playWithTrack(track(101), tracks(101, 102));
        idle(0);
        // The size is reported in bytes as a Double.
        assertEquals(1234.0, (Double) get(player::getTotalCacheSize), 0);
        player.clearCacheSafely();
        assertEquals(0.0, (Double) get(player::getTotalCacheSize), 0);
        // Releasing stops playback, so state 2 and a final DidStopped event follow.
        player.releasePlayer();
        assertEquals(2, state());
        assertEquals("XMTrackPlayerDidStopped", events().get(events().size() - 1));
        int sent = events().size();
        // Playing straight on the manager after release adds no events, showing the module no
        // longer listens.
        XmPlayerManager.getInstance(app).play(1);
        idle(1000);
        assertEquals(sent, events().size());
    }

    @Test
    public void playModeRules() throws Exception {
        player.playWithTrack(track(101), tracks(101, 102, 103));
        // With the default mode, 101 ends after 10 seconds and 102 plays next.
        idle(10000);
        assertEquals(102, current());
        player.playWithTrackId(103);
        idle(10000);
        // The last track ending leaves 103 current and stopped, with no wrap.
        assertEquals(103, current());
        assertEquals(2, state());
        player.setTrackPlayMode(3);
        player.playWithTrackId(103);
        idle(10000);
        // Mode 3 wraps from the last track back to the first.
        assertEquals(101, current());
        player.setTrackPlayMode(1);
        idle(10000);
        assertEquals(101, current());
        // Mode 1 keeps 101 current and playing after its end.
        assertEquals(0, state());
        player.setTrackPlayMode(2);
        Set<Integer> seen = new HashSet<>();
        // In mode 2 each next pick must differ from the current track and stay within 101 to 103;
        // over 30 picks all three must appear.
        for (int i = 0; i < 30; i++) {
            int before = current();
            player.playNextTrack();
            idle(0);
            assertTrue(current() != before && current() >= 101 && current() <= 103);
            seen.add(current());
        }
        assertEquals(3, seen.size());
    }
}
