/*
 * Receives exceptions from React Native module calls and reports each one through ErrorReporter.
 * When a bundle is set, the report is tagged with that bundle's name and version. The exception is
 * then forwarded to an optional callback, which is held weakly and lost once nothing else
 * references it.
 */
package com.ximalaya.reactnative.bundledelegate;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.utils.ErrorReporter;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ExceptionHandler implements NativeModuleCallExceptionHandler {

    private Bundle2 currentBundle;

    public void setBundle(Bundle2 bundle) {
        this.currentBundle = bundle;
    }

    private WeakReference<ExceptionCallback> callbackRef;

    public void setCallback(ExceptionCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleException(Exception e) {
        XmrnLog.logError("---handleException---\n" + e.getMessage());

        // extra stays null when no bundle has been set.
        HashMap<String, Object> extra = null;
        if (currentBundle != null) {
            extra = new HashMap<>();
            extra.put("bundle", currentBundle.getBundleName());
            extra.put("version", currentBundle.getVersion());
        }

        ErrorReporter.reportError("callModuleException", e, extra);

        // Reads the weak reference once into a local, so the callback cannot be cleared between
        // the check and the call.
        ExceptionCallback callback = null;
        if (callbackRef != null) {
            callback = callbackRef.get();
        }
        if (callback != null) {
            callback.onException(e);
        }
    }

    public interface ExceptionCallback {
        void onException(Exception e);
    }
}
