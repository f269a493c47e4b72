package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * Stands in for the open SDK's IDataCallBack (not in this tree): the answer of one CommonRequest
 * query, delivered on the main thread.
 */
public interface IDataCallBack<T> {

    void onSuccess(T object);

    void onError(int code, String message);
}
