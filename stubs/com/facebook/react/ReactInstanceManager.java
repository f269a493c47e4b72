// Stands in for React Native (runs no JavaScript): builds the React context and its CatalystInstance
// from the packages (in the background), passes the host's lifecycle on, and runs the attached
// root views' applications by recording them on the CatalystInstance.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final JSBundleLoader mBundleLoader;
    private final NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;
    private final DevSupportManager mDevSupportManager;
    private final List<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArrayList<>();
    private final List<ReactRootView> mAttachedRootViews = new CopyOnWriteArrayList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private LifecycleState mLifecycleState;
    private volatile ReactContext mCurrentReactContext;
    private volatile boolean mHasStartedCreatingInitialContext;
    private Activity mCurrentActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, JSBundleLoader bundleLoader,
                         NativeModuleCallExceptionHandler handler, boolean useDeveloperSupport,
                         LifecycleState initialLifecycleState) {
        mApplicationContext = applicationContext;
        mPackages = new ArrayList<>(packages);
        mBundleLoader = bundleLoader;
        mNativeModuleCallExceptionHandler = handler;
        mDevSupportManager = new DevSupportManager(this, applicationContext, useDeveloperSupport);
        mLifecycleState = initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.add(listener);
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    public void createReactContextInBackground() {
        mHasStartedCreatingInitialContext = true;
        recreateReactContextInBackground();
    }

    /** With developer support the script comes from the packager's URL instead of the loader. */
    public void recreateReactContextInBackground() {
        // The dev-support loader only records the URL on the CatalystInstance and fetches nothing,
        // unlike React Native, which downloads the bundle from the packager.
        final JSBundleLoader loader = !mDevSupportManager.getDevSupportEnabled() ? mBundleLoader : new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstance instance) {
                String url = mDevSupportManager.getSourceUrl();
                instance.setSourceURLs(url, url);
                return url;
            }
        };
        // Each call starts its own thread, and the new context replaces the current one without
        // the old one being torn down. React Native tears down the previous context and queues a
        // request made while one is still being created.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReactApplicationContext context = createReactContext(loader);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupReactContext(context);
                    }
                });
            }
        }, "create_react_context").start();
    }

    private ReactApplicationContext createReactContext(JSBundleLoader loader) {
        ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
        context.setNativeModuleCallExceptionHandler(mNativeModuleCallExceptionHandler);
        List<NativeModule> modules = new ArrayList<>();
        try {
            for (ReactPackage reactPackage : mPackages) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
            CatalystInstance catalystInstance = new CatalystInstance(modules);
            context.initializeWithInstance(catalystInstance);
            for (NativeModule module : modules) {
                module.initialize();
            }
            loader.loadScript(catalystInstance);
        } catch (RuntimeException e) {
            context.handleException(e);
        }
        return context;
    }

    private void setupReactContext(ReactContext context) {
        mCurrentReactContext = context;
        if (mLifecycleState == LifecycleState.RESUMED && mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
        for (ReactRootView rootView : mAttachedRootViews) {
            attachRootViewToInstance(rootView, context);
        }
        for (ReactInstanceEventListener listener : mReactInstanceEventListeners) {
            listener.onReactContextInitialized(context);
        }
    }

    private void attachRootViewToInstance(ReactRootView rootView, ReactContext context) {
        CatalystInstance catalystInstance = context.getCatalystInstance();
        if (catalystInstance != null) {
            catalystInstance.callFunction("AppRegistry", "runApplication", rootView.getJSModuleName(), rootView.getAppProperties());
        }
        rootView.onAttachedToReactInstance();
    }

    /** Runs the view's application now if the context exists, else once it is set up. */
    public void attachRootView(ReactRootView rootView) {
        mAttachedRootViews.add(rootView);
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            attachRootViewToInstance(rootView, context);
        }
    }

    public void detachRootView(ReactRootView rootView) {
        if (mAttachedRootViews.remove(rootView)) {
            ReactContext context = mCurrentReactContext;
            if (context != null && context.getCatalystInstance() != null) {
                context.getCatalystInstance().callFunction("AppRegistry", "unmountApplicationComponentAtRootTag", rootView.getJSModuleName());
            }
        }
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mCurrentActivity = activity;
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mLifecycleState = LifecycleState.RESUMED;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        // This only records the state: the activity is not checked and the context gets no
        // onHostPause. React Native pauses the current context here.
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    /** Only the current activity's destroy moves the context to before-create. */
    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mLifecycleState = LifecycleState.BEFORE_CREATE;
            ReactContext context = mCurrentReactContext;
            if (context != null) {
                context.onHostDestroy();
            }
            mCurrentActivity = null;
            mDefaultBackButtonImpl = null;
        }
    }

    /** No JS handles back here, so the host's default back handling runs. */
    public void onBackPressed() {
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    public void destroy() {
        ReactContext context = mCurrentReactContext;
        mCurrentReactContext = null;
        mHasStartedCreatingInitialContext = false;
        if (context != null) {
            // Only onHostDestroy reaches the context, unlike React Native, whose destroy also
            // destroys the context and its CatalystInstance.
            context.onHostDestroy();
        }
        mCurrentActivity = null;
        mDefaultBackButtonImpl = null;
    }
}
