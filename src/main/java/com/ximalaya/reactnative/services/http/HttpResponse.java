/*
 * Wraps an OkHttp response and reads and converts the body of a successful one as soon as it is
 * built.
 */
package com.ximalaya.reactnative.services.http;

import com.google.gson.Gson;

import okhttp3.Response;

public class HttpResponse {

    private Response response;
    private Object body;

    public HttpResponse(Response okHttpResponse, Class<?> responseType) throws Exception{
        response = okHttpResponse;
        if(response == null) {
            throw new NullPointerException("response cannot be null");
        }
        // Only 2xx codes read the body. For example, 200 or 204 divide to 2 and are read, while
        // 404 gives 4, closes the response and leaves body null.
        if (getStatusCode() / 100 == 2) {
            if (responseType == null) {
                // With no type the raw text is kept; otherwise Gson maps it onto responseType.
                body = response.body().string();
            } else {
                Gson gson = new Gson();
                body = gson.fromJson(response.body().string(), responseType);
            }

        } else {
            response.close();
        }
    }

    public Object getBody() {
        return body;
    }

    public int getStatusCode() {
        return response.code();
    }
}
