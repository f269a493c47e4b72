/*
 * Separates where use-case work runs from where its results land. execute runs the work, and each
 * notify method passes a response or an exception to the callback's matching method, in a plain
 * form and a Complete form.
 */
package com.ximalaya.ting.android.clean;

/**
 * Runs use cases and delivers their results to the callbacks.
 */
public interface TaskDispatcher
{
    void execute(Runnable runnable);

    <V extends UseCase.ResponseValues> void notifySuccess(V response, UseCase.UseCaseCallback<V> callback);

    <V extends UseCase.ResponseValues> void notifySuccessComplete(V response, UseCase.UseCaseCallback<V> callback);

    <V extends UseCase.ResponseValues> void notifyError(UseCase.UseCaseCallback<V> callback, Exception exception);

    <V extends UseCase.ResponseValues> void notifyErrorComplete(UseCase.UseCaseCallback<V> callback, Exception exception);
}
