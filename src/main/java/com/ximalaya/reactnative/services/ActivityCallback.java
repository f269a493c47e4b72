/*
 * Receiver for resume, pause and destroy events of one registered activity.
 */
package com.ximalaya.reactnative.services;

import android.app.Activity;

public interface ActivityCallback {

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onDestroyed(Activity activity);
}
