/*
 * Times one bundle load from a recorded start to two end events, framework ready and run loop
 * finished, which may arrive in either order. The second of these triggers report. report uploads
 * a loadBundle event with both durations and the direct flag, then resets the timing state for the
 * next load.
 */
package com.ximalaya.reactnative.stats;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.services.statistics.StatUploader;

import java.util.HashMap;

/**
 * JSBundle加载时间记录: JS Bundle的名字，版本，JS框架耗时，运行JSBundle耗时，
 * 是否是直接启动有缓存的JS还是启动后再同步的
 */
public class BundleLoadTimer {

    private long startTime = -1L;
    private long frameworkEndTime = -1L;
    private long runLoopEndTime = -1L;
    private boolean direct = true;
    private Bundle2 bundle;
    private boolean frameworkReady = false;

    /**
     * Keeps only the first start since the last reset, and ignores later calls.
     */
    public void recordStart(long time) {
        if (startTime < 0) {
            startTime = time;
        }
    }

    public void onFrameworkEnd() {
        frameworkReady = true;
        frameworkEndTime = System.currentTimeMillis();

        if (runLoopEndTime > 0) {
            report();
        }
    }

    public void onRunLoopEnd() {
        runLoopEndTime = System.currentTimeMillis();
        if (frameworkReady) {
            report();
        }
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void setBundle(Bundle2 bundle) {
        this.bundle = bundle;
    }

    private void report() {
        // Without a positive start time nothing is uploaded, but the state is still reset. For
        // example, a start at 1000, framework end at 1300 and run loop end at 1800 give
        // frameworkrunloop 300 and runloop 800.
        if (startTime > 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("bundle", bundle.getBundleName());
            map.put("version", bundle.getVersion());
            map.put("frameworkrunloop", frameworkEndTime - startTime);
            map.put("runloop", runLoopEndTime - startTime);
            map.put("isDirect", direct);
            StatUploader.getInstance().log("loadBundle", map);
        }

        reset();
    }

    /**
     * Leaves bundle set, so it carries over to the next load unless setBundle is called again.
     */
    public void reset() {
        startTime = -1L;
        frameworkEndTime = -1L;
        runLoopEndTime = -1L;
        direct = true;
        frameworkReady = false;
    }
}
