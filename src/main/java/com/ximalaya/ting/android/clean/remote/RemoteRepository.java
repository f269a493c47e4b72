/*
 * Holds one process-wide OkHttpClient and sends requests on it asynchronously. getInstance creates
 * the singleton with double-checked locking and builds the client with 30-second connect and read
 * timeouts, the alias-aware hostname verifier and the given non-null interceptors. Both enqueue
 * and enqueueAsync pass the request builder to a lazily created RequestExecutor, which builds the
 * request and enqueues it on the client.
 */
package com.ximalaya.ting.android.clean.remote;

import android.content.Context;
import android.support.v4.util.Preconditions;

import com.ximalaya.ting.android.net.ssl.AliasHostnameVerifier;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.tls.OkHostnameVerifier;

public class RemoteRepository
{

    /**
     * Declared volatile so the unlocked first check in getInstance sees a fully published
     * reference.
     */
    private static volatile RemoteRepository instance;

    private static final HostnameVerifier hostnameVerifier =
            new AliasHostnameVerifier(OkHostnameVerifier.INSTANCE);

    /**
     * Static and assigned inside the lock before instance is published; RequestExecutor reads it
     * directly.
     */
    private static OkHttpClient client;

    private Context context;

    private RequestExecutor executor;

    private RemoteRepository(Context context)
    {
        Preconditions.checkNotNull(context, "init RemoteRepository should not be null");
        // Only the application context is kept, not the context that was passed in.
        this.context = context.getApplicationContext();
    }

    // the client is built once, with the interceptors of the first call
    public static RemoteRepository getInstance(Context context, List<Interceptor> interceptors) {
        if (instance == null) {
            synchronized (RemoteRepository.class) {
                if (instance == null) {
                    RemoteRepository repository = new RemoteRepository(context);

                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .hostnameVerifier(hostnameVerifier);
                    if (interceptors != null) {
                        for (final Interceptor interceptor : interceptors) {
                            // Null entries in the list are skipped rather than passed to the
                            // builder.
                            if (interceptor != null) {
                                builder.addInterceptor(interceptor);
                            }
                        }
                    }
                    client = builder.build();
                    // Published only once the client is built.
                    instance = repository;
                }
            }
        }
        return instance;
    }

    public void enqueue(Request.Builder builder, final Callback callback)
    {

        getExecutor().execute(builder, callback);
    }

    public void enqueueAsync(Request.Builder builder, final Callback callback) {
        getExecutor().execute(builder, callback);
    }

    /**
     * Created on first use; it is protected, so subclasses can override it.
     */
    protected RequestExecutor getExecutor() {
        if (executor == null) {
            executor = new RequestExecutor();
        }
        return executor;
    }

    protected class RequestExecutor
    {

        public void execute(Request.Builder builder, final Callback callback) {
            // Builds the request and hands it to OkHttp's enqueue, which runs the call
            // asynchronously and reports the outcome to callback.
            client.newCall(builder.build()).enqueue(callback);
        }

    }
}
