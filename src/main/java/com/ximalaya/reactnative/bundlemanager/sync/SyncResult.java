/*
 * Holds the outcome state passed to SyncListener.onComplete; BUNDLE_EXIST marks a bundle that
 * needed no install, and the other codes name the step that decided the result.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import java.io.Serializable;

public class SyncResult implements Serializable {
    public static final int SYNC_SUCCESS = 1;
    public static final int BUNDLE_EXIST = 0;
    public static final int DOWNLOAD_FAIL = 2;
    public static final int ASSEMBLE_FAIL = 4;
    public static final int FAIL_TO_SAVE = 5;

    @SyncResult.SyncState
    private int state;

    public SyncResult(@SyncState int state) {
        this.state = state;
    }

    @SyncResult.SyncState
    public int getState() {
        return state;
    }

    public @interface SyncState {}
}
