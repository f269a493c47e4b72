/*
 * Entry points that turn a URL and options into a GET, POST or form request, run it on the shared
 * UseCaseExecutor and report the result to a ResultListener. Each method builds a request object,
 * sets its priority mode, merges the ParamsProvider headers into the caller's map, adds every
 * entry of that map as a header and sets the prepare flag. It then executes the request with a
 * fresh use case from ClientConfig. ClientConfig must hold a ParamsProvider, because buildHeaders
 * is called on it directly.
 */
package com.ximalaya.ting.android.clean.remote;

import android.util.Pair;

import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.http.BaseRequest;
import com.ximalaya.ting.android.clean.http.CacheAwareRequest;
import com.ximalaya.ting.android.clean.http.GetRequest;
import com.ximalaya.ting.android.clean.http.PostRequest;
import com.ximalaya.ting.android.net.ProcessPriority;

import java.util.HashMap;
import java.util.Map;

public class RequestHelper
{
    /**
     * Copied onto every request this helper builds; the no-argument constructor leaves it true.
     */
    private boolean needsPrepare = true;

    public RequestHelper(boolean needsPrepare) {
        this.needsPrepare = needsPrepare;
    }

    public RequestHelper() {
    }

    /**
     * A null resultClass keeps the response as raw text. The params map is sent as request
     * headers.
     */
    public void requestGet(
            String requestUrl, Class<?> resultClass,
            ProcessPriority mode, Map<String, String> params,
            final ResultListener listener
    ) {
        GetRequest.UrlRequest request = new GetRequest.UrlRequest(
                requestUrl,
                resultClass
        );
        request.setMode(mode);

        // provider headers are added unless the caller already set them
        final Map<String, String> headers = ClientConfig.getParamsProvider().buildHeaders();
        if (headers != null && headers.size() > 0) {
            // A null caller map is replaced by a new map only when there are provider headers to
            // add; otherwise the caller's own map is modified in place.
            if (params == null) {
                params = new HashMap<>();
            }

            // Example: a caller map of {A=1} with provider headers {A=2, B=3} becomes {A=1, B=3},
            // because A is already present.
            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                if (!params.containsKey(headerEntry.getKey())) {
                    params.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }
        }

        // Each entry of the final map becomes one header pair; a null or empty map adds none.
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.addHeader(new Pair<String, String>(entry.getKey(), entry.getValue()));
            }
        }

        request.setNeedsPrepare(needsPrepare);

        // A new GetRequest use case is made for each call, while its repository and cache store
        // are shared across calls.
        ClientConfig.getUseCaseExecutor().execute(
                ClientConfig.newGetRequest(), request, new UseCase.UseCaseCallback<BaseRequest.ResponseData>()
                {
                    @Override
                    public void onSuccess(BaseRequest.ResponseData response) {
                        // A null listener is allowed, and the result is then dropped.
                        if (listener != null) {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        if (listener != null) {
                            listener.onError(exception);
                        }
                    }

                    // Left empty: the executor calls this after onSuccess, and ResultListener has
                    // no matching method.
                    @Override
                    public void onSuccessComplete(BaseRequest.ResponseData response) {

                    }

                    @Override
                    public void onErrorComplete(Exception exception) {

                    }
                }
        );

    }


    /**
     * Same flow as requestGet, except that data is wrapped in a PostRequest.FormRequest and run by
     * a new PostRequest use case.
     */
    public void requestPost(
            String requestUrl, Map<String, Object> data, Class<?> resultClass,
            ProcessPriority mode, Map<String, String> params,
            final ResultListener listener
    ) {
        PostRequest.FormRequest request = new PostRequest.FormRequest(
                requestUrl, data,
                resultClass
        );
        request.setMode(mode);

        // Same merge as in requestGet: keys the caller already set win, and provider headers fill
        // the rest.
        final Map<String, String> headers = ClientConfig.getParamsProvider().buildHeaders();
        if (headers != null && headers.size() > 0) {
            if (params == null) {
                params = new HashMap<>();
            }

            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                if (!params.containsKey(headerEntry.getKey())) {
                    params.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.addHeader(new Pair<String, String>(entry.getKey(), entry.getValue()));
            }
        }

        request.setNeedsPrepare(needsPrepare);

        ClientConfig.getUseCaseExecutor().execute(
                ClientConfig.newPostRequest(), request, new UseCase.UseCaseCallback<BaseRequest.ResponseData>()
                {
                    @Override
                    public void onSuccess(BaseRequest.ResponseData response) {
                        if (listener != null) {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        if (listener != null) {
                            listener.onError(exception);
                        }
                    }

                    @Override
                    public void onSuccessComplete(BaseRequest.ResponseData response) {

                    }

                    @Override
                    public void onErrorComplete(Exception exception) {

                    }
                }
        );
    }

    /**
     * Same flow again, with a string body in a CacheAwareRequestBuilder.
     */
    public void requestForm(
            String requestUrl, String data, Class<?> resultClass,
            ProcessPriority mode, Map<String, String> params,
            final ResultListener listener
    ) {
        CacheAwareRequest.CacheAwareRequestBuilder request = new CacheAwareRequest.CacheAwareRequestBuilder(
                requestUrl, data,
                resultClass
        );
        request.setMode(mode);

        final Map<String, String> headers = ClientConfig.getParamsProvider().buildHeaders();
        if (headers != null && headers.size() > 0) {
            if (params == null) {
                params = new HashMap<>();
            }

            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                if (!params.containsKey(headerEntry.getKey())) {
                    params.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.addHeader(new Pair<String, String>(entry.getKey(), entry.getValue()));
            }
        }

        request.setNeedsPrepare(needsPrepare);

        // This path uses newFormRequest, so a CacheAwareRequest use case runs it, not a
        // PostRequest.
        ClientConfig.getUseCaseExecutor().execute(
                ClientConfig.newFormRequest(), request, new UseCase.UseCaseCallback<BaseRequest.ResponseData>()
                {
                    @Override
                    public void onSuccess(BaseRequest.ResponseData response) {
                        if (listener != null) {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        if (listener != null) {
                            listener.onError(exception);
                        }
                    }

                    @Override
                    public void onSuccessComplete(BaseRequest.ResponseData response) {

                    }

                    @Override
                    public void onErrorComplete(Exception exception) {

                    }
                }
        );
    }

    /**
     * Receives only the plain success or error result; the complete notifications are not passed
     * on.
     */
    public interface ResultListener
    {
        void onSuccess(BaseRequest.ResponseData responseData);

        void onError(Exception exception);
    }


}
