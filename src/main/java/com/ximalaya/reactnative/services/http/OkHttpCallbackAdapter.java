/*
 * Bridges OkHttp's Callback to HttpCallback. Transport errors go to onFailure. A received response
 * is wrapped in HttpResponse and passed to onSuccess, or to onFailure if wrapping throws. A
 * non-2xx response still reaches onSuccess, with a null body.
 */
package com.ximalaya.reactnative.services.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OkHttpCallbackAdapter implements Callback {

    private HttpCallback callback;
    private Class<?> responseType;

    public OkHttpCallbackAdapter(HttpCallback callback, Class<?> type) {
        this.callback = callback;
        responseType = type;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if(response == null) {
            callback.onFailure(new Exception("no response"));
        }

        try{
            // The body is read and converted here, on OkHttp's callback thread.
            HttpResponse httpResponse = new HttpResponse(response, responseType);
            callback.onSuccess(httpResponse);
        } catch (Exception e){
            callback.onFailure(e);
        }
    }
}
