/*
 * Lets JavaScript, through "TipView", switch the hosting XMReactView between a loading tip, a
 * loaded state and an error message. Each call posts its work to the main thread, where the view
 * for this React context is looked up and changed. The calls return at once, and their work runs
 * later in the order it was posted.
 */
package com.ximalaya.reactnative.modules;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.reactnative.widgets.RootViewRegistry;
import com.ximalaya.reactnative.widgets.XMReactView;

@ReactModule(name = TipViewModule.NAME)
public class TipViewModule extends ReactContextBaseJavaModule {
    public static final String NAME = "TipView";

    /**
     * Bridge methods are not called on the UI thread, so view changes are posted through this
     * main-looper handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public TipViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void showLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Looked up inside the runnable, so a view that is unregistered before the
                // runnable runs is skipped.
                XMReactView reactView = getReactView();
                if (reactView != null) {
                    reactView.showLoadingTip();
                }
            }
        });
    }

    @ReactMethod
    public void hideLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                XMReactView reactView = getReactView();
                if (reactView != null) {
                    // Hiding the loading tip means switching the view to its loaded tip.
                    reactView.showLoadedTip();
                }
            }
        });
    }

    @ReactMethod
    public void showError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                XMReactView reactView = getReactView();
                if (reactView != null) {
                    reactView.showErrorMessage(message);
                }
            }
        });

    }

    private XMReactView getReactView() {
        ReactApplicationContext reactContext = getReactApplicationContext();
        return RootViewRegistry.getInstance().findByContext(reactContext);
    }
}
