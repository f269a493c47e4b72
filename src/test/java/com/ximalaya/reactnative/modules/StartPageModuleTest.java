/*
 * Checks that StartPageModule settles a startForResult promise from the activity result, on a
 * ReactInstanceManager built by hand. The manager uses a script loader over an empty temp file,
 * the main package, and a package supplying only the module. Its context is created in the
 * background and polled for, then resumed with a plain Robolectric activity so the module has an
 * activity to start from. Results are fed straight to the context's onActivityResult, and
 * RecordingPromise records how each promise was settled.
 */
package com.ximalaya.reactnative.modules;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPageModuleTest {

    /** The "Page" module, made by a manager built as ReactInstancePool builds one, settles its promise from the activity result. */
    @Test
    public void startForResultSettlesFromActivityResult() throws Exception {
        // An empty file is enough as the script, because the test only needs the context to come
        // up.
        final File script = File.createTempFile("index", ".bundle");
        ReactInstanceManager manager = ReactInstanceManager.builder()
                .setApplication(RuntimeEnvironment.getApplication())
                .setJSBundleLoader(new JSBundleLoader() {
                    @Override
                    public String loadScript(CatalystInstance instance) {
                        // The script is loaded from the file, and its path is returned as the
                        // source.
                        instance.loadScriptFromFile(script.getPath(), script.getPath(), false);
                        return script.getPath();
                    }
                })
                .addPackage(new MainReactPackage())
                .addPackage(new ReactPackage() {
                    @Override
                    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                        // Only the module under test is added beside the main package.
                        return Collections.<NativeModule>singletonList(new StartPageModule(reactContext));
                    }

                    @Override
                    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                        return Collections.emptyList();
                    }
                })
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .build();
        // The context is created off the main thread; the loop waits up to 250 × 20 ms = 5 s,
        // idling the main looper each time so work posted there can run.
        manager.createReactContextInBackground();
        for (int i = 0; i < 250 && manager.getCurrentReactContext() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ReactContext context = manager.getCurrentReactContext();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming with an activity gives the context a current activity for the module to start
        // from.
        manager.onHostResume(activity, null);
        StartPageModule page = context.getCatalystInstance().getNativeModule(StartPageModule.class);

        RecordingPromise ok = new RecordingPromise();
        page.startForResult("xmly://page/next", ok);
        assertEquals("xmly://page/next", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
        // The result is fed with request code 10000, which the module must match for the promise
        // to settle.
        context.onActivityResult(activity, 10000, Activity.RESULT_OK, new Intent().putExtra("result", "done"));
        assertEquals("done", ((ReadableMap) ok.value).getString("result"));

        RecordingPromise cancelled = new RecordingPromise();
        page.startForResult("xmly://page/next", cancelled);
        // A cancelled result with no data rejects the promise instead of resolving it.
        context.onActivityResult(activity, 10000, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.value);
        assertTrue(cancelled.error instanceof Exception);
        // The promise was removed, so a second result settles nothing.
        context.onActivityResult(activity, 10000, Activity.RESULT_OK, new Intent());
        assertNull(cancelled.value);
    }

    /**
     * Value and error are kept apart, so the cancelled case can show it was rejected and never
     * resolved.
     */
    private static class RecordingPromise implements Promise {
        Object value;
        Throwable error;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            // A reject with a code and a message becomes an Exception carrying the message, so the
            // instanceof check also holds for this path.
            error = new Exception(message);
        }

        @Override
        public void reject(String code, Throwable e) {
            error = e;
        }

        @Override
        public void reject(Throwable e) {
            error = e;
        }
    }
}
