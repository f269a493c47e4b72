/*
 * Sends asynchronous POST requests through one shared OkHttp client. A request carries either a
 * JSON string or raw bytes with a caller-given content type, plus optional headers. Both methods
 * enqueue the call and hand the outcome to an OkHttpCallbackAdapter, which wraps the response in
 * HttpResponse and reports to the caller's HttpCallback on OkHttp's background thread.
 */
package com.ximalaya.reactnative.services.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpClient {

    private OkHttpClient client;

    private HttpClient() {
        // Only the read timeout is raised, to 15 seconds; other timeouts keep OkHttp's defaults.
        client = new OkHttpClient().newBuilder()
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    private static class InstanceHolder {
        private static final HttpClient INSTANCE = new HttpClient();
    }

    public static HttpClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void post(String url, String body, HashMap<String, String> headers, Class<?> responseType, HttpCallback callback) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        // The string is always sent as UTF-8 JSON, whatever its content.
        RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        // A null or empty map adds no headers.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = builder.post(requestBody).build();
        // The call returns at once, and responseType decides how the adapter converts a successful
        // body.
        client.newCall(request).enqueue(new OkHttpCallbackAdapter(callback, responseType));
    }

    public void postBytes(String url, byte[] body, String contentType, HashMap<String, String> headers,
                          Class<?> responseType, HttpCallback callback) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        // The caller's contentType string becomes the body's media type.
        MediaType type = MediaType.parse(contentType);

        RequestBody requestBody = RequestBody.create(type, body);
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = builder.post(requestBody).build();
        client.newCall(request).enqueue(new OkHttpCallbackAdapter(callback, responseType));
    }
}
