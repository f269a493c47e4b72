/*
 * Handler that passes each message to a listener it holds only through a weak reference, so the
 * listener can still be garbage-collected; after that, messages are dropped.
 */
package com.ximalaya.reactnative.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    public interface MessageListener {
        void onMessage(Message msg);
    }

    private WeakReference<MessageListener> listenerRef;

    public WeakHandler(MessageListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = listenerRef.get();
        if (listener != null) {
            listener.onMessage(msg);
        }
    }
}
