/*
 * Runs use cases on a TaskDispatcher and sends their results back through that dispatcher. execute
 * stores the request, wraps the caller's callback and hands the run to the dispatcher. When the
 * use case reports through the wrapper, the executor asks the dispatcher to deliver the plain
 * notification and then the complete notification to the caller's original callback.
 */
package com.ximalaya.ting.android.clean;

public class UseCaseExecutor
{

    private final TaskDispatcher dispatcher;

    private static UseCaseExecutor instance;


    public UseCaseExecutor(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }


    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValues> void
    execute(
            final UseCase<T, R> useCase, T requestValue, UseCase.UseCaseCallback<R> callback
    ) {
        useCase.setRequest(requestValue);
        // The wrapper stands in for the caller's callback, so the use case's onSuccess and onError
        // go through the dispatcher rather than straight to the caller. It is set before dispatch,
        // so the use case already has it when it runs.
        useCase.setCallback(new CallbackWrapper<>(callback, this));
        dispatcher.execute(new Runnable()
        {
            @Override
            public void run() {
                useCase.execute();
            }
        });
    }

    public <V extends UseCase.ResponseValues> void notifyResult(
            final V response, final UseCase.UseCaseCallback<V> callback
    ) {
        // The success notification is requested before the complete notification, so the caller
        // gets onSuccess and then onSuccessComplete.
        dispatcher.notifySuccess(response, callback);
        dispatcher.notifySuccessComplete(response, callback);
    }

    private <V extends UseCase.ResponseValues> void notifyError(
            final UseCase.UseCaseCallback<V>
                    callback, final Exception exception
    ) {
        dispatcher.notifyError(callback, exception);
        dispatcher.notifyErrorComplete(callback, exception);
    }

    /**
     * Created on the first call with a DefaultTaskDispatcher and reused afterwards.
     */
    public static UseCaseExecutor getInstance() {
        if (instance == null) {
            instance = new UseCaseExecutor(new DefaultTaskDispatcher());
        }

        return instance;
    }

    // forwards the use case's results through the dispatcher
    private static final class CallbackWrapper<V extends UseCase.ResponseValues>
            implements UseCase.UseCaseCallback<V>
    {

        private final UseCase.UseCaseCallback<V> callback;

        private final UseCaseExecutor executor;

        public CallbackWrapper(UseCase.UseCaseCallback<V> callback, UseCaseExecutor executor) {
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public void onSuccess(final V response) {
            executor.notifyResult(response, callback);
        }

        @Override
        public void onError(final Exception exception) {
            executor.notifyError(callback, exception);
        }

        /**
         * Left empty because notifyResult and notifyError issue the caller's complete callbacks
         * themselves; the use case only needs to call onSuccess or onError.
         */
        @Override
        public void onSuccessComplete(V response) {

        }

        @Override
        public void onErrorComplete(Exception exception) {

        }
    }
}
