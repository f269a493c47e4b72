/*
 * Runs the container's jobs end to end under Robolectric, against local servers started once for
 * the class that also serve the bundle shop. Pages open through PlatformTestSupport.openPage,
 * page() waits until the engine has been asked to run the application, and close() shuts every
 * page after each test. Native modules are called directly on the page's CatalystInstance, as
 * JavaScript would call them, and Recorded captures what each promise is settled with. Statistics
 * are checked at the collector through uploaded(), which sends one batch per call and is therefore
 * polled inside waitFor.
 */
package com.ximalaya.reactnative;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.PlatformBundleLoader;
import com.ximalaya.android.platform.PlatformApplication;
import com.ximalaya.android.platform.PlatformTestSupport;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.context.ReactActivity;
import com.ximalaya.reactnative.context.ReactFragment;
import com.ximalaya.reactnative.debug.DebugRNActivity;
import com.ximalaya.reactnative.debug.DragView;
import com.ximalaya.reactnative.modules.StartPageModule;
import com.ximalaya.reactnative.modules.StatisticsModule;
import com.ximalaya.reactnative.modules.TipViewModule;
import com.ximalaya.reactnative.modules.XMPermissionsModule;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;
import com.ximalaya.reactnative.services.statistics.StatUploader;
import com.ximalaya.reactnative.widgets.XMReactRootView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

