package com.ximalaya.ting.android.opensdk.util;

import com.google.gson.Gson;

/**
 * Stand-in for the open SDK's AsyncGson: serializes with Gson on a background thread and hands the
 * JSON text (or the failure) to the callback on that thread.
 */
public class AsyncGson<T> {

    public void toJson(final Object src, final IResult callback) {
        new Thread("async_gson") {
            @Override
            public void run() {
                String json;
                try {
                    json = new Gson().toJson(src);
                } catch (Exception e) {
                    callback.postException(e);
                    return;
                }
                callback.postResult(json);
            }
        }.start();
    }

    public interface IResult {
        void postResult(Object result);

        void postException(Exception e);
    }
}
