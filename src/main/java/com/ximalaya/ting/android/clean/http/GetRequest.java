/*
 * Carries out GET requests: the request values are cast to UrlRequest, which adds common query
 * parameters in prepare() and opens its cache entry while building. The call is then routed by
 * mode. RIVAL starts a persistent-cache read and, without waiting for it, a network call, so the
 * callback can fire twice. NORMAL reads the five-minute cache and goes to the network only when
 * that read fails. Any other non-null mode goes straight to the network, while a null mode sends
 * nothing and never calls back. A 200 network reply with a body is written to the cache that
 * matches the mode before it is parsed.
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
import okhttp3.Request;
import okhttp3.Response;

public class GetRequest extends BaseRequest {

    public GetRequest(RemoteRepository client, CacheRepository cache) {
        super(client, cache);
    }

    @Override
    protected void doExecute(UseCase.RequestValues requestValues) {
        // The values must be a UrlRequest; any other type throws ClassCastException.
        UrlRequest request = (UrlRequest) requestValues;
        dispatch(request);
    }

    protected void dispatch(UrlRequest request) {
        // Building has to come before routing because it opens the cache entry that getCacheKey
        // reads.
        Request.Builder builder = request.buildRequest();
        routeByMode(request, builder);
    }

    private void enqueueCall(final UrlRequest request, final Request.Builder builder) {
        final Class<?> responseType = request.getResponseType();
        client.enqueue(builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On transport failure the filter gets the fixed code 604, a message meaning
                // "local system exception" and no record, before the caller's onError.
                RequestFilter filter = ClientConfig.getFilter();
                if (filter != null) {
                    filter.accept(604, "本地系统异常", null);
                }
                getCallback().onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseData data = new ResponseData(response);
                byte[] body = data.getBody();

                // Only a 200 reply with a body is cached, keyed by getCacheKey and stamped with
                // the current time. This happens before parsing, so a body that later fails to
                // parse is still stored.
                if (body != null && data.getCode() == 200) {
                    ProcessPriority mode = request.getMode();
                    String key = request.getCacheKey();
                    if (ProcessPriority.RIVAL == mode) {
                        cache.putPersistent(key,
                                request.isCacheValid(), request.getCacheValue(),
                                System.currentTimeMillis(), body, false);
                    } else if (ProcessPriority.NORMAL == mode) {
                        cache.putFiveMinutes(key,
                                request.isCacheValid(), request.getCacheValue(),
                                System.currentTimeMillis(), body, false);
                    }
                }

                // The filter sees the parsed record on success or the error detail on failure.
                // onSuccess is reached only when parsing did not throw, and the data it passes
                // already holds the parsed result.
                boolean isSuccess = true;
                RequestFilter filter = ClientConfig.getFilter();
                try {
                    Object record = data.parseBody(responseType);
                    if (filter != null) {
                        filter.accept(data.getCode(), "", record);
                    }
                } catch (ErrorMessageException e) {
                    if (filter != null) {
                        filter.accept(data.getCode(), "", e.getDetail());
                    }
                    getCallback().onError(e);
                    isSuccess = false;
                }

                if (isSuccess) {
                    getCallback().onSuccess(data);
                }
            }
        });
    }

    // RIVAL：先读缓存，同时请求网络；NORMAL：缓存读取失败时才请求网络
    private void routeByMode(final UrlRequest request, final Request.Builder builder) {
        // Read before the switch; in the default branch the key is computed but not used.
        String key = request.getCacheKey();
        final Class<?> responseType = request.getResponseType();
        ProcessPriority mode = request.getMode();
        if (mode != null) {
            switch (mode) {
                case RIVAL:
                    // RIVAL: a cache miss is reported as RequestCancelledException while the
                    // network call below still goes ahead. The caller may therefore get an error
                    // followed by a network success, or a cache success and then a network result.
                    cache.getPersistent(key, System.currentTimeMillis(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            getCallback().onError(new RequestCancelledException());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ResponseData data = new ResponseData(response);
                            data.setFromCache(true);
                            boolean isSuccess = true;
                            try {
                                data.parseBody(responseType);
                            } catch (ErrorMessageException e) {
                                getCallback().onError(e);
                                isSuccess = false;
                            }
                            if (isSuccess) {
                                getCallback().onSuccess(data);
                            }
                        }
                    });
                    // Sent straight after the cache read starts, without waiting for it.
                    enqueueCall(request, builder);
                    break;
                case NORMAL:
                    // NORMAL: a cache hit answers alone, and only a failed read falls back to the
                    // network.
                    cache.getFiveMinutes(key, System.currentTimeMillis(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            enqueueCall(request, builder);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ResponseData data = new ResponseData(response);
                            data.setFromCache(true);
                            boolean isSuccess = true;
                            try {
                                data.parseBody(responseType);
                            } catch (ErrorMessageException e) {
                                getCallback().onError(e);
                                isSuccess = false;
                            }
                            if (isSuccess) {
                                getCallback().onSuccess(data);
                            }
                        }
                    });
                    break;
                default:
                    enqueueCall(request, builder);
                    break;
            }
        }
    }

    public static class UrlRequest extends BaseRequest.RequestSpec {

        /**
         * cls is passed to parseBody; null means the body is returned as a raw string.
         */
        public UrlRequest(String url, Class<?> cls) {
            super(url, cls);
        }

        @Override
        public Request.Builder buildRequest() {
            Request.Builder builder = super.buildRequest();
            String url = getUrl();

            // Uses the URL after prepare() added the common parameters but before the "url"-type
            // extras are appended, so those extras do not affect the cache key.
            openCache(url, "");

            Pair<String, Map<String, String>> paramPair = getParamPair();
            if (paramPair != null) {
                // Only "url"-type extras apply to a GET; a "body" type is ignored here.
                if ("url".equalsIgnoreCase(paramPair.first)) {
                    url = appendParams(url, paramPair);
                    builder.url(url);
                }
            }
            return builder.get();
        }

        /**
         * Appends the provider's parameters to url. Since this changes url itself, each build with
         * needsPrepare still true appends them again. Example with pairs p=1 and q=2: "a" becomes
         * "a?p=1&q=2"; "a?x=1" becomes "a?x=1&p=1&q=2"; "a?" becomes "a?p=1&q=2".
         */
        @Override
        public void prepare() {
            List<Pair<String, String>> pairs = ClientConfig.getParamsProvider().buildParams(this);
            if (pairs == null || pairs.isEmpty()) return;
            if (TextUtils.isEmpty(url)) return;
            boolean already = false;
            // Treated as already having a query only when both "?" and "&" appear; a URL such as
            // "a?x=1" is handled by the indexOf check below.
            if (url.contains("&") && url.contains("?")) already = true;
            boolean endWithSign = (url.endsWith("?") || url.endsWith("&"));
            StringBuilder urlBuilder = new StringBuilder(url);

            for (Pair<String, String> pair : pairs) {
                if (already) {
                    if (!endWithSign) {
                        urlBuilder.append("&");
                        urlBuilder.append(pair.first);
                        urlBuilder.append("=");
                        urlBuilder.append(pair.second);
                    } else {
                        urlBuilder.append(pair.first);
                        urlBuilder.append("=");
                        urlBuilder.append(pair.second);
                    }
                } else {
                    if (!endWithSign) {
                        urlBuilder.append(urlBuilder.indexOf("?") < 0 ? "?" : "&");
                        urlBuilder.append(pair.first);
                        urlBuilder.append("=");
                        urlBuilder.append(pair.second);
                    } else {
                        urlBuilder.append(pair.first);
                        urlBuilder.append("=");
                        urlBuilder.append(pair.second);
                    }
                }
                // The first pair uses the existing trailing separator; every later pair needs its
                // own "&".
                if (endWithSign) {
                    endWithSign = false;
                }
            }
            url = urlBuilder.toString();
        }
    }
}
