/*
 * Runs bundle sync tasks one at a time on a single worker thread whose queue is ordered by
 * PriorityRunnableComparator, and acts as the SyncListener for every task it creates. Callers'
 * listeners are kept per bundle name and notified on the main thread. They are dropped once that
 * name completes. newTaskFor wraps each BundleSyncTask in a TaskFuture, and beforeExecute and
 * afterExecute keep that future in runningTask. Submissions use runningTask to skip a bundle that
 * is already running and to let an urgent bundle interrupt the running one, which is then queued
 * again.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import android.os.Handler;
import android.os.Looper;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.RnFileBundle;
import com.ximalaya.reactnative.bundlemanager.SyncListener;
import com.ximalaya.reactnative.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncExecutor extends ThreadPoolExecutor implements SyncListener {

    private HashMap<String, List<SyncListener>> listeners = new HashMap<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private SyncExecutor() {
        // One core and one maximum thread with no keep-alive: tasks never run in parallel, and
        // waiting tasks are ordered by the comparator, starting with a queue capacity of 11.
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(11, new PriorityRunnableComparator()));
    }

    /**
     * Volatile because the worker thread writes it while submitting threads read it; it holds a
     * value only while a BundleSyncTask runs.
     */
    private volatile TaskFuture runningTask;

    public static SyncExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final SyncExecutor INSTANCE = new SyncExecutor();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (r instanceof TaskFuture) {
            runningTask = (TaskFuture) r;
        } else {
            runningTask = null;
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        runningTask = null;
        super.afterExecute(r, t);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // Only BundleSyncTask is wrapped, so a PresetBundleSyncTask never shows up in runningTask.
        RunnableFuture<T> future = super.newTaskFor(callable);
        if (callable instanceof BundleSyncTask) {
            BundleSyncTask task = (BundleSyncTask) callable;
            future = new TaskFuture<>(future, task);
        }
        return future;
    }

    public void submitPackage(Bundle2 bundle, SyncListener listener, boolean isUrgent) {
        if (bundle == null) return;

        // The listener is stored before the duplicate check, so a caller who asks for a bundle
        // already running is still told when that run completes.
        addListener(bundle, listener);

        TaskFuture task = runningTask;
        if (task != null && bundle.isSameBundle(task.getTask().getBundle())) {
            return;
        }

        // Urgent submissions get priority 1 and others 0; how these are ordered is up to
        // PriorityRunnableComparator.
        BundleSyncTask bundleSyncTask = new BundleSyncTask(bundle, this, isUrgent ? 1 : 0);
        submit(bundleSyncTask);

        task = runningTask;
        // An urgent bundle that differs from the running one interrupts it, and the interrupted
        // SyncTask is submitted again so it runs later from the queue.
        if (isUrgent && task != null && !bundle.isSameBundle(task.getTask().getBundle())) {
            // cancel & retry
            task.cancel(true);
            submit(task.getTask());
        }
    }

    public void submitPreset(RnFileBundle bundle, SyncListener listener, boolean isUrgent) {
        if (bundle == null) return;

        addListener(bundle, listener);

        // Only a running BundleSyncTask can match here, since preset tasks are never kept in
        // runningTask.
        TaskFuture task = runningTask;
        if (task != null && bundle.isSameBundle(task.getTask().getBundle())) {
            return;
        }

        PresetBundleSyncTask presetBundleSyncTask = new PresetBundleSyncTask(bundle, this, isUrgent ? 1 : 0);
        submit(presetBundleSyncTask);

        task = runningTask;
        if (isUrgent && task != null && !bundle.isSameBundle(task.getTask().getBundle())) {
            // cancel & retry
            task.cancel(true);
            submit(task.getTask());
        }
    }

    public void submitAll(List<Bundle2> bundles) {
        for (Bundle2 t : bundles) {
            submitPackage(t, null, false);
        }
    }

    /**
     * Listeners accumulate per bundle name until onComplete removes the whole list; a null bundle
     * or listener is ignored.
     */
    public void addListener(Bundle2 bundle, SyncListener listener) {
        if (bundle == null || listener == null) return;

        String bundleName = bundle.getBundleName();
        List<SyncListener> list = listeners.get(bundleName);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(bundleName, list);
        }
        list.add(listener);
    }

    @Override
    public void onProgress(final String bundleName, final int progress, final long speed, final long totalSize) {
        // Runs the fan-out through the main-looper Handler, so listeners receive progress there
        // and not on the worker thread.
        ThreadUtils.runOnHandler(new Runnable() {
            @Override
            public void run() {
                List<SyncListener> list = listeners.get(bundleName);
                if (list != null && list.size() > 0) {
                    for (SyncListener l : list) {
                        l.onProgress(bundleName, progress, speed, totalSize);
                    }
                }
            }
        }, mainHandler);
    }

    @Override
    public void onComplete(final String bundleName, final boolean success, final SyncResult result) {
        ThreadUtils.runOnHandler(new Runnable() {
            @Override
            public void run() {
                // remove, rather than get, means each registered listener hears one completion for
                // a name, and later submissions must register again.
                List<SyncListener> list = listeners.remove(bundleName);
                if (list != null && list.size() > 0) {
                    for (SyncListener l : list) {
                        l.onComplete(bundleName, success, result);
                    }
                }
            }
        }, mainHandler);
    }
}
