/*
 * Drives the program's start under Robolectric and then opens one page, checking or printing each
 * stage. The class setup starts the local servers and publishes a demo bundle at version 1.0.0.
 * The test then waits for three things: the preset home bundle on disk, the server-listed demo
 * bundle in memory and a spare instance with bundle info. Only then does it open a page with a
 * "from" extra. It reads what the page shows, the scripts the engine loaded and the JS calls it
 * made, making the page's own runApplication and hideLoading calls itself. Exact values are
 * asserted only when no bundle property is set.
 */
package com.ximalaya.android.platform;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.CatalystInstance;
import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.modules.StatisticsModule;
import com.ximalaya.reactnative.modules.TipViewModule;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static com.ximalaya.android.platform.PlatformTestSupport.engine;
import static com.ximalaya.android.platform.PlatformTestSupport.shown;
import static com.ximalaya.android.platform.PlatformTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program's start: the Application, then ReactActivity for the bundle named by -Dbundle (default
 * "demo", which the bundle server lists), printing what the page shows and what the engine loaded.
 * Without -Dbundle it is the test of the start and of opening a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class StartProgramTest {

    @BeforeClass
    public static void servers() throws Exception {
        PlatformTestSupport.startServers();
        // The published version 1.0.0 is the one the data-dir path asserted at the end is built
        // from.
        PlatformTestSupport.addBundle("demo", "1.0.0", "AppRegistry.registerComponent('demo', () => Demo);\n");
    }

    @After
    public void close() {
        // Closes the pages opened by each test, so no activity outlasts it.
        PlatformTestSupport.closePages();
    }

    @Test
    public void startThenOpenPage() throws Exception {
        String name = System.getProperty("bundle");
        // A null property makes the run the test: it opens "demo" and asserts exact values, while
        // a named bundle is only opened and printed.
        boolean asTest = name == null;
        // The start: preset bundles installed with a database row, config requested, spare prepared.
        assertTrue(waitFor(() -> BundleManager.getInstance().getBundle("home") != null));
        // The installed home bundle must exist as a real file at its full path, not only as a
        // database row.
        assertTrue(new File(BundleManager.getInstance().getBundle("home").getFullPath()).isFile());
        assertTrue(waitFor(() -> BundleManager.getInstance().getMemoryBundle("demo") != null));
        // Acquiring the name "spare" reaches the instance the start prepared; it is destroyed once
        // its bundle info is seen.
        ReactInstanceHolder spare = ReactInstanceCache.getInstance().acquireHolder("spare");
        assertTrue(waitFor(() -> spare.getBundleInfo() != null));
        ReactInstanceCache.getInstance().destroyHolder(spare);
        print("started: preset home " + BundleManager.getInstance().getBundle("home").getVersion()
                + ", server lists demo " + BundleManager.getInstance().getMemoryBundle("demo").getVersion());

        // Opening a page: the page downloads and installs the bundle, loads base then business, runs the app.
        Bundle extras = new Bundle();
        extras.putString("from", "start");
        Activity page = PlatformTestSupport.openPage(asTest ? "demo" : name, extras).get();
        String first = shown(page);
        print("page shows: " + first);
        // Waits until the page shows an error or its engine has made at least one JS call; the
        // result is not asserted, so a page that gets neither still reaches the prints below.
        waitFor(() -> shown(page).startsWith("error") || (engine(page) != null && engine(page).getJSCalls().size() > 0));
        CatalystInstance engine = engine(page);
        // Without a JS call the page never reached runApplication, so the module calls are skipped
        // and the page is printed as it stands.
        if (engine != null && engine.getJSCalls().size() > 0) {
            // As the page's JS does once it runs.
            engine.getNativeModule(StatisticsModule.class).runApplication();
            engine.getNativeModule(TipViewModule.class).hideLoading();
            // Waits for "loaded", which the asserts below require in the test case.
            waitFor(() -> shown(page).equals("loaded"));
        }
        print("page shows: " + shown(page));
        // Each loaded script is an array whose second element is the script's location, the same
        // element the asserts below read.
        for (String[] script : engine == null ? new String[0][] : engine.getLoadedScripts().toArray(new String[0][])) {
            print("engine loaded: " + script[1]);
        }
        for (Object[] call : engine == null ? new Object[0][] : engine.getJSCalls().toArray(new Object[0][])) {
            print("engine called: " + Arrays.deepToString(call));
        }
        if (asTest) {
            assertEquals("loading", first);
            assertEquals("loaded", shown(page));
            // Index 0 must be the base bundle from assets and index 1 the business bundle under
            // the data dir at demo/1.0.0, so base always loads first.
            assertEquals("assets://rn/base.bundle", engine.getLoadedScripts().get(0)[1]);
            assertEquals(new File(GlobalConfig.getDataDir(), "demo/1.0.0/index.android.bundle").getPath(), engine.getLoadedScripts().get(1)[1]);
            // The first JS call holds the method at index 1, the app name at 2 and the page's
            // extras at 3, so the "from" extra must reach runApplication unchanged.
            Object[] run = engine.getJSCalls().get(0);
            assertEquals("runApplication", run[1]);
            assertEquals("demo", run[2]);
            assertEquals("start", ((Bundle) run[3]).getString("from"));
        }
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}
