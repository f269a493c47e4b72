package com.ximalaya.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.ximalaya.android.platform.download.DownloadManager;
import com.ximalaya.android.platform.download.api.DownloadListener;
import com.ximalaya.android.platform.download.excutor.DownloadGroup;
import com.ximalaya.android.platform.download.model.DownloadInfo;
import com.ximalaya.android.platform.util.RNUtils;
import com.ximalaya.standin.AudioFileServer;
import com.ximalaya.standin.StandInServer;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class DownloadManagerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        PlatformTestSupport.startServers();
    }

    private DownloadManager manager;
    private final List<String> events = new ArrayList<>();
    private final DownloadListener listener = new DownloadListener() {
        @Override public void onStarted(DownloadInfo info) { events.add("began " + info.getContentId()); }
        @Override public void onProgress(int progress, int totalSize) { events.add("percent"); }
        @Override public void onPaused(DownloadInfo info, int soFar, int total) { events.add("paused " + info.getContentId()); }
        @Override public void onCompleted(DownloadInfo info) { events.add("finished " + info.getContentId()); }
        @Override public void onError(DownloadInfo info, Throwable e) { events.add("failed " + info.getContentId()); }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.route("audio.example", new AudioFileServer());
        Application app = RuntimeEnvironment.getApplication();
        // FileDownloader's service runs in its own process on a device; here the service is
        // created and its binder is what bindService hands back. Both sides share one JVM, so the
        // message flow the service took over is handed back to the app side.
        FileDownloadService service = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(new Intent()));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Robolectric empties the main looper between tests, dropping a batch FileDownloader
        // scheduled; unbatched, each message is posted on its own.
        FileDownloader.disableAvoidDropFrame();
        manager = new DownloadManager();
        File dir = new File(app.getFilesDir(), "audio");
        assertTrue(dir.mkdirs());
        ShadowStatFs.registerStats(dir, 1 << 16, 1 << 16, 1 << 16);
        manager.setDownloadDir(dir.getPath() + "/");
    }

    @After
    public void tearDown() {
        FileDownloader.getImpl().unBindService();
    }

    private static DownloadInfo track(long id, int bytes) {
        DownloadInfo info = new DownloadInfo();
        info.setMediaType("track");
        info.setContentId(id);
        info.setGroupId(7);
        info.setDownloadUrl("http://audio.example/tracks/t" + id + ".mp3" + (bytes > 0 ? "?bytes=" + bytes : ""));
        return info;
    }

    private DownloadInfo record(long id) {
        return manager.getRecord(RNUtils.hashTaskKey("track", id));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private boolean hasStatus(long id, int status) {
        DownloadInfo r = record(id);
        return r != null && r.getStatus() == status;
    }

    private static void assertWholeFile(DownloadInfo r, long id, int bytes) throws Exception {
        byte[] data = Files.readAllBytes(new File(r.getFilePath()).toPath());
        assertEquals(bytes, data.length);
        for (int i = 0; i < bytes; i++) {
            assertEquals(AudioFileServer.byteAt("t" + id, i), data[i]);
        }
        assertEquals(100, r.getDownloadProgress());
        assertEquals(bytes, r.getTotalSize());
    }

    @Test
    public void addedTracksLandInTheFolderAndTheirRecordsSayDone() throws Exception {
        manager.createExecutor(listener, track(11, 300_000), track(12, 200_000));
        waitFor(() -> hasStatus(11, 4) && hasStatus(12, 4));
        assertWholeFile(record(11), 11, 300_000);
        assertWholeFile(record(12), 12, 200_000);
        assertTrue(record(11).getFilePath().startsWith(manager.getDownloadDir()));
        assertTrue(events.containsAll(List.of("began 11", "began 12", "percent", "finished 11", "finished 12")));
    }

    @Test
    public void pausedTracksResumeToTheWholeFile() throws Exception {
        DownloadGroup group = manager.createExecutor(listener, track(21, 1_500_000), track(22, 1_200_000));
        waitFor(() -> record(21).getDownloadProgress() > 0 && record(22).getDownloadProgress() > 0);
        group.pause();
        waitFor(() -> hasStatus(21, 2) && hasStatus(22, 2));
        assertTrue(record(21).getDownloadProgress() < 100);
        manager.createTask(track(21, 0)).start();
        manager.createTask(track(22, 0)).start();
        waitFor(() -> hasStatus(21, 4) && hasStatus(22, 4));
        assertWholeFile(record(21), 21, 1_500_000);
        assertWholeFile(record(22), 22, 1_200_000);
    }

    @Test
    public void cancelRemovesFilesAndRecords() throws Exception {
        DownloadGroup group = manager.createExecutor(listener, track(31, 100_000), track(32, 800_000));
        waitFor(() -> hasStatus(31, 4) && events.contains("percent"));
        String path = record(31).getFilePath();
        group.cancel();
        assertFalse(new File(path).exists());
        assertNull(record(31));
        assertNull(record(32));
        assertNull(manager.createTask(track(32, 0)));
    }

    @Test
    public void aFileTheServerLacksEndsInErrorStatus() throws Exception {
        manager.createExecutor(listener, track(41, 0), track(42, 50_000));
        waitFor(() -> hasStatus(41, 3) && hasStatus(42, 4));
        assertTrue(events.contains("failed 41"));
    }

    @Test
    public void recordsAreKeyedByMediaTypeAndContentId() throws Exception {
        // Registered without starting: the record exists under its key with status 6.
        manager.createExecutorWithFlag(false, null, track(51, 10_000));
        DownloadInfo r = record(51);
        assertEquals(6, r.getStatus());
        assertEquals(RNUtils.hashTaskKey(r.getMediaType(), r.getContentId()), r.getId());
        assertEquals(7, r.getGroupId());
        assertNotNull(manager.createTask(track(51, 0)));
    }
}
