/*
 * Looks up the app's shared services by name and creates each one on its first request, so later
 * calls get the same HTTP requester or download manager. The single ServiceLocator comes from a
 * holder class that is built on first use.
 */
package com.ximalaya.android.platform.network;

import com.ximalaya.android.platform.AppContextHolder;
import com.ximalaya.android.platform.download.DownloadManager;
import com.ximalaya.android.platform.download.api.DownloadProvider;
import com.ximalaya.android.platform.network.config.HttpRequester;
import com.ximalaya.android.platform.network.config.HttpRequesterImpl;

/**
 * 服务地址器
 */
public class ServiceLocator {

    private HttpRequester httpRequester;
    private DownloadProvider downloadService;
    /**
     * 私有构造
     */
    private ServiceLocator() {
    }

    /**
     * 通过名称获取服务
     *
     * @param serviceName 服务名称
     * @param <T>         实现类实例
     * @return 返回服务实例
     */
    public synchronized <T> T getService(String serviceName) {
        // synchronized keeps two threads from creating two instances. Names other than "http" and
        // "download" return null. The result is cast to whatever T the caller expects, so a wrong
        // type fails at the call site.
        if ("http".equals(serviceName)) {
            if (null == httpRequester) {
                httpRequester = new HttpRequesterImpl(AppContextHolder.getRequestConfig());
            }
            return (T) httpRequester;
        } else if ("download".equals(serviceName)) {
            if (null == downloadService) {
                downloadService = new DownloadManager();
            }
            return (T) downloadService;
        }

        return null;
    }

    /**
     * 获取可提供服务的实例
     *
     * @return 返回可提供服务的实例
     */
    public static ServiceLocator getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final ServiceLocator INSTANCE = new ServiceLocator();
    }
}
