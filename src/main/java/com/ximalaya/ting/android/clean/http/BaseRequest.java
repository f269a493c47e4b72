/*
 * Defines the shared model for the HTTP use cases: a request spec that holds the URL, headers,
 * optional extra parameters and cache settings, and a response wrapper that buffers and parses a
 * reply. A subclass spec's buildRequest first runs the base version, which calls prepare() while
 * needsPrepare is true and then copies headers and the URL into an OkHttp builder. It then calls
 * openCache, so getCacheKey and getCacheValue only give useful values after a build. ResponseData
 * reads the whole body into memory when it is constructed. It keeps the last parse result so that
 * later parseBody and getBodyString calls can reuse it.
 */
package com.ximalaya.ting.android.clean.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.error.ErrorMessageException;
import com.ximalaya.ting.android.clean.local.CacheKey;
import com.ximalaya.ting.android.clean.local.CacheQuery;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.remote.ClientConfig;
import com.ximalaya.ting.android.clean.remote.RemoteRepository;
import com.ximalaya.ting.android.json.FloatTypeAdapter;
import com.ximalaya.ting.android.json.IntegerTypeAdapter;
import com.ximalaya.ting.android.json.LongTypeAdapter;
import com.ximalaya.ting.android.net.ProcessPriority;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

/**
 * Runs one request per execute. Subclasses cast the request values to their own RequestSpec type,
 * then choose between cache and network using its ProcessPriority mode.
 */
