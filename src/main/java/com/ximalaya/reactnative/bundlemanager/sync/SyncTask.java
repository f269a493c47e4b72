package com.ximalaya.reactnative.bundlemanager.sync;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.SyncListener;

import java.util.concurrent.Callable;

/**
 * Base for the tasks run by SyncExecutor: it holds the bundle, the listener that receives progress
 * and completion, and the priority used to order the queue.
 */
public abstract class SyncTask<T extends Bundle2> implements Callable<Boolean> {
    protected T bundle;
    /**
     * SyncExecutor sets 1 for urgent submissions and 0 otherwise.
     */
    protected int priority;
    protected SyncListener listener;

    public SyncTask(T bundle, SyncListener listener, int priority) {
        this.bundle = bundle;
        this.priority = priority;
        this.listener = listener;
    }

    public T getBundle() {
        return bundle;
    }

    public int getPriority() {
        return priority;
    }
}
