/*
 * OkHttp interceptor that routes requests for hosts in DnsConfig.domainList to IP addresses
 * resolved by DnsCacheManager, keeping the domain in the Host header. intercept decides per
 * request. Listed hosts go through proceedWithHttpDns, which tries the cached IP records, then the
 * original URL, then backup IPs from DnsConfigLoader.hostConfigs. Other hosts go straight through,
 * with one retry on an IP from hostIpMap. Routing depends on BaseCall.isEnableDnsCache and
 * BaseCall.useDnsCache, which DnsConfigLoader.applyConfig sets. Failed attempts are gathered as
 * XdcsEvent records and sent through XdcsEventUtil.
 */
package com.sina.util.dnscache;

import android.text.TextUtils;

import com.sina.util.dnscache.config.DnsConfig;
import com.sina.util.dnscache.model.HostConfig;
import com.sina.util.dnscache.model.IpRecord;
import com.sina.util.dnscache.model.LookupFlags;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.model.xdcs.XdcsEvent;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.player.cdn.CdnUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP DNS 拦截器
 *
 * <p>
 * 作为 OkHttp Application Interceptor，在应用层拦截所有 HTTP 请求。
 * 当命中 HTTPDNS 策略时，将域名替换为 HTTP DNS 解析的 IP 地址，
 * 并设置原始 Host 到请求头中以保持虚拟主机正确路由。
 * </p>
 *
 * <p>处理流程：
 * <ol>
 *     <li>提取 URL 中的域名，判断是否需要 HTTP DNS 解析</li>
 *     <li>通过 DnsCacheManager 获取解析后的 IP 列表</li>
 *     <li>将 URL 中的域名替换为 IP，原始 Host 存入请求头</li>
 *     <li>发送请求并收集上报事件</li>
 *     <li>请求失败时尝试使用原始域名进行降级重试</li>
 * </ol>
 * </p>
 *
 */
public class HttpDnsInterceptor implements Interceptor {

    /**
     * 域名到 IP 的静态映射缓存。
     * <p>key: 域名, value: 以逗号分隔的 IP 地址</p>
     * <p>用于降级重试时快速查找</p>
     */
    public static ConcurrentHashMap<String, String> hostIpMap = new ConcurrentHashMap<>();

