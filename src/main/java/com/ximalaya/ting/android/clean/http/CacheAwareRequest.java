/*
 * Sends a POST request through a cache policy that the request's mode selects. enqueueRequest
 * builds the OkHttp request from the builder and hands it to dispatchByPolicy. With NORMAL, the
 * five-minute store answers the request, and the network is used only on a miss. With RIVAL, the
 * persistent store is read and the request is also sent to the network at once. Any other non-null
 * mode goes straight to the network. sendAsync writes each 200 reply that has a body back to the
 * store matching the mode, then reports to the filter and the callback.
 */
package com.ximalaya.ting.android.clean.http;

import android.text.TextUtils;
import android.util.Pair;

import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.error.ErrorMessageException;
import com.ximalaya.ting.android.clean.error.RequestCancelledException;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.remote.ClientConfig;
import com.ximalaya.ting.android.clean.remote.RemoteRepository;
import com.ximalaya.ting.android.net.ProcessPriority;
import com.ximalaya.ting.android.net.filter.RequestFilter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 该任务可以指定缓存策略，在对答案精度要求不高的情况下，可以减少网络请求次数。
 */
public class CacheAwareRequest extends BaseRequest {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

    @Override
    protected void doExecute(UseCase.RequestValues requestValues) {
        // Any other RequestValues type throws ClassCastException at this cast.
        enqueueRequest((CacheAwareRequestBuilder) requestValues);
    }

    public CacheAwareRequest(RemoteRepository remote, CacheRepository cache) {
        super(remote, cache);
    }


    /**
     * 根据请求的资源优先级，进行网络读写操作。
     */
    protected void enqueueRequest(CacheAwareRequestBuilder cacheRequest) {
        // The builder is built once here, and the same Request.Builder is reused by the cache-miss
        // fallback and by the direct network path.
        Request.Builder okRequest = cacheRequest.buildRequest();
        dispatchByPolicy(cacheRequest, okRequest);
    }

