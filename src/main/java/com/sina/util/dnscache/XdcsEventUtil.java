/*
 * Builds network telemetry events for the HTTP DNS layer and posts them through the IXdcsPost
 * service found via RouterServiceManager. Every event gets a string property map, a build-time
 * timestamp and the category "NETWORKINFO", and its "type" key names the kind of event. The send
 * methods wrap one event in a one-element list and post it at once. The create methods only return
 * an event, so callers can collect several and hand them to sendHttpDnsEvents. Only
 * sendHttpDnsEvents and sendNormalRequestEvent check DnsConfig.errorLogEnabled and the item
 * setting before posting.
 */
package com.sina.util.dnscache;

import com.sina.util.dnscache.config.DnsConfig;
import com.ximalaya.ting.android.opensdk.model.xdcs.XdcsEvent;
import com.ximalaya.ting.android.opensdk.model.xdcs.XdcsRecord;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.routeservice.RouterServiceManager;
import com.ximalaya.ting.android.routeservice.service.xdcs.IXdcsPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XdcsEventUtil {
    /**
     * 发送 httpdns 初始化事件
     *
     * @param requestUrl   接口地址
     * @param requestTs    接口时间
     * @param initResult   httpdns init 执行结果
     * @param httpdnsSwitch httpdns 动态开关
     * @param errorInfo    失败情况下报错信息
     */
    public static void sendHttpDnsInitEvent(String requestUrl,
                                            String requestTs,
                                            String initResult,
                                            String httpdnsSwitch,
                                            String errorInfo) {
        XdcsEvent xdcsEvent = new XdcsEvent();

        // HashMap accepts null values, so a null argument is stored as a null property rather than
        // being rejected or skipped.
        Map<String, String> propsMap = new HashMap<>();
        propsMap.put("type", "httpdns_init");
        propsMap.put("request_url", requestUrl);
        propsMap.put("request_ts", requestTs);
        propsMap.put("init_result", initResult);
        propsMap.put("httpdns_switch", httpdnsSwitch);
        propsMap.put("error_info", errorInfo);

        xdcsEvent.props = propsMap;
        // The event timestamp is taken here when the event is built, not from the requestTs
        // argument, so the two can differ; requestTs travels only as a property.
        xdcsEvent.setTs(System.currentTimeMillis());
        xdcsEvent.setType("NETWORKINFO");

        // XdcsRecord.createXdcsRecord takes a list, so even a single event is posted as a
        // one-element batch.
        List<XdcsEvent> xdcsEventList = new ArrayList<>();
        xdcsEventList.add(xdcsEvent);
        Logger.i("XDCSEventUtil", "sendHttpDnsInitEvent " + xdcsEvent);

        // This path does not check DnsConfig.errorLogEnabled or the item setting, so it posts whenever the
        // service exists.
        IXdcsPost xdcsPost = RouterServiceManager.getInstance().getService(IXdcsPost.class);
        // When the router has no IXdcsPost registered, the event is still built and logged but is
        // then dropped without any signal to the caller.
        if (xdcsPost != null) {
            xdcsPost.postError(XdcsRecord.createXdcsRecord(xdcsEventList));
        }
    }

    /**
     * 发送 httpdns 检测 ip 事件
     *
     * @param domain  域名
     * @param failIp  不可用 ip
     * @param checkTs 检测时间
     * @param provider      提供者
     */
    public static void sendHttpDnsCheckIpEvent(String domain,
                                               String failIp,
                                               String checkTs,
                                               String provider) {
        XdcsEvent xdcsEvent = new XdcsEvent();

        Map<String, String> propsMap = new HashMap<>();
        // The "type" property is what separates this IP-check event from the init and request
        // events, since all of them share the "NETWORKINFO" category.
        propsMap.put("type", "httpdns_check_ip");
        propsMap.put("domain", domain);
        propsMap.put("fail_ip", failIp);
        propsMap.put("check_ts", checkTs);
        propsMap.put("provider", provider);

        xdcsEvent.props = propsMap;
        xdcsEvent.setTs(System.currentTimeMillis());
        xdcsEvent.setType("NETWORKINFO");

        List<XdcsEvent> xdcsEventList = new ArrayList<>();
        xdcsEventList.add(xdcsEvent);
        Logger.i("XDCSEventUtil", "sendHttpDnsCheckIPEvent " + xdcsEvent);

        // Like the init event, this post skips the DnsConfig.errorLogEnabled and item-setting
        // checks, so it goes out whenever the service exists.
        IXdcsPost xdcsPost = RouterServiceManager.getInstance().getService(IXdcsPost.class);
        if (xdcsPost != null) {
            xdcsPost.postError(XdcsRecord.createXdcsRecord(xdcsEventList));
        }
    }


    /**
     * Posts a caller-assembled batch as one record, such as events built by
     * createHttpDnsRequestEvent or createHttpDnsRequestEventWithIp. A null list throws at the size
     * call before the service is even looked up.
     */
    public static void sendHttpDnsEvents(List<XdcsEvent> xdcsEventList) {
        Logger.i("XDCSEventUtil", "sendHttpDnsEvent : " + xdcsEventList.size());
        IXdcsPost xdcsPost = RouterServiceManager.getInstance().getService(IXdcsPost.class);
        if (xdcsPost != null) {
            // Both gates must pass. errorLogEnabled is checked first, so getItemSettingValue is
            // not consulted when logging is off, and either one being false drops the whole batch.
            if (!DnsConfig.errorLogEnabled) {
                return;
            }
            if (!xdcsPost.getItemSettingValue()) {
                //若 打点设置关闭 不打点
                return;
            }
            xdcsPost.postError(XdcsRecord.createXdcsRecord(xdcsEventList));
        }
    }


    /**
     * 创建 HttpDns 请求事件
     *
     * @param requestUrl    接口地址
     * @param requestResult 接口结果
     * @param requestSeq    接口唯一序列号
     * @param requestHost   接口不带协议域名
     * @param ua            自定义 UA
     * @param requestTs     请求时间
     * @param errorInfo     错误信息
     */
    public static XdcsEvent createHttpDnsRequestEvent(String requestUrl,
                                                      String requestResult,
                                                      String requestSeq,
                                                      String requestHost,
                                                      String ua,
                                                      String requestTs,
                                                      String errorInfo) {
        // Builds the event without wrapping or posting it; the caller decides when to send it, for
        // example through sendHttpDnsEvents.
        XdcsEvent xdcsEvent = new XdcsEvent();

        Map<String, String> propsMap = new HashMap<>();
        propsMap.put("type", "httpdns_request");
        propsMap.put("request_url", requestUrl);
        propsMap.put("request_result", requestResult);
        propsMap.put("request_seq", requestSeq);
        propsMap.put("request_host", requestHost);
        propsMap.put("ua", ua);
        propsMap.put("request_ts", requestTs);
        propsMap.put("error_info", errorInfo);

        xdcsEvent.props = propsMap;
        xdcsEvent.setTs(System.currentTimeMillis());
        xdcsEvent.setType("NETWORKINFO");
        // The event is logged through its string form at creation time, so later changes a caller
        // makes to its props do not show in this log line.
        Logger.i("XDCSEventUtil", "createXdcsEvent " + xdcsEvent);

        return xdcsEvent;
    }

    /**
     * 创建 HttpDns 请求事件
     *
     * @param requestUrl    接口地址
     * @param requestResult 接口结果
     * @param requestSeq    接口唯一序列号
     * @param requestHost   接口不带协议域名
     * @param ua            自定义 UA
     * @param requestTs     请求时间
     * @param errorInfo     错误信息
     * @param requestIp     请求ip
     */
    public static XdcsEvent createHttpDnsRequestEventWithIp(String requestUrl,
                                                            String requestResult,
                                                            String requestSeq,
                                                            String requestHost,
                                                            String ua,
                                                            String requestTs,
                                                            String errorInfo,
                                                            String requestIp) {
        // Same properties as createHttpDnsRequestEvent plus "request_ip". Both use type
        // "httpdns_request", so the two kinds of event differ in the posted data only by the
        // presence of that key.
        XdcsEvent xdcsEvent = new XdcsEvent();

        Map<String, String> propsMap = new HashMap<>();
        propsMap.put("type", "httpdns_request");
        propsMap.put("request_url", requestUrl);
        propsMap.put("request_result", requestResult);
        propsMap.put("request_seq", requestSeq);
        propsMap.put("request_host", requestHost);
        propsMap.put("ua", ua);
        propsMap.put("request_ts", requestTs);
        propsMap.put("error_info", errorInfo);
        propsMap.put("request_ip", requestIp);

        xdcsEvent.props = propsMap;
        xdcsEvent.setTs(System.currentTimeMillis());
        xdcsEvent.setType("NETWORKINFO");
        Logger.i("XDCSEventUtil", "createXdcsEvent " + xdcsEvent);

        return xdcsEvent;
    }

    /**
     * 发送通用 http 请求事件
     *
     * @param requestUrl 接口地址
     * @param ua         自定义 UA
     * @param requestTs  请求时间
     * @param errorInfo  错误信息
     */
    public static void sendNormalRequestEvent(String requestUrl,
                                              String ua,
                                              String requestTs,
                                              String errorInfo) {
        XdcsEvent xdcsEvent = new XdcsEvent();

        Map<String, String> propsMap = new HashMap<>();
        // "normal_request" marks a plain HTTP request rather than an HTTP DNS call, and this event
        // carries only URL, UA, time and error, with no result or sequence fields.
        propsMap.put("type", "normal_request");
        propsMap.put("request_url", requestUrl);
        propsMap.put("ua", ua);
        propsMap.put("request_ts", requestTs);
        propsMap.put("error_info", errorInfo);

        xdcsEvent.props = propsMap;
        xdcsEvent.setTs(System.currentTimeMillis());
        xdcsEvent.setType("NETWORKINFO");

        List<XdcsEvent> xdcsEventList = new ArrayList<>();
        xdcsEventList.add(xdcsEvent);
        Logger.i("XDCSEventUtil", "sendNormalRequestEvent " + xdcsEvent);

        IXdcsPost xdcsPost = RouterServiceManager.getInstance().getService(IXdcsPost.class);
        // Unlike the init and IP-check senders, this one honours the same two gates as
        // sendHttpDnsEvents. If the service is missing, neither gate is read.
        if (xdcsPost != null) {

            if (!DnsConfig.errorLogEnabled) {
                return;
            }
            if (!xdcsPost.getItemSettingValue()) {
                //若 打点设置关闭 不打点
                return;
            }
            xdcsPost.postError(XdcsRecord.createXdcsRecord(xdcsEventList));
        }
    }
}
