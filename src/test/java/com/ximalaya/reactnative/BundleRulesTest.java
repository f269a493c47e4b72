/*
 * Checks the rules the container's jobs rest on, against local servers started once for the class
 * with two served bundles, pa and pb. Most tests first call started(), which waits until the
 * start-up sync has installed both bundles and the sync executor is idle, so a listener added
 * later never hears that sync's result. The loader test reads the distinct states a BundleLoader
 * reports through load(). The pool tests build pools through pool(), which records each holder the
 * pool destroys in the shared destroyed list. Tests that install or block files remove them, or
 * put the earlier base back, before they end.
 */
package com.ximalaya.reactnative;

import com.ximalaya.android.platform.PlatformApplication;
import com.ximalaya.android.platform.PlatformTestSupport;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.BundleLoader;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.bundlemanager.SyncListener;
import com.ximalaya.reactnative.bundlemanager.sync.SyncExecutor;
import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;
import com.ximalaya.reactnative.services.instance.ReactInstancePool;
import com.ximalaya.reactnative.utils.Md5Utils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.ximalaya.android.platform.PlatformTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the container's jobs rest on: version compare, md5 check, loader fallback, pool trim. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class BundleRulesTest {
    /**
     * The manager is a process-wide singleton, so bundles installed by the start-up sync and by
     * earlier tests stay visible here; tests undo what they add for that reason.
     */
    private final BundleManager manager = BundleManager.getInstance();

    @BeforeClass
    public static void servers() throws Exception {
        // Serving pa and pb here, before any test runs, lets the start-up sync list and install
        // them.
        PlatformTestSupport.startServers();
        PlatformTestSupport.addBundle("pa", "1.0.0", "AppRegistry.registerComponent('pa', () => A);\n");
        PlatformTestSupport.addBundle("pb", "1.0.0", "AppRegistry.registerComponent('pb', () => B);\n");
    }

    /**
     * Waits until the start has installed what the server lists and its syncs have told their
     * listeners: a listener added for a bundle before then would hear that sync's result.
     */
    private void started() throws Exception {
        // Both bundles appear in getBundle only once the start-up sync has saved them.
        assertTrue(waitFor(() -> manager.getBundle("pa") != null && manager.getBundle("pb") != null));
        SyncExecutor executor = SyncExecutor.getInstance();
        // No running and no queued sync means every start-up sync has finished; idling the main
        // looper then runs any listener callbacks those syncs posted to it.
        assertTrue(waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void versionsCompareByNumberThenText() {
        // Parts compare as numbers where they are numeric: 10 > 9, so 1.10.0 is newer than 1.9.0
        // even though it sorts lower as text.
        assertTrue(new Bundle2("a", "1.10.0", "e", null, null, false).isNewerThan(new Bundle2("a", "1.9.0", "e", null, null, false)));
        // A shorter version equal in its shown parts is not newer: 1.0 against 1.0.0 gives false.
        assertFalse(new Bundle2("a", "1.0", "e", null, null, false).isNewerThan(new Bundle2("a", "1.0.0", "e", null, null, false)));
        // Non-numeric parts compare as text, so b comes after a.
        assertTrue(new Bundle2("a", "1.0.b", "e", null, null, false).isNewerThan(new Bundle2("a", "1.0.a", "e", null, null, false)));
        // Any bundle is newer than no bundle.
        assertTrue(new Bundle2("a", "0.1", "e", null, null, false).isNewerThan(null));
    }

    @Test
    public void downloadWithWrongMd5IsRefused() throws Exception {
        started();
        // The memory config for pa supplies the real download URL.
        Bundle2 listed = manager.getMemoryBundle("pa");
        // Version 1.0.1 makes this an update over the installed 1.0.0, downloaded from the same
        // URL but checked against the md5 given here.
        Bundle2 wrong = new Bundle2("pa", "1.0.1", "index.android.bundle",
                listed.getUrl(), "00000000000000000000000000000000", false);
        SyncResult[] result = new SyncResult[1];
        // The listener keeps the result only on failure, so the slot stays null while the sync
        // runs or if it succeeds.
        SyncExecutor.getInstance().submitPackage(wrong, new SyncListener() {
            public void onProgress(String name, int progress, long speed, long totalSize) {
            }

            public void onComplete(String name, boolean success, SyncResult r) {
                result[0] = success ? null : r;
            }
        }, true);
        assertTrue(waitFor(() -> result[0] != null));
        assertEquals(SyncResult.ASSEMBLE_FAIL, result[0].getState());
        // A refused download leaves the installed version in place and creates no directory for
        // the new version.
        assertEquals("1.0.0", manager.getBundle("pa").getVersion());
        assertFalse(new File(GlobalConfig.getDataDir(), "pa/1.0.1").exists());
        // The md5 is taken from the file itself, so the check passes and installBundle must fail
        // for another reason.
        File downloaded = File.createTempFile("base", ".bundle");
        // installBundle must return false, not throw, when it cannot place a base bundle whose md5
        // matches.
        File taken = new File(GlobalConfig.getDataDir(), "__baseBundle/9.1.0/base.bundle/old");
        taken.mkdirs();                                        // the target can't be replaced
        assertFalse(manager.installBundle(downloaded, new BaseBundle2("base.bundle", "9.1.0", "base.bundle", null, Md5Utils.md5(downloaded), false)));
        // The blocking directories are removed innermost first, because File.delete only removes
        // an empty directory.
        taken.delete();
        taken.getParentFile().delete();
        taken.getParentFile().getParentFile().delete();
        downloaded.delete();
    }

    @Test
    public void loaderTriesCachedInstalledMemoryPresetThenServer() throws Exception {
        started();
        // Emptying the cache makes the first load go past the cached step.
        manager.clearCache();
        assertEquals("1", load("home"));                      // installed, and now cached
        // The first load put home in the cache, and the next load hands back that same object.
        Bundle2 cached = manager.getCachedBundle("home");
        assertNotNull(cached);
        assertEquals("1", load("home"));
        assertSame(cached, loaded);                            // cached
        manager.evictBundle("home");
        assertEquals("1", load("home"));                      // preset installed again
        // After the eviction, getBundle returns home again only because the load installed it
        // anew.
        assertNotNull(manager.getBundle("home"));
        manager.evictBundle("pa");
        assertEquals("2,1", load("pa"));                      // memory config, then its sync
        // Writes an older pa 0.9.0 by hand and saves its config with the file's md5, so an
        // installed copy older than the listed 1.0.0 exists.
        File old = new File(GlobalConfig.getDataDir(), "pa/0.9.0/index.android.bundle");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old\n".getBytes("UTF-8"));
        assertTrue(manager.saveBundle(new Bundle2(new JSONObject().put("bundleName", "pa").put("version", "0.9.0")
                .put("entry", "index.android.bundle").put("md5", Md5Utils.md5(old)))));
        // Clearing the cache again makes the loader reach the installed 0.9.0 instead of the
        // cached 1.0.0.
        manager.clearCache();
        assertEquals("512,1", load("pa"));                    // older installed: history version, then the listed one
        // The bundle last handed to the callback is the listed one, not the history version.
        assertEquals("1.0.0", loaded.getVersion());
        old.delete();
        old.getParentFile().delete();
        // A fresh name on each run keeps the bundle out of the start-up config, so the loader must
        // ask the server.
        String late = "late" + System.nanoTime();
        PlatformTestSupport.addBundle(late, "1.0.0", "late\n");
        String states = load(late);                            // server asked again, then downloaded
        // Only the first and last states are checked; the states in between are not.
        assertTrue(states, states.startsWith("4,") && states.endsWith(",1"));
    }

    @Test
    public void poolKeepsMaxSizeAndTrimDropsStale() throws Exception {
        started();
        // With maxSize 2, releasing three holders takes the pool over its limit.
        ReactInstancePool pool = pool(2);
        Bundle2 pa = manager.getBundle("pa");
        Bundle2 pb = manager.getBundle("pb");
        Bundle2 home = manager.getBundle("home");
        ReactInstanceHolder a = pool.acquire(pa);
        ReactInstanceHolder b = pool.acquire(pb);
        ReactInstanceHolder h = pool.acquire(home);
        pool.release(a);
        pool.release(b);
        pool.release(h);
        // Acquiring pa after the releases yields a new holder, because releasing the third holder
        // pushed the oldest one, a, out.
        ReactInstanceHolder again = pool.acquire(pa);
        assertNotSame(a, again);                               // the oldest went past maxSize
        pool.destroyHolder(again);
        // The wait lets both pooled holders finish loading, so their bundle info is set before
        // trim looks at them.
        assertTrue(waitFor(() -> b.getBundleInfo() != null && h.getBundleInfo() != null));
        manager.evictBundle("pb");
        pool.trim();                                           // pb no longer installed: dropped
        assertTrue(destroyed.contains(b));
        assertSame(h, pool.acquire(home));                     // current bundle on the current base: kept
        // Counting destroys first isolates the one caused by preload.
        int before = destroyed.size();
        // ensureSpare puts one spare in the pool for preload to take.
        pool.ensureSpare();
        pool.preload(new Bundle2("pc", "1.0.0", "index.android.bundle", null, null, false, false));
        assertEquals(before + 1, destroyed.size());            // not preloadable: the spare it took goes
        // b was destroyed by trim, so acquiring pb builds another holder.
        ReactInstanceHolder other = pool.acquire(pb);
        assertNotSame(b, other);
        // Destroys every holder the test made, including ones the pool already dropped, so no
        // instance outlives the test.
        for (ReactInstanceHolder one : new ReactInstanceHolder[] {a, b, h, other}) {
            pool.destroyHolder(one);
        }
    }

    @Test
    public void trimDropsWhatWasBuiltOnAnOldBaseAndRebuildsSpare() throws Exception {
        started();
        ReactInstancePool pool = pool(2);
        Bundle2 home = manager.getBundle("home");
        // h is released into the pool and a spare is built after it, both on the base that is
        // current at that moment.
        ReactInstanceHolder h = pool.acquire(home);
        pool.release(h);
        pool.ensureSpare();
        // This holder belongs to a separate one-slot pool with no bundle, so its destruction never
        // lands in destroyed.
        ReactInstanceHolder later = new ReactInstancePool(1).acquire(null); // made after the spare
        assertTrue(waitFor(() -> h.getBundleInfo() != null && later.getBundleInfo() != null));
        // The current base is kept so the finally block can put it back.
        BaseBundle2 before = manager.getBaseBundle();
        // Saving a new base 9.0.0 with the file's md5 leaves every holder built so far on an older
        // base.
        File file = new File(GlobalConfig.getDataDir(), "__baseBundle/9.0.0/base.bundle");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "var base = 9;\n".getBytes("UTF-8"));
        ReactInstanceHolder fresh = null;
        try {
            manager.saveBundle(new BaseBundle2("base.bundle", "9.0.0", "base.bundle", null, Md5Utils.md5(file), false));
            pool.trim();
            assertTrue(destroyed.contains(h));
            assertEquals(2, destroyed.size());                 // h and the old spare are destroyed
            fresh = pool.acquire(home);                        // h dropped: the rebuilt spare is handed out
            ReactInstanceHolder spare = fresh;
            assertNotSame(h, fresh);
            // The rebuilt spare loads the new base, so its bundle info reports version 9.0.0 once
            // its instance is ready.
            assertTrue(waitFor(() -> spare.getBundleInfo() != null && "9.0.0".equals(spare.getBundleInfo().getVersion())));
        } finally {
            manager.saveBundle(before);                        // the base other tests expect
            file.delete();
            // fresh stays null if the try failed before acquiring it.
            for (ReactInstanceHolder one : new ReactInstanceHolder[] {h, later, fresh}) {
                pool.destroyHolder(one);
            }
        }
    }

    /**
     * Holds each holder a pool() pool destroys, in order; JUnit builds a new test instance for
     * each test method, so each test starts with it empty, which is why two destroys can be
     * counted exactly.
     */
    private final List<ReactInstanceHolder> destroyed = new ArrayList<>();

    /** A pool that keeps what it destroys in destroyed. */
    private ReactInstancePool pool(int maxSize) {
        // The pool's own drops must go through destroyHolder for these counts to hold; recording
        // before the real destroy keeps the holder listed even if that destroy throws.
        return new ReactInstancePool(maxSize) {
            @Override
            public void destroyHolder(ReactInstanceHolder holder) {
                destroyed.add(holder);
                super.destroyHolder(holder);
            }
        };
    }

    /**
     * Holds the last bundle the loader handed to the callback, for the tests to read after load
     * returns.
     */
    private Bundle2 loaded;

    /** Loads the bundle; the distinct states in order, ending at 1 (loaded) or a failure. */
    private String load(String name) throws Exception {
        // Only changes are kept: a state reported repeatedly, for example with progress, is added
        // once.
        List<Integer> states = new ArrayList<>();
        new BundleLoader().load(name, (bundle, state, progress, speed, totalSize) -> {
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            loaded = bundle;
        });
        // Waiting ends at 1, or at any state above 4 other than 512 and 16384, which load treats
        // as steps before the end; 2 and 4 never end it. The waitFor result is ignored, so on
        // timeout whatever states arrived are returned.
        waitFor(() -> !states.isEmpty() && (states.get(states.size() - 1) == 1 || states.get(states.size() - 1) > 4
                && states.get(states.size() - 1) != 512 && states.get(states.size() - 1) != 16384));
        StringBuilder text = new StringBuilder();
        for (int state : states) {
            // Joins the states with commas, so [512, 1] becomes "512,1".
            text.append(text.length() == 0 ? "" : ",").append(state);
        }
        return text.toString();
    }
}