    private void sendAsync(final CacheAwareRequestBuilder cacheRequest, final Request.Builder request) {

        // Captured once so the callback can pass it to parseBody when the reply arrives on an
        // OkHttp thread.
        final Class responseType = cacheRequest.getResponseType();
        client.enqueueAsync(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RequestFilter filter = ClientConfig.getFilter();
                if (filter != null) {
                    filter.accept(604, "本地系统异常", null);
                }
                getCallback().onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseData responseData = new ResponseData(response);
                byte[] dataCache = responseData.getBody();
                // Only a 200 with a non-null body is stored, and this happens before parsing, so a
                // body that later fails parseBody is still cached. isCacheValid is passed as the
                // overwrite flag and getCacheValue as the tag. The trailing false posts the write
                // to the cache worker thread. Modes other than RIVAL and NORMAL are never stored.
                if (dataCache != null && responseData.getCode() == 200) {
                    ProcessPriority priority = cacheRequest.getMode();
                    String key = cacheRequest.getCacheKey();
                    if (ProcessPriority.RIVAL == priority) {
                        cache.storePersistent(key, cacheRequest.isCacheValid(), cacheRequest.getCacheValue(), System.currentTimeMillis(), dataCache, false);
                    } else if (ProcessPriority.NORMAL == priority) {
                        cache.storeFiveMinutes(key, cacheRequest.isCacheValid(), cacheRequest.getCacheValue(), System.currentTimeMillis(), dataCache, false);
                    }
                }
                // isSuccess only gates onSuccess. It turns false when parseBody throws
                // ErrorMessageException; other exceptions leave onResponse uncaught.
                boolean isSuccess = true;
                RequestFilter filter = ClientConfig.getFilter();
                try {
                    // On success the filter sees the parsed result; on ErrorMessageException it
                    // sees the exception's detail. In both cases it gets the HTTP code and an
                    // empty message.
                    Object result = responseData.parseBody(responseType);
                    // body解析成功后再传给过滤器.
                    if (filter != null) {
                        filter.accept(responseData.getCode(), "", result);
                    }
                } catch (ErrorMessageException ex) {
                    isSuccess = false;
                    if (filter != null) {
                        filter.accept(responseData.getCode(), "", ex.getDetail());
                    }
                    getCallback().onError(ex);
                }
                if (isSuccess) {
                    getCallback().onSuccess(responseData);
                }
            }
        });
    }

    /**
     * A null mode returns before any cache read or send, so the callback is never called for that
     * request.
     */
    private void dispatchByPolicy(final CacheAwareRequestBuilder cacheRequest,

                                  final Request.Builder request) {
        final String key = cacheRequest.getCacheKey();
        final Class responseType = cacheRequest.getResponseType();
        final ProcessPriority mode = cacheRequest.getMode();
        if (mode == null) {
            return;
        }
        switch (mode) {
            case NORMAL: {
                // This callback runs on the cache worker thread. onFailure means a miss (empty
                // key, no row, or an entry more than five minutes old) and falls back to the
                // network. A hit is answered from cache with no network call.
                this.cache.fetchFiveMinutes(key, System.currentTimeMillis(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        sendAsync(cacheRequest, request);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseData responseData = new ResponseData(response);

                        boolean isSuccess = true;
                        // Marked as coming from cache before parsing, so the callback can tell it
                        // apart from a network reply.
                        responseData.setFromCache(true);
                        try {
                            responseData.parseBody(responseType);
                        } catch (ErrorMessageException ex) {
                            isSuccess = false;
                            getCallback().onError(ex);
                        }
                        if (isSuccess) {
                            getCallback().onSuccess(responseData);
                        }
                    }
                });
            }
            break;
            case RIVAL: {
                this.cache.fetchPersistent(key, System.currentTimeMillis(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A persistent miss is not a fallback here, because sendAsync below is
                        // already issued; the miss is reported as a cancellation instead.
                        getCallback().onError(new RequestCancelledException());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseData responseData = new ResponseData(response);

                        boolean isSuccess = true;
                        responseData.setFromCache(true);
                        try {
                            responseData.parseBody(responseType);
                        } catch (ErrorMessageException ex) {
                            isSuccess = false;
                            getCallback().onError(ex);
                        }
                        if (isSuccess) {
                            getCallback().onSuccess(responseData);
                        }
                    }
                });
                // Sent right after the cache read is posted, without waiting for it. The callback
                // can therefore get two results, one from the cache (or the cancellation) and one
                // from the network, and nothing here fixes their order. The network reply then
                // refreshes the persistent entry.
                sendAsync(cacheRequest, request);
            }
            break;
            default: {
                sendAsync(cacheRequest, request);
            }
            break;
        }
    }

    /**
     * Holds the raw body text and its media type. prepare merges common parameters into a JSON
     * object body, and buildRequest turns the result into a POST.
     */
    public static class CacheAwareRequestBuilder extends RequestSpec {

        private String bodyContent;

        /**
         * Stays JSON unless prepare sees a non-empty body that is neither a JSON object nor a JSON
         * array.
         */
        private MediaType bodyMediaType = JSON_MEDIA_TYPE;

        public CacheAwareRequestBuilder(String url, String content, Class<?> responseType) {
            super(url, responseType);
            this.bodyContent = content;
        }

        @Override
        public void prepare() {
            // A null or empty list returns early, so the body is untouched and the media type
            // keeps its JSON default whatever the text holds.
            List<Pair<String,String>> commonParams = ClientConfig.getParamsProvider().buildParams(this);
            if (commonParams == null || commonParams.isEmpty()) {
                return;
            }
            if (!TextUtils.isEmpty(bodyContent)) {
                bodyContent = bodyContent.trim();
                // Example: a body {"a":1} with the common pair (uid, 7) becomes an object with a =
                // 1 and uid = "7". A common key already in the body is overwritten. If the text
                // does not parse, the exception is swallowed and the trimmed text is sent
                // unchanged, still typed as JSON.
                if (bodyContent.startsWith("{") && bodyContent.endsWith("}")) {
                    try {
                        JSONObject node = new JSONObject(bodyContent);
                        for (Pair<String,String> pair: commonParams) {
                            node.put(pair.first, pair.second);
                        }
                        bodyContent = node.toString();
                    } catch (Exception ex) {
                    }
                    this.bodyMediaType = JSON_MEDIA_TYPE;

                } else if (bodyContent.startsWith("[") && bodyContent.endsWith("]")) {
                    // JSON arrays are sent as they are; common parameters are not merged into
                    // them.
                    this.bodyMediaType = JSON_MEDIA_TYPE;

                } else {
                    this.bodyMediaType = TEXT_MEDIA_TYPE;
                }
            }
        }

        @Override
        public Request.Builder buildRequest() {
            Request.Builder request = super.buildRequest();
            // The body is made from the current text before the paramPair step, and it is replaced
            // only if the JSON merge below succeeds.
            RequestBody body = RequestBody.create(this.bodyMediaType, bodyContent);
            String requestUrl = getUrl();
            // openCache receives the URL and body as they stand before paramPair is added to
            // either.
            openCache(requestUrl, bodyContent);
            Pair<String,Map<String,String>> paramPair = getParamPair();
            if (paramPair != null) {
                // The match on "url" or "body" ignores case. "url" appends the map to the query
                // and resets the builder's URL. "body" merges the map only into a JSON object
                // body. Any other value, or a body that is not an object, leaves the request as
                // built.
                if ("url".equalsIgnoreCase(paramPair.first)) {
                    requestUrl = appendParams(requestUrl, paramPair);
                    request.url(requestUrl);
                } else if ("body".equalsIgnoreCase(paramPair.first)) {
                    if (!TextUtils.isEmpty(bodyContent) && bodyContent.startsWith("{") && bodyContent.endsWith("}")) {
                        try {
                            JSONObject node = new JSONObject(bodyContent);
                            for (Map.Entry<String,String> entry : paramPair.second.entrySet()) {
                                node.put(entry.getKey(), entry.getValue());
                            }
                            bodyContent = node.toString();
                            body = RequestBody.create(bodyMediaType, bodyContent);
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // Always sent as POST, including when the body text is empty.
            request.post(body);
            return request;
        }
    }

}
