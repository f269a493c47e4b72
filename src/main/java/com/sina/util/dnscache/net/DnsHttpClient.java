/*
 * Static helpers that send GET requests on one shared OkHttpClient, built by BaseBuilder.urlGet
 * from a URL and a query map. Both add a User-Agent from WhiteListChecker and, when
 * whiteListChecker is set and gives a non-empty cookie, a Cookie header. requestSync also applies
 * caller headers and returns the raw response from BaseCall.doSync. requestAsync enqueues the call
 * and maps the outcome onto ResultCallback: onSuccess with the body text, or onError with an
 * exception and the request URL.
 */
package com.sina.util.dnscache.net;

import android.text.TextUtils;

import com.sina.util.dnscache.XdcsEventUtil;
import com.ximalaya.ting.android.opensdk.httputil.BaseBuilder;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnsHttpClient {
    public static CookieProvider whiteListChecker;
    public static OkHttpClient client = new OkHttpClient();

    public static Response requestSync(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        Request.Builder builder = BaseBuilder.urlGet(url, params);
        if (whiteListChecker != null) {
            String cookie = whiteListChecker.getCookie();
            if (!TextUtils.isEmpty(cookie)) {
                builder.header("Cookie", cookie);
            }
        }
        builder.header("User-Agent", WhiteListChecker.getUserAgent());
        // Caller headers are applied last and header() replaces any earlier value, so a caller
        // "User-Agent" or "Cookie" wins. A null headers map throws before any request is sent.
        for(Map.Entry<String , String> entry: headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }

        return BaseCall.doSync(client, builder.build());
    }

    /**
     * Exceptions raised while building the request reach callback.onError with the original url.
     * Network errors arrive later through onFailure on OkHttp's thread.
     */
    public static void requestAsync(String url, Map<String, String> params, final ResultCallback callback) {
        try {
            Request.Builder builder = BaseBuilder.urlGet(url, params);
            builder.header("User-Agent", WhiteListChecker.getUserAgent());
            if (whiteListChecker != null) {
                String cookie = whiteListChecker.getCookie();
                if (!TextUtils.isEmpty(cookie)) {
                    builder.header("Cookie", cookie);
                }
            }

            // Captured before enqueue and reported as the start time in failure events.
            final long startTime = System.currentTimeMillis();
            client.newCall(builder.build()).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    String requestUrl = "";
                    if (call != null && call.request()!= null && call.request().url() != null) {
                        requestUrl = call.request().url().toString();
                    }
                    // Unlike the non-success branches below, a transport failure sends no event.
                    callback.onError(e, requestUrl);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String requestUrl = "";
                    if (response != null && response.request()!= null && response.request().url() != null) {
                        requestUrl = response.request().url().toString();
                    }
                    if (response != null && response.isSuccessful() && response.body() != null) {
                        // string() reads the whole body into memory and closes it.
                        callback.onSuccess(response.body().string(), requestUrl);
                    } else {
                        int statusCode=0;
                        if (response != null ){
                            statusCode = response.code();
                        }
                        // Any non-null response has a non-zero code, so it lands here. That
                        // includes a successful one with a null body, which is reported as
                        // "response code :200".
                        if (statusCode != 0) {
                            callback.onError(new Exception("response code :" + statusCode), requestUrl);
                            XdcsEventUtil.sendHttpDnsInitEvent(requestUrl,String.valueOf(startTime), "fail", "", "response code :" + statusCode);
                        } else if (response != null &&  response.body() == null) {
                            callback.onError(new Exception("response body is null"), requestUrl);
                            XdcsEventUtil.sendHttpDnsInitEvent(requestUrl, String.valueOf(startTime), "fail", "", "response body is null");
                        } else if (response == null) {
                            callback.onError(new Exception("response is null"), requestUrl);
                            XdcsEventUtil.sendHttpDnsInitEvent(requestUrl, String.valueOf(startTime), "fail", "", "response is null");
                        }
                    }

                    // Closes the body on the error path; after string() the body is already
                    // closed.
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                }

            });
        } catch (Exception e) {
            callback.onError(e, url);
        }
    }

    /**
     * Supplies the Cookie header value; an empty or null result adds no header.
     */
    public interface CookieProvider {
        String getCookie();
    }

    public interface ResultCallback {
        /**
         * url is the request URL, or "" when the call or response does not expose it.
         */
        void onError(Exception e, String url);

        void onSuccess(String body, String url);
    }


}
