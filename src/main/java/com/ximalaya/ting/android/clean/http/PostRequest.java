/*
 * Carries out form POST requests in the same way as the GET use case. Here the spec is a
 * FormRequest, network calls go through enqueueAsync, and cache access uses the load and saveAsync
 * methods. RIVAL starts a persistent-cache load and, without waiting, a network call; NORMAL loads
 * the five-minute cache and uses the network only when that load fails. Other non-null modes go
 * straight to the network, while a null mode sends nothing. FormRequest puts the common parameters
 * into the form body rather than the URL, and builds its cache extension from the form entries.
 */
package com.ximalaya.ting.android.clean.http;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class PostRequest extends BaseRequest {

    public PostRequest(RemoteRepository client, CacheRepository cache) {
        super(client, cache);
    }

    @Override
    protected void doExecute(UseCase.RequestValues requestValues) {
        // The values must be a FormRequest; any other type throws ClassCastException.
        FormRequest request = (FormRequest) requestValues;
        dispatch(request);
    }

    protected void dispatch(FormRequest request) {
        // Building first opens the cache entry with the form contents, which getCacheKey needs
        // during routing.
        Request.Builder builder = request.buildRequest();
        routeByMode(request, builder);
    }

    private void enqueueCall(final FormRequest request, Request.Builder builder) {
        final Class<?> responseType = request.getResponseType();
        client.enqueueAsync(builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On transport failure the filter gets code 604 with no record before onError is
                // called.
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
                // Only a 200 reply with a body is cached, before parsing, into the store that
                // matches the mode; other modes store nothing.
                if (body != null && data.getCode() == 200) {
                    ProcessPriority mode = request.getMode();
                    String key = request.getCacheKey();
                    if (ProcessPriority.RIVAL == mode) {
                        cache.savePersistentAsync(key,
                                request.isCacheValid(), request.getCacheValue(),
                                System.currentTimeMillis(), body, false);
                    } else if (ProcessPriority.NORMAL == mode) {
                        cache.saveFiveMinutesAsync(key,
                                request.isCacheValid(), request.getCacheValue(),
                                System.currentTimeMillis(), body, false);
                    }
                }

                // onSuccess is called only if parsing did not throw; the filter sees either the
                // record or the error detail.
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
    private void routeByMode(final FormRequest request, final Request.Builder builder) {
        // Computed before the switch and not used by the default branch.
        String key = request.getCacheKey();
        final Class<?> responseType = request.getResponseType();
        ProcessPriority mode = request.getMode();

        if (mode != null) {
            switch (mode) {
                case RIVAL:
                    // RIVAL: a failed load is reported as RequestCancelledException while the
                    // network call below still runs, so the caller can receive more than one
                    // callback.
                    cache.loadPersistent(key, System.currentTimeMillis(), new Callback() {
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
                    // Started without waiting for the cache load.
                    enqueueCall(request, builder);
                    break;
                case NORMAL:
                    // NORMAL: a hit answers without the network; only a failed load triggers
                    // enqueueCall.
                    cache.loadFiveMinutes(key, System.currentTimeMillis(), new Callback() {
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

    public static class FormRequest extends BaseRequest.RequestSpec {

        /**
         * Stored by reference, not copied, so prepare() writes common parameters into the map the
         * caller passed in.
         */
        private Map<String, Object> formParams;

        public FormRequest(String url, Map<String, Object> params, Class<?> cls) {
            super(url, cls);
            this.formParams = params;
        }

        /**
         * Provider pairs overwrite form entries with the same name; a null form map is replaced by
         * a new HashMap first.
         */
        @Override
        public void prepare() {
            List<Pair<String, String>> pairs = ClientConfig.getParamsProvider().buildParams(this);
            if (pairs == null || pairs.isEmpty()) return;
            if (formParams == null) {
                formParams = new HashMap<>();
            }
            for (Pair<String, String> pair : pairs) {
                formParams.put(pair.first, pair.second);
            }
        }

        @Override
        public Request.Builder buildRequest() {
            // The base build runs prepare() first, so the form map already holds the common
            // parameters when it is read below.
            Request.Builder builder = super.buildRequest();
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            StringBuilder cacheBuilder = new StringBuilder();
            if (formParams != null) {
                for (Map.Entry<String, Object> entry : formParams.entrySet()) {
                    String key = entry.getKey();
                    String value;
                    // Null values are sent as empty strings rather than dropped.
                    if (entry.getValue() == null) {
                        value = "";
                    } else {
                        value = String.valueOf(entry.getValue());
                    }

                    // Names and values are joined with no separator, in the map's iteration order.
                    // So {a=1, b=x} gives "a1bx", and {ab=c} and {a=bc} both give "abc".
                    cacheBuilder.append(key).append(value);
                    bodyBuilder.add(key, value);
                }
            }

            String url = getUrl();
            // The cache origin is the URL before "url"-type extras are appended, and "body"-type
            // extras are added to the form after this, so neither affects the cache key.
            openCache(url, cacheBuilder.toString());

            Pair<String, Map<String, String>> paramPair = getParamPair();
            if (paramPair != null) {
                if ("url".equalsIgnoreCase(paramPair.first)) {
                    url = appendParams(url, paramPair);
                    builder.url(url);
                } else if ("body".equalsIgnoreCase(paramPair.first)) {
                    // These pairs are added to the form body in addition to the existing entries,
                    // so a name present in both is sent twice.
                    for (Map.Entry<String, String> entry : paramPair.second.entrySet()) {
                        bodyBuilder.add(entry.getKey(), entry.getValue());
                    }
                }
            }

            // The form body covers the prepared form entries and any "body"-type extras.
            builder.post(bodyBuilder.build());
            return builder;
        }
    }
}
