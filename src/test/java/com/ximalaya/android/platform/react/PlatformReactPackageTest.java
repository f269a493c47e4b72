/*
 * Checks the native modules the Application's React packages register, calling them through
 * reflection as the bridge would, on the spare instance the start prepared. Each test acquires the
 * spare holder and waits for its React context first, then destroys the holder afterwards. callJs
 * finds a module by its JS name and invokes the first public @ReactMethod with the given method
 * name. The tests cover the registered names, the timer and its clearing, launching stores and
 * apps through Robolectric's package manager and started-activity queue, the analytics and
 * feedback config, and the router's route table.
 */
package com.ximalaya.android.platform.react;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.ximalaya.android.platform.PlatformApplication;
import com.ximalaya.android.platform.PlatformTestSupport;
import com.ximalaya.android.router.ActivityRouteMap;
import com.ximalaya.android.router.api.RouterApi;
import com.ximalaya.baby.dataanalyse.AnalyticsSdk;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class)
public class PlatformReactPackageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReactInstanceHolder spare;
    private CatalystInstance instance;

    @BeforeClass
    public static void servers() throws Exception {
        PlatformTestSupport.startServers();
    }

    /** The spare instance the start prepared, with the packages the Application listed. */
    @Before
    public void takeSpareInstance() throws Exception {
        spare = ReactInstanceCache.getInstance().acquireHolder("spare");
        assertTrue(PlatformTestSupport.waitFor(() -> spare.getInstanceManager().getCurrentReactContext() != null));
        instance = spare.getInstanceManager().getCurrentReactContext().getCatalystInstance();
    }

    @After
    public void dropSpareInstance() {
        ReactInstanceCache.getInstance().destroyHolder(spare);
    }

    /** Calls a module's @ReactMethod by JS module and method name, as the bridge does. */
    private void callJs(String moduleName, String methodName, Object... args) throws Exception {
        for (NativeModule module : instance.getNativeModules()) {
            if (module.getName().equals(moduleName)) {
                for (Method method : module.getClass().getMethods()) {
                    if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                        // The first method with that name and annotation is taken, so overloads
                        // are not told apart; arguments that do not fit make invoke throw.
                        method.invoke(module, args);
                        return;
                    }
                }
            }
        }
        // Reached when no module has that JS name or it has no such @ReactMethod.
        throw new AssertionError(moduleName + "." + methodName + " is not registered");
    }

    @Test
    public void registersModulesUnderJsNames() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : instance.getNativeModules()) {
            names.add(module.getName());
        }
        // containsAll, so other registered modules do not fail the test.
        assertTrue(names.containsAll(java.util.Arrays.asList("RN_Timer", "RN_Page", "UMeng", "BCBridge", "RN_Services", "RN_XMSDKPlayer", "RN_XMSDKDownloadManager", "http")));
    }

    @Test
    public void timerCallsBackAfterTheTimeUnlessCleared() throws Exception {
        final List<String> fired = new CopyOnWriteArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        long start = System.nanoTime();
        // Timer "a" waits 0.5 s and opens the latch; it is the only callback expected to run.
        callJs("RN_Timer", "setTimeout", "a", 0.5, (Callback) args -> { fired.add("a"); latch.countDown(); });
        // Setting an id again replaces its pending timeout, and the clear reaches the new one.
        callJs("RN_Timer", "setTimeout", "b", 0.1, (Callback) args -> fired.add("b0"));
        callJs("RN_Timer", "setTimeout", "b", 0.2, (Callback) args -> fired.add("b"));
        callJs("RN_Timer", "clearTimeout", "b");
        // An empty id with zero delay must not have fired by the time "a" fires, since the list
        // checked below holds only "a".
        callJs("RN_Timer", "setTimeout", "", 0.0, (Callback) args -> fired.add(""));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // 0.5 s is not cut down to 0 s.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(490));
        assertEquals(java.util.Collections.singletonList("a"), fired);
        // A timer that fired leaves no thread behind.
        assertTrue(PlatformTestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("a-0.5"))));
    }

    @Test
    public void pageOpensStoreAndApps() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName("com.other.app", "com.other.app.Main");
        // One installed app with a launcher activity and one store taking market: links give the
        // intents below something to resolve to.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        ComponentName store = new ComponentName("com.store", "com.store.Details");
        packages.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        packages.addIntentFilterForActivity(store, market);

        callJs("RN_Page", "goToMarket");
        // goToMarket opens the details link for this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowApp.getNextStartedActivity().getDataString());
        callJs("RN_Page", "goToApp", "com.other.app");
        // An installed app is started at its launcher activity.
        assertEquals(main, shadowApp.getNextStartedActivity().getComponent());
        callJs("RN_Page", "goToApp", "");
        // An empty package starts nothing.
        assertNull(shadowApp.getNextStartedActivity());
        // An app that isn't installed opens its page in any store.
        callJs("RN_Page", "goToApp", "org.example.reader");
        Intent toStore = shadowApp.getNextStartedActivity();
        assertEquals("market://details?id=org.example.reader", toStore.getDataString());
        assertNull(toStore.getPackage());
        callJs("RN_Page", "goToMarketCustom", "com.other.app", "com.store");
        Intent inStore = shadowApp.getNextStartedActivity();
        assertEquals("market://details?id=com.other.app", inStore.getDataString());
        // With the named store installed, the intent is pinned to that store's package.
        assertEquals("com.store", inStore.getPackage());
        // A store that isn't installed leaves the choice to any store.
        callJs("RN_Page", "goToMarketCustom", "com.other.app", "com.absent.store");
        assertNull(shadowApp.getNextStartedActivity().getPackage());
    }

    @Test
    public void analyticsAndFeedbackTakeTheirConfigAndFeedbackOpens() throws Exception {
        JavaOnlyMap umeng = new JavaOnlyMap();
        umeng.putString("appKey", "uk");
        umeng.putString("appSecret", "us");
        umeng.putString("channelId", "store");
        callJs("UMeng", "startWithConfigure", umeng);
        // The config map's keys arrive in order as key, secret and channel.
        assertArrayEquals(new String[] {"uk", "us", "store"}, AnalyticsSdk.getUMengConfig());
        JavaOnlyMap feedback = new JavaOnlyMap();
        feedback.putString("appKey", "fk");
        feedback.putString("appSecret", "fs");
        callJs("BCBridge", "startWithConfigure", feedback);
        assertArrayEquals(new String[] {"fk", "fs"}, AnalyticsSdk.getFeedbackConfig());
        // Reading the count first means only the one open made here is checked.
        int opens = AnalyticsSdk.getFeedbackOpens();
        callJs("BCBridge", "BCFeedback", new JavaOnlyMap());
        assertEquals(opens + 1, AnalyticsSdk.getFeedbackOpens());
    }

    @Test
    public void routerHoldsThisPackagesRouteTableAfterTheStart() {
        // The router's map for this package name must equal the route table ActivityRouteMap
        // gives.
        assertEquals(ActivityRouteMap.getRouteMap(), RouterApi.getInstance().getRouteMap(app.getPackageName()));
    }
}
