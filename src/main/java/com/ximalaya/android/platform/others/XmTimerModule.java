/*
 * Gives JavaScript, under the name RN_Timer, one-shot timers keyed by a string id, each running on
 * its own java.util.Timer thread. setTimeout stores the timer in a map and clearTimeout removes
 * and cancels it. A task that fires removes its own entry before invoking the callback. Both
 * public methods and that removal lock the module, so the map is only touched under that lock.
 */
package com.ximalaya.android.platform.others;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用原生Timer实现setTimeout/clearTimeout的定时器能力，timeout的单位为秒
 */
public class XmTimerModule extends ReactContextBaseJavaModule {

    private static final String NAME = "RN_Timer";
    private Map<String, Timer> timerMap = new HashMap<>();

    public XmTimerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public synchronized void clearTimeout(String id){
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (timerMap.containsKey(id)) {
            Timer timer = timerMap.remove(id);
            // Cancelling before the task runs means the callback is never invoked. An unknown id
            // does nothing.
            timer.cancel();
        }
    }

    @ReactMethod
    public synchronized void setTimeout(final String id, final double timeout, final Callback callback){
        if (TextUtils.isEmpty(id)){
            return;
        }
        if (timerMap.containsKey(id)) {
            Timer timer = timerMap.get(id);
            if (timer == null) {
                return;
            }
            // The new timeout replaces the pending one under the same id.
            timer.cancel();
        }

        final Timer timer = new Timer(id + "-" + timeout);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.i(NAME, "run:  callback invoke " + timeout);
                // A timer that fired is done: it leaves the map and its thread ends.
                synchronized (XmTimerModule.this) {
                    // Compares by identity, so that a task from a replaced timer, if it is already
                    // running, cannot remove the newer timer stored under the same id.
                    if (timerMap.get(id) == timer) {
                        timerMap.remove(id);
                    }
                }
                timer.cancel();
                callback.invoke();
            }
        };

        timerMap.put(id, timer);
        // Multiply before the cast, so fractions of a second are kept: 1.5 gives 1500 ms.
        timer.schedule(task, (long)(timeout * 1000));
    }

    @Override
    public String getName() {
        return NAME;
    }
}
