/*
 * Opens a URL connection with the given method and the Config's connect and read timeouts.
 */
package com.ximalaya.ting.android.opensdk.httputil;

import com.ximalaya.ting.android.routeservice.service.freeflow.IFreeFlowService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the open SDK's HttpUrlUtil: opens an HttpURLConnection with the shared timeouts.
 */
public class HttpUrlUtil {

    public static Config mConfig = new Config();

    public static HttpURLConnection getHttpURLConnection(String url, Config config, String method,
            IFreeFlowService.ISetHttpUrlConnectAttribute attribute) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(config.connectTimeout);
        connection.setReadTimeout(config.readTimeout);
        return connection;
    }

    public static class Config {
        public int connectTimeout = 10000;
        public int readTimeout = 10000;
    }
}