    /**
     * 拦截并处理 HTTP 请求。
     *
     * <p>核心逻辑：
     * <ol>
     *     <li>判断 URL 的域名是否需要通过 HTTP DNS 解析</li>
     *     <li>若命中，调用 proceedWithHttpDns() 进行 IP 解析和请求</li>
     *     <li>若未命中，使用原始 URL 直接请求</li>
     *     <li>直接请求抛出异常时，尝试用缓存的 IP 进行降级请求</li>
     * </ol>
     * </p>
     *
     * @param chain OkHttp 拦截器链
     * @return HTTP 响应对象，永远不为 null（失败时抛出 IOException）
     * @throws IOException 当请求最终失败时抛出
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // A one-slot array lets proceedWithHttpDns hand back its last throwable, since that method
        // returns only a Response.
        final Throwable[] lastError = {null};
        Response response = null;

        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        String url = httpUrl.toString();
        String host = httpUrl.host();

        // 判断是否应该通过 HTTP DNS 解析
        // 条件：功能开关打开 且 域名已在 HTTP DNS 域名列表中
        boolean useOldPolicy = false;
        // All three must hold: both switches on and the host already in DnsConfig.domainList.
        if (BaseCall.isEnableDnsCache && BaseCall.useDnsCache && DnsConfig.domainList.contains(host)) {
            // 域名在列表中，使用 HTTP DNS
            useOldPolicy = false;
        } else {
            // For a host not yet in the list, with both switches on, lookup is called and its
            // result is not used here. This request still takes the direct path below.
            if (BaseCall.isEnableDnsCache && BaseCall.useDnsCache && !DnsConfig.domainList.contains(host)) {
                // 域名不在列表中，先查询一次
                DnsCacheManager.getInstance().lookup(url);
            }
            useOldPolicy = true;
        }

        if (!useOldPolicy) {
            // 使用 HTTP DNS 解析
            Logger.i("HttpDNSInterceptor", "useHttpDns " + url);
            response = proceedWithHttpDns(url, chain, request, host, lastError);
            // proceedWithHttpDns returns null when every attempt threw. OkHttp does not accept a
            // null response from an interceptor, so it is turned into an IOException carrying the
            // last throwable.
            if (response == null) {
                // When no attempt stored a throwable, the fixed message is used and the cause is
                // null.
                throw new IOException((lastError[0] != null ? lastError[0].toString() : "application interceptor returned null") + "  URL:" + url, lastError[0]);
            }
        } else {
            // 功能开关关闭或域名不在列表中，直接使用原始 URL
            Logger.i("HttpDNSInterceptor", "useOldPolicy " + url);
            long ts = System.currentTimeMillis();
            Throwable exception = null;
            // shouldRetry stays true only when chain.proceed throws. Any returned response, even
            // one with an error status, clears it. So the IP retry below runs only after an
            // exception, when response is still null.
            boolean shouldRetry = true;

            try {
                Request.Builder builder = request.newBuilder();
                builder.url(httpUrl);
                response = chain.proceed(builder.build());
                shouldRetry = false;  // 请求未抛异常，不需要降级重试
            } catch (Throwable t) {
                exception = t;
                // Requests to the excluded collector URL are not reported, either on exception or
                // on error status.
                if (!url.contains("http://collector.example/api/v1/realtime")) {
                    XdcsEventUtil.sendNormalRequestEvent(url, request.header("user-agent"), ts + "", t.toString());
                }
            }

            // 响应状态码异常时上报
            if (response != null && !response.isSuccessful()) {
                if (!url.contains("http://collector.example/api/v1/realtime")) {
                    XdcsEventUtil.sendNormalRequestEvent(url, request.header("user-agent"), ts + "", "response code is " + response.code());
                }
            }

            // 降级重试：请求抛出异常时，使用缓存的 IP 重试
            if (shouldRetry && BaseCall.isEnableDnsCache && BaseCall.useDnsCache && (response == null || !response.isSuccessful()) && hostIpMap.containsKey(host)) {
                long retryTs = System.currentTimeMillis();
                String retryUrl = url;
                try {
                    Request.Builder builder = request.newBuilder();
                    // 用缓存的第一个 IP 替换域名
                    retryUrl = url.replaceFirst(host, hostIpMap.get(host).split(",")[0]);
                    builder.url(retryUrl);
                    builder.header("Host", host);
                    // The retry's response is returned whatever its status, and no event is sent
                    // for a non-success code.
                    return chain.proceed(builder.build());
                } catch (Throwable t) {
                    if (response != null) {
                        response.close();
                    }
                    exception = t;
                    if (!url.contains("http://collector.example/api/v1/realtime")) {
                        XdcsEventUtil.sendNormalRequestEvent(retryUrl, request.header("user-agent"), retryTs + "", t.toString());
                    }
                }
            }
            // Unlike the HTTPDNS path, this IOException carries only the exception text and the
            // URL, not the throwable as its cause.
            if (response == null) {
                // 最终失败：抛出异常
                if (exception != null) {
                    throw new IOException(exception.toString() + "  URL:" + url);
                } else {
                    throw new IOException("application interceptor returned null  URL:" + url);
                }
            }
            return response;
        }
        return response;
    }

    /**
     * 通过 HTTP DNS 解析域名并发送请求。
     *
     * <p>解析流程：
     * <ol>
     *     <li>调用 DnsCacheManager 获取域名对应的 IP 列表</li>
     *     <li>依次用 IP 请求，出现异常时切换到下一个 IP</li>
     *     <li>IP 均不可用时，使用原始 URL 直连，或使用域名配置中的备用 IP 重试</li>
     *     <li>对每次请求生成事件，失败时统一上报</li>
     * </ol>
     * </p>
     *
     * @param url HTTP 请求 URL
     * @param chain OkHttp 拦截器链
     * @param request 原始 OkHttp Request
     * @param host 从 URL 中解析的域名
     * @param lastError 错误引用（用于返回最后的异常）
     * @return HTTP 响应对象，或 null（若全部尝试都失败）
     */
    private Response proceedWithHttpDns(String url, Chain chain, Request request, String host, Throwable[] lastError) {
        // 从缓存中查询 IP 记录
        LookupFlags lookup = DnsCacheManager.getInstance().lookup(url);
        // The records come from this lookup. The same result's preferDomain flag later forces the
        // direct attempt.
        IpRecord[] ipRecords = lookup.records;
        List<XdcsEvent> httpDnsEvents = new ArrayList<>();
        Response response = null;
        long ts = 0;
        int attempt = 0;  // 尝试计数器

        // 检查是否有可用的 IP
        if (ipRecords != null && ipRecords.length != 0) {
            // 遍历 IP 列表，最多尝试 maxIpCount 个
            int tryCount = DnsConfig.maxIpCount;
            // tryCount is the smaller of maxIpCount and the record count. Example: maxIpCount 2
            // with 3 records tries records 0 and 1. A maxIpCount of 0 or less skips the loop and
            // goes straight to the fallbacks.
            if (ipRecords.length < DnsConfig.maxIpCount) {
                tryCount = ipRecords.length;
            }

            // Becomes true once any attempt throws and stays true. Only then does the loop move
            // past an error status to the next record.
            boolean retryFlag = false;
            for (int i = 0; i < tryCount; i++) {
                try {
                    ts = System.currentTimeMillis();
                    attempt++;

                    // 构建新请求：用 IP 替换域名，域名存入 Host 请求头
                    Request.Builder builder = request.newBuilder();
                    // Each record supplies a prebuilt IP URL and the host for the Host header. The
                    // httpdnsType header marks the request as IP-routed.
                    builder.url(ipRecords[i].url);        // 使用 IP
                    builder.header("Host", ipRecords[i].host);  // 保存原始域名
                    builder.header("httpdnsType", "ip");     // 标记为 HTTP DNS 解析

                    // The previous attempt's response is closed before the next call, so its
                    // connection is released.
                    if (response != null) {
                        response.close();
                    }
                    response = chain.proceed(builder.build());
                } catch (Throwable t) {
                    // 发生异常：标记 IP 失败，更新失败时间戳
                    t.printStackTrace();
                    lastError[0] = t;
                    retryFlag = true;
                    if (response != null) {
                        response.close();
                    }
                    // 记录 IP 失败事件
                    httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEvent(ipRecords[i].url, "fail", attempt + "",
                            ipRecords[i].host, request.header("user-agent"), ts + "", t.toString()));
                    // The failing IP is stamped with the current time in ipFailTimes.
                    DnsCacheManager.getInstance().ipFailTimes.put(ipRecords[i].ip, System.currentTimeMillis());
                    response = null;
                }

                // 【成功路径】请求成功
                if (response != null && response.isSuccessful()) {
                    // 只有之前有失败时才上报当前成功事件
                    if (httpDnsEvents.size() > 0) {
                        httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEvent(ipRecords[i].url, "success", attempt + "",
                                ipRecords[i].host, request.header("user-agent"), ts + "", ""));
                        XdcsEventUtil.sendHttpDnsEvents(httpDnsEvents);
                    }
                    return response;

                    // 【失败路径】HTTP 错误响应
                } else if (response != null && !response.isSuccessful()) {
                    // 记录失败事件，检查是否需要跳过重试
                    httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEvent(ipRecords[i].url, "fail", attempt + "",
                            ipRecords[i].host, request.header("user-agent"), ts + "", "resultResponse code is " + response.code()));

                    // RetryRuleChecker stops further attempts only for status 500 on a URL
                    // containing one of its retryKeywords. The error response is then returned at
                    // once, without sending the gathered events.
                    if (RetryRuleChecker.shouldSkipRetry(response.code(), url)) {
                        Logger.i("HttpDNSInterceptor", "not retry，url = " + url);
                        return response;
                    }
                }

