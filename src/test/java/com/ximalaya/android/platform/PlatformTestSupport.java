package com.ximalaya.android.platform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.context.ReactActivity;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.standin.AppApiServer;
import com.ximalaya.standin.AudioFileServer;
import com.ximalaya.standin.BundleServer;
import com.ximalaya.standin.HttpDnsServer;
import com.ximalaya.standin.OpenApiServer;
import com.ximalaya.standin.StandInServer;
import com.ximalaya.standin.StatsCollector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the program as tests need it: the stand-in servers (call startServers from @BeforeClass,
 * before Robolectric creates the Application named by @Config(application = PlatformApplication.class)),
 * bundles for the bundle server, pages, and what a page shows.
 */
public final class PlatformTestSupport {
    private static File bundles;
    private static StatsCollector collector;
    private static final List<ActivityController<?>> pages = new ArrayList<>();

    private PlatformTestSupport() {
    }

    /** Starts the stand-in server with its hosts: bundle config, open API, stats collector, app API, HTTP-DNS, audio files. */
    public static synchronized void startServers() throws IOException {
        if (bundles == null) {
            bundles = Files.createTempDirectory("bundles").toFile();
        }
        StandInServer.start();
        BundleServer.install(bundles);
        OpenApiServer.install();
        collector = StatsCollector.install("platform-demo");
        StandInServer.route(AppApiServer.HOST, new AppApiServer());
        new HttpDnsServer("localhost").install();
        StandInServer.route("audio.example", new AudioFileServer());
    }

    public static StatsCollector collector() {
        return collector;
    }

    /** Puts {name}-{version}.zip holding index.android.bundle in the bundle server's folder. */
    public static void addBundle(String name, String version, String script) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bundles, name + "-" + version + ".zip")))) {
            zip.putNextEntry(new ZipEntry("index.android.bundle"));
            zip.write(script.getBytes("UTF-8"));
        }
    }

    /** Runs the main looper until the condition holds; false after 10 s. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Opens ReactActivity for the bundle, the extras passed as the page's props. */
    public static ActivityController<ReactActivity> openPage(String bundle, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReactActivity.class).putExtra("bundle", bundle);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return track(Robolectric.buildActivity(ReactActivity.class, intent)).setup();
    }

    /** Keeps the activity for closePages. */
    public static <T extends ActivityController<?>> T track(T controller) {
        pages.add(controller);
        return controller;
    }

    /** Destroys the tracked activities still alive, so the last one's destroy is seen (call from @After). */
    public static void closePages() {
        for (ActivityController<?> page : pages) {
            if (!page.get().isDestroyed()) {
                page.pause().stop().destroy();
            }
        }
        pages.clear();
    }

    public static XMReactView reactView(android.app.Activity activity) {
        return (XMReactView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's engine, null before its instance exists. */
    public static CatalystInstance engine(android.app.Activity activity) {
        ReactContext context = reactView(activity).getReactApplicationContext();
        return context == null ? null : context.getCatalystInstance();
    }

    /** What the page's tip shows: "loading", "error: message" or "loaded". */
    public static String shown(android.app.Activity activity) {
        View tip = reactView(activity).getTipView().getTipView();
        TextView message = tip.findViewById(R.id.xm_rn_error_msg);
        if (message != null && ((View) message.getParent()).getVisibility() == View.VISIBLE) {
            return "error: " + message.getText();
        }
        ViewGroup group = (ViewGroup) tip;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ProgressBar && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                return "loading";
            }
        }
        return "loaded";
    }
}
