/*
 * Callback contract for start, stop and integer state-change notifications.
 */
package com.ximalaya.reactnative;

public interface ReactStateListener {
    void onStart();

    void onStop();

    void onStateChanged(int state);
}
