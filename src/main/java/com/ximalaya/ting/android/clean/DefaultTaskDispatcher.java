/*
 * Implements TaskDispatcher with a cached thread pool for the work and the main looper for the
 * results. execute hands the runnable to the pool. Each notify method wraps the matching callback
 * call in a Runnable and posts it, so callbacks never run on the pool's threads.
 */
package com.ximalaya.ting.android.clean;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs use cases on a background pool and posts every result to the main thread, in call order.
 */
public class DefaultTaskDispatcher implements TaskDispatcher
{
    /**
     * A cached pool starts a new thread when no idle one is free, so an execute call never waits
     * behind other running tasks.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private void post(Runnable runnable) {
        // A new Handler is made for each post, but all of them share the main looper's queue, so
        // posts made from one thread arrive in the order they were made.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public <V extends UseCase.ResponseValues> void notifySuccess(final V response, final UseCase.UseCaseCallback<V> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread once the messages already queued ahead of it have been
                // handled.
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public <V extends UseCase.ResponseValues> void notifySuccessComplete(final V response, final UseCase.UseCaseCallback<V> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccessComplete(response);
            }
        });
    }

    @Override
    public <V extends UseCase.ResponseValues> void notifyError(final UseCase.UseCaseCallback<V> callback, final Exception exception) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(exception);
            }
        });
    }

    @Override
    public <V extends UseCase.ResponseValues> void notifyErrorComplete(final UseCase.UseCaseCallback<V> callback, final Exception exception) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onErrorComplete(exception);
            }
        });
    }
}
