/*
 * Passes every Future call to the RunnableFuture it wraps and adds only a link to the SyncTask
 * behind it. SyncExecutor keeps this object as the running task, reads getTask to compare the
 * running bundle with a new submission, and cancels the wrapper to interrupt it before submitting
 * the same SyncTask again.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaskFuture<T> implements RunnableFuture<T> {
    private RunnableFuture<T> future;
    private SyncTask task;

    public TaskFuture(RunnableFuture<T> future, SyncTask task) {
        this.future = future;
        this.task = task;
    }

    public SyncTask getTask(){
        return task;
    }

    @Override
    public void run() {
        future.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