public abstract class BaseRequest<T extends UseCase.RequestValues>
        extends UseCase<T, BaseRequest.ResponseData> {

    /**
     * Network and cache repositories shared with the subclasses, which use them to send calls and
     * to read or store response bodies.
     */
    protected RemoteRepository client;
    protected CacheRepository cache;

    public BaseRequest(RemoteRepository client, CacheRepository cache) {
        this.client = client;
        this.cache = cache;
    }

    /**
     * 请求基础属性封装
     */
    public abstract static class RequestSpec implements Dispatchable {
        protected String url;
        protected List<Pair<String, String>> headers;
        /**
         * While true, buildRequest calls prepare() on every call; only setNeedsPrepare changes it.
         */
        private boolean needsPrepare = true;
        private final long createTime;
        private Class<?> responseType;

        /**
         * Holds the last computed key; stays null unless getCacheKey runs in RIVAL or NORMAL mode
         * after openCache.
         */
        private String cacheKey;
        private CacheKey cacheEntry;
        private ProcessPriority mode;

        /**
         * getParamPair yields these only when both are set; the subclasses compare the type
         * against "url" or "body".
         */
        private String paramType;
        private Map<String, String> params;

        /**
         * Default headers are built here from the URL as given, so a later change to url by
         * prepare() does not update Host or Cookie.
         */
        public RequestSpec(String url) {
            this.url = url;
            prepareHeaders();
            createTime = System.currentTimeMillis();
        }

        public RequestSpec(String url, Class<?> responseType) {
            this(url);
            this.responseType = responseType;
        }

        public Dispatchable setMode(ProcessPriority mode) {
            this.mode = mode;
            return this;
        }

        public ProcessPriority getMode() {
            return mode;
        }

        /**
         * Replaces any earlier entry; the subclasses call this inside buildRequest, so the key
         * reflects the URL and parameters at build time.
         */
        public void openCache(String origin, String extension) {
            cacheEntry = CacheQuery.create(origin, extension);
        }

        /**
         * Only RIVAL and NORMAL refresh the key; for any other mode the previously stored value is
         * returned, which starts as null. For example, with mode NORMAL after openCache this gives
         * hashKey(), but with a null mode it gives null.
         */
        public final String getCacheKey() {
            if ((ProcessPriority.RIVAL == mode || ProcessPriority.NORMAL == mode) && cacheEntry != null) {
                cacheKey = cacheEntry.hashKey();
            }
            return cacheKey;
        }

        /**
         * Unlike the key and value getters, this does not depend on the mode.
         */
        public final boolean isCacheValid() {
            return cacheEntry != null && cacheEntry.hasCacheParams();
        }

        /**
         * Returns null outside RIVAL and NORMAL or before openCache, matching the rule in
         * getCacheKey.
         */
        public final String getCacheValue() {
            if ((ProcessPriority.RIVAL == mode || ProcessPriority.NORMAL == mode) && cacheEntry != null) {
                return cacheEntry.hashKeyWithOffset();
            }
            return null;
        }

        /**
         * A null result tells the subclasses to skip appending extra parameters, whether the type
         * is empty or the map is null or empty.
         */
        protected Pair<String, Map<String, String>> getParamPair() {

            if (TextUtils.isEmpty(paramType)) return null;

            if (params == null || params.isEmpty()) return null;

            return new Pair<>(paramType, params);
        }

        /**
         * prepare() runs first, so any parameters it appends to url are part of the URL set below.
         */
        public Request.Builder buildRequest() {
            if (needsPrepare) {
                prepare();
            }
            Request.Builder builder = new Request.Builder();
            if (headers != null && !headers.isEmpty()) {
                for (Pair<String, String> pair : headers) {
                    // Pairs with a null name or value are skipped rather than passed to the
                    // builder, for example a Host taken from a URL with no host part.
                    if (pair.first != null && pair.second != null) {
                        builder.addHeader(pair.first, pair.second);
                    }
                }
            }
            builder.url(url);
            return builder;
        }

        public void setNeedsPrepare(boolean needsPrepare) {
            this.needsPrepare = needsPrepare;
        }

        public String getUrl() {
            return url;
        }

        public Class<?> getResponseType() {
            return responseType;
        }

        /**
         * Keeps at most one header per name: the first existing pair whose name matches
         * case-insensitively is removed and the new pair goes to the end. pair.first must be
         * non-null; the return value is an unchecked cast for chaining.
         */
        public <T extends Dispatchable> T addHeader(Pair<String, String> pair) {
            if (headers == null) headers = new ArrayList<>();
            Pair<String, String> keyPair = null;
            for (Pair<String, String> oldPair : headers) {
                if (pair.first.equalsIgnoreCase(oldPair.first)) {
                    keyPair = oldPair;
                    break;
                }
            }
            if (keyPair != null) {
                headers.remove(keyPair);
            }
            headers.add(pair);
            return (T) this;
        }

        private void prepareHeaders() {
            if (headers == null) {
                headers = new ArrayList<>();
            }
            Uri uri = Uri.parse(url);
            // Uri.getHost is null when the URL has no authority; buildRequest later skips such a
            // pair.
            headers.add(new Pair<>("Host", uri.getHost()));
            headers.add(new Pair<>("Cookie", ClientConfig.getCookie(url)));
            headers.add(new Pair<>("User-Agent", System.getProperty("http.agent")));
        }

        /**
         * Values are appended as given, with no URL encoding. Examples: "a" gives "a?k=v"; "a?"
         * gives "a?k=v"; "a?x=1" gives "a?x=1&k=v". A URL that already ends in "&" keeps a
         * trailing "&": "a?x=1&" gives "a?x=1&k=v&".
         */
        protected static String appendParams(String url, Pair<String, Map<String, String>> pair) {
            StringBuilder urlBuilder = new StringBuilder(url);
            boolean endWithSign = url.endsWith("&");
            if (url.contains("?") && !url.endsWith("?")) {
                //已有参数，继续用&追加
                if (!url.endsWith("&")) {
                    urlBuilder.append("&");
                }
                for (Map.Entry<String, String> entry : pair.second.entrySet()) {
                    urlBuilder.append(entry.getKey());
                    urlBuilder.append("=");
                    urlBuilder.append(entry.getValue());
                    urlBuilder.append("&");
                }
            } else if (url.endsWith("?")) {
                for (Map.Entry<String, String> entry : pair.second.entrySet()) {
                    urlBuilder.append(entry.getKey());
                    urlBuilder.append("=");
                    urlBuilder.append(entry.getValue());
                    urlBuilder.append("&");
                }
            } else {
                urlBuilder.append("?");
                for (Map.Entry<String, String> entry : pair.second.entrySet()) {
                    urlBuilder.append(entry.getKey());
                    urlBuilder.append("=");
                    urlBuilder.append(entry.getValue());
                    urlBuilder.append("&");
                }
            }
            String newUrl = urlBuilder.toString();
            // Strips the separator added after the last pair, unless the input itself ended with
            // "&".
            if (!endWithSign && newUrl.endsWith("&")) {
                return newUrl.substring(0, newUrl.length() - 1);
            }
            return newUrl;
        }
    }

    /**
     * 构建请求前可追加公共参数的请求
     */
    public interface Dispatchable extends UseCase.RequestValues {
        /**
         * Hook that buildRequest calls before copying the URL and headers, letting a spec add
         * common parameters.
         */
        void prepare();
    }

    /**
     * 响应体包装
     */
    public static class ResponseData implements UseCase.ResponseValues {
        private boolean fromCache;
        private int code;
        private Headers headers;
        private byte[] body;
        private int bodyLength;
        private Object parsed;

        /**
         * Reads the entire body into memory and closes it in every case. On an IOException body
         * becomes null and bodyLength stays 0.
         */
        public ResponseData(Response response) {
            code = response.code();
            ResponseBody responseBody = null;
            try {
                responseBody = response.body();
                body = responseBody.bytes();
                bodyLength = body.length;
            } catch (IOException e) {
                e.printStackTrace();
                body = null;
            } finally {
                Util.closeQuietly(responseBody);
            }
            headers = response.headers();
            fromCache = false;
        }

        public final void setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
        }

        public byte[] getBody() {
            return body;
        }

        public int getCode() {
            return code;
        }

        public boolean isFromCache() {
            return fromCache;
        }

        /**
         * Returns a String result cached by parseBody if there is one; otherwise it decodes the
         * bytes with the platform default charset, or returns "" when there is no body.
         */
        public String getBodyString() {
            String bodyStr = "";
            if (parsed != null && parsed instanceof String) {
                return (String) parsed;
            }
            if (body != null) {
                bodyStr = new String(body);
            }
            return bodyStr;
        }

        /**
         * Reuses the cached result when its class is assignable from clazz. An empty body returns
         * "" whatever clazz is. Otherwise the raw string is cached first and returned as is when
         * clazz is null; if it is not null, Gson decodes it.
         */
        public Object parseBody(Class<?> clazz) throws ErrorMessageException {
            String bodyStr = getBodyString();
            if (null != parsed && clazz != null && parsed.getClass().isAssignableFrom(clazz)) {
                return parsed;
            }

            if (TextUtils.isEmpty(bodyStr)) return "";

            // Set before decoding, so after a failed parse the cached value is the raw text. A
            // second call with String.class then returns that text without parsing again.
            parsed = bodyStr;

            if (clazz == null) return bodyStr;

            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(Integer.class, new IntegerTypeAdapter());
                gsonBuilder.registerTypeAdapter(Long.class, new LongTypeAdapter());
                gsonBuilder.registerTypeAdapter(Float.class, new FloatTypeAdapter());
                Gson gson = gsonBuilder.create();
                parsed = gson.fromJson(bodyStr, clazz);
                return parsed;
            } catch (Throwable t) {
                throw new ErrorMessageException(bodyStr);
            }
        }
    }
}