                // 【重试检查】未发生过异常时不再尝试其他 IP，直接返回
                if (!retryFlag) {
                    if (!url.contains("http://collector.example/api/v1/realtime")) {
                        XdcsEventUtil.sendHttpDnsEvents(httpDnsEvents);
                    }
                    DnsCacheManager.getInstance().ipFailTimes.put(ipRecords[i].ip, System.currentTimeMillis());
                    return response;
                }
            }
        }

        // ======= 【降级处理】IP 失败，尝试直连或使用配置中的备用 IP =======
        List<String> ipList = new ArrayList<>();
        // Reached when the loop ends without returning, including when no records were available.
        // pickIps over the host's ipPool gives the backup IPs.
        HostConfig hostConfig = DnsConfigLoader.hostConfigs.get(host);
        if (null != hostConfig) {
            ipList = hostConfig.pickIps(hostConfig.ipPool);
        }

        // 【直连重试】使用原始 URL 请求
        if (hostConfig == null || ipList.size() == 0 || lookup.preferDomain) {
            // This cdnName is attached to each fallback event.
            String cdnName = CdnUtil.getUrlIp(url);
            try {
                ts = System.currentTimeMillis();
                attempt++;
                Request.Builder builder = request.newBuilder();
                builder.url(url);
                if (response != null) {
                    response.close();
                }
                response = chain.proceed(builder.build());
            } catch (Throwable t) {
                t.printStackTrace();
                lastError[0] = t;
                if (response != null) {
                    response.close();
                }
                httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEventWithIp(url, "fail", attempt + "", host,
                        request.header("user-agent"), ts + "", t.toString(), cdnName));
                response = null;
            }
            if (response != null && (!response.isSuccessful())) {
                httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEventWithIp(url, "fail", attempt + "", host,
                        request.header("user-agent"), ts + "", "resultResponse code is " + response.code(), cdnName));
                if (RetryRuleChecker.shouldSkipRetry(response.code(), url)) {
                    Logger.i("HttpDNSInterceptor", "not retry，url = " + url);
                    return response;
                }
            }
            // A direct failure with a host config goes on to the backup IPs. Without a config, it
            // reaches the final report.
            if (response != null && response.isSuccessful()) {
                if (httpDnsEvents.size() > 0) {
                    httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEventWithIp(url, "success", attempt + "", host,
                            request.header("user-agent"), ts + "", "", cdnName));
                    XdcsEventUtil.sendHttpDnsEvents(httpDnsEvents);
                }
                return response;
            }
        }

        // ======= 【备用 IP 重试】使用域名配置中的 IP 逐个请求 =======
        if (hostConfig != null) {
            ipList = hostConfig.pickIps(hostConfig.ipPool);
            if (ipList.size() > 0) {
                for (int i = 0; i < ipList.size(); i++) {
                    String ip = ipList.get(i);
                    if (!TextUtils.isEmpty(ip)) {
                        String cdnName = CdnUtil.getUrlIp(url);
                        // The first occurrence of host in the URL is replaced with the IP, and
                        // host goes to the Host header. Empty entries are skipped without counting
                        // an attempt.
                        String replaceUrl = url.replaceFirst(host, ip);
                        try {
                            ts = System.currentTimeMillis();
                            attempt++;
                            Request.Builder builder = request.newBuilder();
                            builder.url(replaceUrl);
                            builder.header("Host", host);
                            if (response != null) {
                                response.close();
                            }
                            response = chain.proceed(builder.build());
                        } catch (Throwable t) {
                            t.printStackTrace();
                            lastError[0] = t;
                            if (response != null) {
                                response.close();
                            }
                            httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEventWithIp(replaceUrl, "fail", attempt + "", host,
                                    request.header("user-agent"), ts + "", t.toString(), cdnName));
                            response = null;
                        }
                        if (response != null && response.isSuccessful()) {
                            if (httpDnsEvents.size() > 0) {
                                httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEventWithIp(replaceUrl, "success", attempt + "", host,
                                        request.header("user-agent"), ts + "", "", cdnName));
                                XdcsEventUtil.sendHttpDnsEvents(httpDnsEvents);
                            }
                            return response;
                        }
                        // After each backup attempt that did not succeed, the failure times of the
                        // URL's cached IP records are removed from ipFailTimes.
                        clearFailedIps(url);
                        if (response != null && (!response.isSuccessful())) {
                            httpDnsEvents.add(XdcsEventUtil.createHttpDnsRequestEventWithIp(replaceUrl, "fail", attempt + "", host,
                                    request.header("user-agent"), ts + "", "resultResponse code is " + response.code(), cdnName));
                            if (RetryRuleChecker.shouldSkipRetry(response.code(), url)) {
                                Logger.i("HttpDNSInterceptor", "not retry，url = " + url);
                                return response;
                            }
                        }
                    }
                }
            }
        }
        // 【事件上报】
        if (response == null || !response.isSuccessful()) {
            if (!url.contains("http://collector.example/api/v1/realtime")) {
                XdcsEventUtil.sendHttpDnsEvents(httpDnsEvents);
            }
        }
        return response;
    }

    /**
     * 清除该 URL 对应 IP 的失败记录。
     *
     * @param url 原始请求 URL
     */
    private void clearFailedIps(String url) {
        // Queries the cache for the URL's records, not the backup IPs, and removes each non-empty
        // IP from ipFailTimes. A null records array does nothing.
        IpRecord[] records = DnsCacheManager.getInstance().query(url, false, null).records;

        if (records != null) {
            for (int i = 0; i < records.length; i++) {
                String ip = records[i].ip;
                if (!TextUtils.isEmpty(ip)) {
                    DnsCacheManager.getInstance().ipFailTimes.remove(ip);
                }
            }
        }
    }

}