import static com.ximalaya.android.platform.PlatformTestSupport.engine;
import static com.ximalaya.android.platform.PlatformTestSupport.openPage;
import static com.ximalaya.android.platform.PlatformTestSupport.shown;
import static com.ximalaya.android.platform.PlatformTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The container's jobs, each from the start (the Application, then the page or call). */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class ContainerJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        PlatformTestSupport.startServers();
        PlatformTestSupport.addBundle("shop", "2.0.1", "AppRegistry.registerComponent('shop', () => Shop);\n");
    }

    @After
    public void close() {
        // Closing after every test stops open pages, and what their last destroy does, from
        // carrying over into the next test.
        PlatformTestSupport.closePages();
    }

    /** Opens the page and waits until its application has been run. */
    private static Activity page(ActivityController<? extends Activity> controller) throws Exception {
        Activity page = controller.get();
        // A call recorded by getJSCalls shows that the application has been run.
        assertTrue(waitFor(() -> engine(page) != null && engine(page).getJSCalls().size() > 0));
        return page;
    }

    @Test
    public void unknownBundleShowsErrorAndRetryReloads() throws Exception {
        // nobody is not served yet, so the load fails and the page shows the default error text.
        Activity page = openPage("nobody", null).get();
        assertTrue(waitFor(() -> shown(page).startsWith("error")));
        assertEquals("error: " + page.getString(R.string.xm_rn_error_default), shown(page));
        // A module exception during the failed load releases the page's instance; the retry takes a new one.
        ((XMReactRootView) PlatformTestSupport.reactView(page).getChildAt(0)).onException(new IllegalStateException("module broke"));
        // Runs what the exception handling posted before the retry starts.
        ShadowLooper.idleMainLooper();
        // Serving the bundle now lets the retry's load succeed, which the wait below sees as a JS
        // call on a new engine.
        PlatformTestSupport.addBundle("nobody", "1.0.0", "late\n");
        page.findViewById(R.id.xm_rn_retry).performClick();
        assertTrue(waitFor(() -> engine(page) != null && engine(page).getJSCalls().size() > 0));
    }

    @Test
    public void fragmentShowsPageInHost() throws Exception {
        FragmentActivity host = PlatformTestSupport.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
        ReactFragment fragment = new ReactFragment();
        Bundle args = new Bundle();
        // The fragment is told which bundle to show through the "bundle" argument.
        args.putString("bundle", "home");
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        CatalystInstance[] engine = new CatalystInstance[1];
        // Polls until the fragment's view has a react context whose catalyst instance has received
        // a call; the one-slot array lets the lambda hand that instance out.
        assertTrue(waitFor(() -> (engine[0] = ((com.ximalaya.reactnative.widgets.XMReactView) fragment.getView())
                .getReactApplicationContext() == null ? null : ((com.ximalaya.reactnative.widgets.XMReactView) fragment.getView())
                .getReactApplicationContext().getCatalystInstance()) != null && engine[0].getJSCalls().size() > 0));
        // Element 2 of the first JS call holds the name of the application that was run, here
        // home.
        assertEquals("home", engine[0].getJSCalls().get(0)[2]);
    }

    @Test
    public void modulesCalledAsJsWould() throws Exception {
        ActivityController<ReactActivity> controller = openPage("shop", null);
        Activity page = page(controller);
        CatalystInstance engine = engine(page);
        TipViewModule tip = engine.getNativeModule(TipViewModule.class);
        // Each tip call changes what the page shows; the page is polled because the change is not
        // applied at once.
        tip.showError("offline");
        assertTrue(waitFor(() -> shown(page).equals("error: offline")));
        tip.showLoading();
        assertTrue(waitFor(() -> shown(page).equals("loading")));
        engine.getNativeModule(StatisticsModule.class).runApplication();
        tip.hideLoading();
        // hideLoading switches the page from loading to its loaded state.
        assertTrue(waitFor(() -> shown(page).equals("loaded")));

        StartPageModule pages = engine.getNativeModule(StartPageModule.class);
        Recorded opened = new Recorded();
        pages.start("xmly://other", opened);
        assertEquals("xmly://other", shadowOf(page).getNextStartedActivity().getDataString());
        // start resolves its promise with "0" after starting the activity for the URI.
        assertEquals("0", opened.value);
        Recorded result = new Recorded();
        pages.startForResult("xmly://next", result);
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("xmly://next", started.getDataString());
        // receiveResult delivers the result through the page, which settles the promise that
        // startForResult left open.
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("picked", "a"));
        // The result's extras come back as a map keyed by extra name.
        assertEquals("a", ((ReadableMap) result.value).getString("picked"));
        Recorded empty = new Recorded();
        pages.startForResult("xmly://next", empty);
        // A result with no data still resolves the promise, with a non-null value.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNotNull(empty.value);
        pages.finish(Activity.RESULT_OK, "done");
        // finish closes the page, which shows as isFinishing.
        assertTrue(page.isFinishing());

        XMPermissionsModule permissions = engine.getNativeModule(XMPermissionsModule.class);
        Recorded granted = new Recorded();
        permissions.requestPermission(Manifest.permission.READ_PHONE_STATE, granted);
        // The grant is set on the shadow and the result fed back by hand, with 0 as
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(page).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {0});
        // The granted value is read only after a pause and resume cycle, as the page goes through
        // when a real permission dialog is shown.
        controller.pause().resume();
        assertEquals("granted", granted.value);
        Recorded check = new Recorded();
        permissions.checkPermission(Manifest.permission.READ_PHONE_STATE, check);
        // checkPermission resolves a boolean, true once the grant is in place.
        assertEquals(true, check.value);
    }

    @Test
    public void statsReachCollectorAndFilesGo() throws Exception {
        ActivityController<ReactActivity> controller = openPage("shop", null);
        Activity page = page(controller);
        // Reporting runApplication and then hideLoading gives the page its load statistics.
        engine(page).getNativeModule(StatisticsModule.class).runApplication();
        engine(page).getNativeModule(TipViewModule.class).hideLoading();
        ShadowLooper.idleMainLooper(); // hideLoading posts its work; run it while the page is still open
        engine(page).getNativeModule(StatisticsModule.class).onEvent("buy", "1");
        PlatformTestSupport.closePages();
        // Each event is polled on its own, because one uploaded() call sends only one batch.
        for (String event : new String[] {"assemblePresetBundle", "requestConfig", "loadBundle", "bundleLanded", "\"business\"", "\"buy\""}) {
            assertTrue(event, waitFor(() -> uploaded(event)));
        }
        File dir = new File(GlobalConfig.getApplication().getFilesDir(), "rnstatistics");
        // Once the batches are uploaded, the rnstatistics directory under the app's files is empty
        // or gone.
        assertTrue(waitFor(() -> dir.list() == null || dir.list().length == 0));
    }

    @Test
    public void reportEventPreloadsAndLastDestroyClearsTrimsAndFlushes() throws Exception {
        BundleManager manager = BundleManager.getInstance();
        // Waits for the start-up sync to install home and shop.
        assertTrue(waitFor(() -> manager.getBundle("home") != null && manager.getBundle("shop") != null));
        // Reporting an event for home caches the bundle and preloads a holder for it.
        ReactNativeApi.reportEvent("home");
        assertTrue(manager.isCached("home"));
        ReactInstanceHolder holder = ReactInstanceCache.getInstance().acquireHolder("home");
        assertEquals("home", holder.getBundle().getBundleName());
        // The preloaded holder goes back to the pool, so the trim on the last destroy can judge
        // it.
        ReactInstanceCache.getInstance().releaseHolder(holder);
        Activity page = page(openPage("home", null));
        // This event is logged while the page is open and reaches the collector only through the
        // flush on the last destroy.
        engine(page).getNativeModule(StatisticsModule.class).onEvent("pageShown", "1");
        ShadowLooper.idleMainLooper();
        BaseBundle2 old = new BaseBundle2("base.bundle", "0.0.1", "base.bundle", null, null, false);
        // A holder for shop whose loader reports base 0.0.1, so the cache treats it as built on an
        // older base.
        ReactInstanceHolder stale = new ReactInstanceHolder(null, new PlatformBundleLoader() {
            @Override
            public synchronized BaseBundle2 getBaseBundle() {
                return old;
            }
        }, manager.getBundle("shop"), null);
        ReactInstanceCache.getInstance().releaseHolder(stale);         // pooled, built on an older base
        // Closing the last page clears the cache, trims the pool and flushes the statistics, which
        // the checks below confirm.
        PlatformTestSupport.closePages();
        assertFalse(manager.isCached("home"));
        assertNotSame(stale, ReactInstanceCache.getInstance().acquireHolder("shop")); // trimmed
        assertSame(holder, ReactInstanceCache.getInstance().acquireHolder("home"));   // current base: kept
        ReactInstanceCache.getInstance().releaseHolder(holder);
        // No flush from the test: the last destroy's flush sends the event to the collector.
        assertTrue(waitFor(() -> String.join("", PlatformTestSupport.collector().batches()).contains("\"pageShown\"")));
    }

    @Test
    public void debugActivityShowsDevOptions() throws Exception {
        Activity debug = PlatformTestSupport.track(Robolectric.buildActivity(DebugRNActivity.class)).setup().get();
        View drag = null;
        // The DragView lives in the window manager rather than in the content view, so the
        // shadow's window views are searched and the last DragView found is kept.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(debug.getWindowManager())).getViews()) {
            drag = view instanceof DragView ? view : drag;
        }
        // The first child of the content view is a ReactRootView; its instance manager shows when
        // the react context is ready.
        ReactInstanceManager manager = ((ReactRootView) ((ViewGroup) debug.findViewById(android.R.id.content)).getChildAt(0)).getReactInstanceManager();
        assertTrue(waitFor(() -> manager.getCurrentReactContext() != null));
        assertNotNull(drag);
        // A tap (DragView raises its click from the touches; performClick never reaches its listener).
        drag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down and an up at the same point, 50 ms apart, make the tap.
        drag.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The first dev option offered is Reload.
        assertEquals("Reload", shadowOf(dialog).getItems()[0]);
        // The first loaded script comes from the dev server on localhost:8081, not from an
        // installed bundle.
        assertTrue(manager.getCurrentReactContext().getCatalystInstance().getLoadedScripts().get(0)[1].startsWith("http://localhost:8081/"));
    }

    @Test
    public void moduleExceptionIsLoggedAsStat() throws Exception {
        ActivityController<ReactActivity> controller = openPage("shop", null);
        Activity page = page(controller);
        ((com.facebook.react.bridge.ReactContext) PlatformTestSupport.reactView(page).getReactApplicationContext())
                .handleException(new IllegalStateException("module broke"));
        PlatformTestSupport.closePages();
        // The message is looked for only after the page is closed, as in the statistics test.
        assertTrue(waitFor(() -> uploaded("module broke")));
    }

    /** Flushes (each flush uploads the oldest batch file) and looks for the text at the collector. */
    private static boolean uploaded(String text) {
        StatUploader.getInstance().flush();
        return String.join("", PlatformTestSupport.collector().batches()).contains(text);
    }

    /**
     * Keeps only the last settlement; a reject with a code and a message keeps just the message.
     */
    static class Recorded implements Promise {
        Object value;

        public void resolve(Object v) {
            value = v;
        }

        public void reject(Throwable e) {
            value = e;
        }

        public void reject(String code, String message) {
            value = message;
        }

        public void reject(String code, Throwable e) {
            value = e;
        }
    }
}
