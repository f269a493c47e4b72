/*
 * Exercises the download module on the engine of an opened home page, with FileDownloader's
 * service bound in the same JVM and audio served by a local server whose bytes are known by
 * position. Setup binds the service, opens the page, configures the open SDK and sets an audio
 * folder with registered disk stats; teardown unbinds and closes pages. Tracks are JS-like maps
 * whose download URL asks for a byte count. state reads the _state code JS sees, record reads the
 * stored DownloadInfo by its hashed task key, and events lists track ids from the engine's emit
 * calls. The local waitFor advances the main looper while polling, so callbacks posted there can
 * run.
 */
package com.ximalaya.android.platform.xmDownload;

import static com.ximalaya.android.platform.PlatformTestSupport.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.ximalaya.android.platform.PlatformApplication;
import com.ximalaya.android.platform.PlatformTestSupport;
import com.ximalaya.android.platform.download.api.DownloadProvider;
import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.network.ServiceLocator;
import com.ximalaya.android.platform.util.RNUtils;
import com.ximalaya.standin.AudioFileServer;
import com.ximalaya.standin.OpenApiServer;
import com.ximalaya.standin.StandInServer;
import com.ximalaya.android.platform.xmServce.XmServiceModule;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The download jobs, each called on RN_XMSDKDownloadManager as JS would, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class XmDownloadModuleTest {

    @BeforeClass
    public static void servers() throws Exception {
        PlatformTestSupport.startServers();
    }

    private CatalystInstance engine;
    private XmDownloadModule module;
    private String dir;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileDownloader's service, in its own process on a device, is bound here as its host binds it;
        // one JVM holds both sides, so the message flow the service took over goes back to the app side.
        FileDownloadService service = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(new Intent()));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Robolectric empties the main looper between tests; unbatched, no message is dropped.
        FileDownloader.disableAvoidDropFrame();
        Activity page = PlatformTestSupport.openPage("home", null).get();
        // The page's engine can appear after the page opens, so it is waited for.
        assertTrue(PlatformTestSupport.waitFor(() -> engine(page) != null));
        engine = engine(page);
        module = engine.getNativeModule(XmDownloadModule.class);
        // As JS configures the open SDK before any request.
        JavaOnlyMap configure = new JavaOnlyMap();
        configure.putString("appKey", "key");
        configure.putString("appSecret", "secret");
        engine.getNativeModule(XmServiceModule.class).startWithConfigure(configure);
        File folder = new File(app.getFilesDir(), "audio");
        // Fails if the folder already exists, since mkdirs then returns false.
        assertTrue(folder.mkdirs());
        // 1 << 16 = 65536 blocks in total, free and available, so StatFs reports space for the
        // folder.
        ShadowStatFs.registerStats(folder, 1 << 16, 1 << 16, 1 << 16);
        // The trailing slash is part of the folder string the module is given and must answer
        // back.
        dir = folder.getPath() + "/";
        module.settingDownloadAudioSaveDir(dir);
    }

    @After
    public void stop() {
        FileDownloader.getImpl().unBindService();
        PlatformTestSupport.closePages();
    }

    /**
     * Ids are doubles as JS numbers are; bytes above zero add ?bytes=N to the URL, and zero leaves
     * it off, giving a file the server lacks.
     */
    private static JavaOnlyMap track(long id, long album, int bytes) {
        JavaOnlyMap albumMap = new JavaOnlyMap();
        albumMap.putDouble("id", album);
        JavaOnlyMap track = new JavaOnlyMap();
        track.putDouble("id", id);
        track.putString("kind", "track");
        track.putString("download_url", "http://audio.example/tracks/t" + id + ".mp3" + (bytes > 0 ? "?bytes=" + bytes : ""));
        track.putMap("subordinated_album", albumMap);
        return track;
    }

    private static JavaOnlyArray list(Object... items) {
        // Maps are pushed as maps and anything else as a double, so only maps and Numbers may be
        // passed.
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object item : items) {
            if (item instanceof ReadableMap) {
                array.pushMap((JavaOnlyMap) item);
            } else {
                array.pushDouble(((Number) item).doubleValue());
            }
        }
        return array;
    }

    /** Runs a @ReactMethod taking a promise; answers what it resolved with, or "rejected: code". */
    private static Object answer(Consumer<Promise> call) {
        // A one-element array lets the anonymous Promise set the value this method returns.
        Object[] result = new Object[1];
        call.accept(new Promise() {
            // A null resolve is stored as "null", so it still ends the wait.
            @Override public void resolve(Object value) { result[0] = value == null ? "null" : value; }
            @Override public void reject(String code, String message) { result[0] = "rejected: " + code; }
            // Throwable rejections go through the two-string form, which keeps only the code.
            @Override public void reject(String code, Throwable e) { reject(code, e.getMessage()); }
            @Override public void reject(Throwable e) { reject("", e.getMessage()); }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for up to 30000 ms, failing with "timed out"; each round also runs the
        // main looper 20 ms forward so posted work runs.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static DownloadInfo record(long id) {
        // Looks the record up by the key hashed from kind "track" and the id; null when there is
        // none.
        return ((DownloadProvider) ServiceLocator.getInstance().getService("download")).getRecord(RNUtils.hashTaskKey("track", id));
    }

    /** The record's status as JS reads it (_state). */
    private int state(long id) {
        ReadableMap map = (ReadableMap) answer(p -> module.getSingleTrackDownloadStatus((int) id, p));
        // A status map without _state counts as 0.
        return map.hasKey("_state") ? map.getInt("_state") : 0;
    }

    private BooleanSupplier states(int state, long... ids) {
        // True only when every listed id has the state within the same check.
        return () -> {
            for (long id : ids) {
                if (state(id) != state) {
                    return false;
                }
            }
            return true;
        };
    }

    /** The ids of the tracks the events of this name were emitted for, in order. */
    private List<Long> events(String name) {
        List<Long> ids = new ArrayList<>();
        for (Object[] call : engine.getJSCalls()) {
            // An emit call holds the event name at index 2 and a map with a track at index 3.
            if ("emit".equals(call[1]) && name.equals(call[2])) {
                ids.add((long) ((ReadableMap) call[3]).getMap("track").getDouble("id"));
            }
        }
        return ids;
    }

    /**
     * Checks the length and each byte against AudioFileServer.byteAt for "t" + id, so a paused and
     * resumed file must match the whole served content.
     */
    private static void assertWholeFile(long id, int bytes) throws Exception {
        byte[] data = Files.readAllBytes(new File(record(id).getFilePath()).toPath());
        assertEquals(bytes, data.length);
        for (int i = 0; i < bytes; i++) {
            assertEquals(AudioFileServer.byteAt("t" + id, i), data[i]);
        }
    }

    @Test
    public void saveFolder() throws Exception {
        assertEquals(dir, answer(module::getDownloadAudioSaveDir));
        module.settingDownloadAudioSaveDir(dir + "missing/");
        // A folder that does not exist is not taken; the save folder stays dir.
        assertEquals(dir, answer(module::getDownloadAudioSaveDir));
        module.downloadTracks(list(track(1, 1, 10_000), track(2, 1, 20_000)), true);
        waitFor(states(22, 1, 2));
        // 22 is the done state, and the tracks of 10,000 and 20,000 bytes occupy 30,000 bytes.
        assertEquals(30_000.0, answer(module::getDownloadOccupationInBytes));
    }

    @Test
    public void addedTracksLandInTheFolderAndTheirRecordsSayDone() throws Exception {
        // An empty URL answers INVALID_URL's ordinal and leaves no record, as the last assert
        // checks.
        assertEquals(DownloadBridgeHelper.DownloadStatus.INVALID_URL.ordinal(), answer(p -> {
            JavaOnlyMap noUrl = track(10, 1, 1);
            noUrl.putString("download_url", "");
            module.downloadSingleTrack(noUrl, true, p);
        }));
        // A track with a URL answers 0.
        assertEquals(0, answer(p -> module.downloadSingleTrack(track(11, 1, 300_000), true, p)));
        assertEquals(0, answer(p -> module.downloadSingleTrack(track(12, 1, 200_000), true, p)));
        waitFor(states(22, 11, 12));
        assertWholeFile(11, 300_000);
        assertWholeFile(12, 200_000);
        assertTrue(record(11).getFilePath().startsWith(dir));
        waitFor(() -> events("XMTrackDownloadDidFinished").containsAll(List.of(11L, 12L)));
        assertTrue(events("XMTrackDownloadDidBegan").containsAll(List.of(11L, 12L)));
        assertTrue(events("updateDownloadedPercent").containsAll(List.of(11L, 12L)));
        assertNull(record(10));
    }

    @Test
    public void pausedTracksResumeToTheWholeFile() throws Exception {
        // 20,000,000 bytes keeps each download running long enough to be seen in 21, the running
        // state, and then paused.
        int bytes = 20_000_000;
        JavaOnlyMap first = track(101, 1, bytes);
        JavaOnlyMap second = track(102, 1, bytes);
        answer(p -> module.downloadSingleTrack(first, true, p));
        answer(p -> module.downloadSingleTrack(second, true, p));
        waitFor(states(21, 101, 102));
        // Single and album (track 103 of album 1 has no task); a track without a task is left alone.
        module.pauseDownloadSingleTrack(first);
        module.pauseDownloadTracksInAlbum(1);
        module.pauseDownloadSingleTrack(track(99, 1, 1));
        module.resumeDownloadSingleTrack(track(99, 1, 1));
        // 24 is the paused state.
        waitFor(states(24, 101, 102));
        assertTrue(events("XMTrackDownloadDidPaused").containsAll(List.of(101L, 102L)));
        module.resumeDownloadSingleTrack(first);
        module.resumeDownloadTracks(list(second));
        waitFor(states(21, 101, 102));
        module.pauseAllDownloads();
        waitFor(states(24, 101, 102));
        module.resumeDownloadTracksInAlbum(1);
        waitFor(states(21, 101, 102));
        module.pauseAllDownloads();
        waitFor(states(24, 101, 102));
        // Progress below 100 shows the pause held before the file was complete.
        assertTrue(record(101).getDownloadProgress() < 100);
        module.resumeAllDownloads();
        waitFor(states(22, 101, 102));
        assertWholeFile(101, bytes);
        assertWholeFile(102, bytes);
    }

    @Test
    public void cancelAndClearRemoveFilesAndRecords() throws Exception {
        // A track registered with the file URL another track then downloads: cancelling it removes
        // its own record only.
        JavaOnlyMap shared = track(37, 0, 1);
        // Track 37 takes track 38's URL and is only registered, so two records name the same file
        // URL.
        shared.putString("download_url", track(38, 0, 10_000).getString("download_url"));
        answer(p -> module.downloadSingleTrack(shared, false, p));
        answer(p -> module.downloadSingleTrack(track(38, 0, 10_000), true, p));
        waitFor(states(22, 38));
        module.cancelDownloadSingleTrack(shared);
        assertNull(record(37));
        assertNotNull(record(38));
        // FileDownloader runs three downloads at a time.
        for (long id : new long[] {31, 201, 202}) {
            answer(p -> module.downloadSingleTrack(track(id, id / 100, 6_000_000), true, p));
        }
        // 31, 201 and 202 are three at once, all running; id / 100 puts 31 in album 0 and the
        // others in album 2.
        waitFor(states(21, 31, 201, 202));
        // The .temp path of 31 is kept to check at the end that cancelling removed it.
        List<String> files = new ArrayList<>(List.of(record(31).getFilePath() + ".temp"));
        module.cancelDownloadSingleTrack(track(31, 0, 1));
        module.cancelDownloadSingleTrack(track(98, 0, 1));
        // Cancelling album 2 removes both 201 and 202.
        module.cancelDownloadTracksInAlbum(2);
        waitFor(() -> record(201) == null && record(202) == null);
        for (long id : new long[] {32, 33}) {
            answer(p -> module.downloadSingleTrack(track(id, 0, 6_000_000), true, p));
        }
        waitFor(states(21, 32, 33));
        module.cancelDownloadTracks(list(track(32, 0, 1)));
        // 32 is cancelled on its own and 33 by cancelAllDownloads.
        module.cancelAllDownloads();
        // id / 100 puts 301 in album 3 for clearDownloadAlbum below and the rest in album 0.
        for (long id : new long[] {34, 35, 36, 301}) {
            answer(p -> module.downloadSingleTrack(track(id, id / 100, 10_000), true, p));
        }
        waitFor(states(22, 34, 35, 36, 301));
        for (long id : new long[] {34, 35, 36, 301}) {
            files.add(record(id).getFilePath());
        }
        // Each cancelled track, 31, 32, 33, 201 and 202, emitted a cancel event.
        assertTrue(events("XMTrackDownloadDidCanceled").containsAll(List.of(31L, 32L, 33L, 201L, 202L)));
        module.clearDownloadAudio(track(34, 0, 1));
        module.clearDownloadTracks(list(track(35, 0, 1)));
        module.clearDownloadAlbum(3);
        assertNull(record(301));
        module.clearAllDownloads();
        for (long id : new long[] {31, 32, 33, 34, 35, 36}) {
            assertNull(record(id));
        }
        // Neither the cancelled .temp file nor any cleared audio file is left on disk.
        for (String file : files) {
            assertFalse(file, new File(file).exists());
        }
    }

    @Test
    public void queriesAnswerTheRecordsMergedWithTheOpenApiTracks() throws Exception {
        // Starts empty so the answers below hold only 501 and 502.
        module.clearAllDownloads();
        answer(p -> module.downloadSingleTrack(track(501, 5, 10_000), true, p));
        answer(p -> module.downloadSingleTrack(track(502, 5, 20_000), true, p));
        waitFor(states(22, 501, 502));
        ReadableMap single = (ReadableMap) answer(p -> module.getSingleTrackDownloadStatus(502, p));
        assertEquals(20_000, single.getInt("_totalBytes"));
        assertEquals(20_000, single.getInt("_downloadedBytes"));
        // The batch, album and all-status queries each answer a map keyed by the track id as a
        // string.
        for (Object answer : new Object[] {answer(p -> module.getBatchTrackDownloadStatus(list(501, 502), p)),
                answer(p -> module.getTrackInAlbumDownloadStatus(5, p)), answer(module::getAllDownloadStatus)}) {
            assertEquals(22, ((ReadableMap) answer).getMap("501").getInt("_state"));
            assertEquals(22, ((ReadableMap) answer).getMap("502").getInt("_state"));
        }
        // Both downloaded lists hold the two tracks in id order, with the record's file path and
        // the downloaded size.
        for (Object answer : new Object[] {answer(module::getDownloadedTracks), answer(p -> module.getDownloadedTrackInAlbum(5, p))}) {
            ReadableArray tracks = (ReadableArray) answer;
            assertEquals(2, tracks.size());
            assertEquals(501, tracks.getMap(0).getInt("id"));
            assertEquals(record(501).getFilePath(), tracks.getMap(0).getString("downloadedSaveFilePath"));
            assertEquals(20_000, tracks.getMap(1).getInt("download_size"));
        }
        ReadableArray albums = (ReadableArray) answer(module::getDownloadedAlbums);
        assertEquals(1, albums.size());
        assertEquals(5, albums.getMap(0).getInt("id"));
        // An album request that answers no track list gives an empty state map.
        StandInServer.route(OpenApiServer.HOST, exchange -> StandInServer.send(exchange, 200, "application/json", "{}".getBytes()));
        try {
            assertTrue(((ReadableMap) answer(p -> module.getTrackInAlbumDownloadStatus(9, p))).toHashMap().isEmpty());
        } finally {
            // Restores the usual open API route even when the assertion fails.
            OpenApiServer.install();
        }
    }

    @Test
    public void aFileTheServerLacksEndsInTheFailedEventAndAnErrorStatus() throws Exception {
        // Bytes 0 leaves ?bytes off the URL, so 61 ends in 26, the error state, while 62 finishes
        // as done.
        answer(p -> module.downloadSingleTrack(track(61, 1, 0), true, p));
        answer(p -> module.downloadSingleTrack(track(62, 1, 50_000), true, p));
        waitFor(states(26, 61));
        waitFor(states(22, 62));
        waitFor(() -> events("XMTrackDownloadDidFailed").contains(61L));
        assertFalse(events("XMTrackDownloadDidFailed").contains(62L));
        // Record status 3 is error, which maps to the display code 26.
        assertEquals(3, record(61).getStatus());
        // A second call for the failed track answers DATABASE_ERROR's ordinal.
        assertEquals(DownloadBridgeHelper.DownloadStatus.DATABASE_ERROR.ordinal(), answer(p -> module.downloadSingleTrack(track(61, 1, 0), false, p)));
    }

    @Test
    public void aTrackRegisteredWithoutDownloadIsFoundUnderItsKey() throws Exception {
        // false registers the track without starting its download.
        answer(p -> module.downloadSingleTrack(track(71, 7, 10_000), false, p));
        DownloadInfo r = record(71);
        assertEquals(RNUtils.hashTaskKey("track", 71), r.getId());
        assertEquals(7, r.getGroupId());
        // 27 is the registered state; registering again answers REGIST_BUT_NOT_DOWNLOAD, and
        // resume then downloads it to done.
        assertEquals(27, state(71));
        assertEquals(DownloadBridgeHelper.DownloadStatus.REGIST_BUT_NOT_DOWNLOAD.ordinal(), answer(p -> module.downloadSingleTrack(track(71, 7, 10_000), false, p)));
        module.resumeDownloadSingleTrack(track(71, 7, 10_000));
        waitFor(states(22, 71));
    }

    @Test
    public void everyStatusTheExecutorsWriteMapsToAJsCode() {
        // record status: -1 new, 0 waiting, 1 running, 2 paused, 3 error, 4 done, 6 registered
        int[][] table = {{-1, 0, 20}, {0, 0, 20}, {1, 3, 21}, {2, 9, 24}, {3, 4, 26}, {4, 1, 22}, {6, 6, 27}};
        // Each row is record status, mapStatusCode answer and display code; for example record 2
        // (paused) maps to 9 and to 24.
        for (int[] row : table) {
            assertEquals(row[1], DownloadBridgeHelper.mapStatusCode(row[0]));
            assertEquals(row[2], DownloadBridgeHelper.mapStateToDisplayCode(row[0]));
        }
    }
}
