/*
 * Base for a unit of work that holds a request and a result callback and runs its subclass logic
 * through doExecute when execute is called. Both must be set before execute. Execute is
 * package-private, so UseCaseExecutor is what drives it.
 */
package com.ximalaya.ting.android.clean;

public abstract class UseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValues>
{

    private Q request;

    private UseCaseCallback<P> callback;

    public void setRequest(Q request) {
        this.request = request;
    }

    public UseCaseCallback<P> getCallback() {
        return callback;
    }

    public void setCallback(UseCaseCallback<P> callback) {
        this.callback = callback;
    }

    protected abstract void doExecute(Q request);

    void execute() {
        doExecute(request);
    }

    public interface RequestValues
    {
    }

    public interface ResponseValues
    {
    }

    public interface UseCaseCallback<R>
    {
        void onSuccess(R response);

        void onError(Exception exception);

        void onSuccessComplete(R response);

        void onErrorComplete(Exception exception);
    }
}
