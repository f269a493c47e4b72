/*
 * Fetches the HTTPDNS init configuration, checks and decrypts it, and copies its values into
 * static settings: DnsConfig, Limits, RetrySettings, NetworkTuning, FeatureFlags, BaseCall and the
 * static lists here. loadConfig runs on a background thread. It restores saved IP check results,
 * reads the config cached in a per-process SharedPreferences file, then calls requestConfig with
 * the cached version or "default". A successful response goes through saveConfig, which applies
 * and persists the decrypted JSON before DnsCacheManager.refresh runs. When a request made with a
 * cached version fails, the cached config is applied instead. buildInitUrl and getCheckIpUrl pick
 * the test or production host from ConstantsOpenSdk.isTestEnvironment.
 */
package com.sina.util.dnscache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.util.dnscache.config.DnsConfig;
import com.sina.util.dnscache.limit.Limits;
import com.sina.util.dnscache.model.DnsConfigData;
import com.sina.util.dnscache.model.HostConfig;
import com.sina.util.dnscache.net.DnsHttpClient;
import com.sina.util.dnscache.net.WhiteListChecker;
import com.sina.util.dnscache.retry.RetrySettings;
import com.sina.util.dnscache.tuning.FeatureFlags;
import com.sina.util.dnscache.tuning.NetworkTuning;
import com.ximalaya.ting.android.opensdk.constants.ConstantsOpenSdk;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;
import com.ximalaya.ting.android.routeservice.RouterServiceManager;
import com.ximalaya.ting.android.routeservice.service.xdcs.IXdcsPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * DnsConfigLoader 接口加载器。
 *
 * <p>
 * 负责调用 HTTPDNS init 接口，解析返回结果并写入全局配置。
 * 支持数据解密、SharedPreferences 持久化、以及 304 回退逻辑。
 * </p>
 */
public class DnsConfigLoader {

    /**
     * Lets the failure path in loadConfig clear the cached config and start one more load. It is
     * set to false before that retry, so a second failure on the same instance does not reload
     * again.
     */
    public boolean mRetryFlag = true;

    /**
     * 初始化加载。
     *
     * @param context ApplicationContext
     */
    public void loadConfig(final Context context) {
        // A null context returns at once, with no thread started and no settings touched.
        if (context == null) return;

        // Preference reads, JSON parsing and the start of the request all happen on this named
        // thread, so loadConfig returns as soon as the thread starts. The request result arrives
        // later through DnsHttpClient's callback.
        new Thread("dns_cache_initcfg") {
            @Override
            public void run() {
                // Restoring checked IPs is best effort. A missing or malformed value leaves
                // checkResults as it was and does not stop the config load below.
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // 加载已检测过的 IP
                    String checkResult = SharedPreferencesUtil.getInstance(context).getString("dnscache_checked_ip");
                    if (!TextUtils.isEmpty(checkResult)) {
                        Gson gson = new Gson();
                        // The saved value is a JSON object whose values deserialize into
                        // WhiteListChecker.CheckResult. It replaces DnsCacheManager.checkResults
                        // with a new ConcurrentHashMap built from the parsed map.
                        Map<String, WhiteListChecker.CheckResult> map = gson.fromJson(checkResult,
                                new TypeToken<HashMap<String, WhiteListChecker.CheckResult>>() {
                                }.getType());
                        if (map != null) {
                            DnsCacheManager.getInstance().checkResults = new ConcurrentHashMap<>(map);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }

                SharedPreferences sp;
                SharedPreferences.Editor editor;
                // Main and other processes use separate preference files, so each process caches
                // and reloads its own config text. saveConfig chooses the file by the same test.
                if (DnsCacheManager.isMainProcess) {
                    sp = context.getSharedPreferences("HttpDNSConstantsJson_main", Context.MODE_PRIVATE);
                } else {
                    sp = context.getSharedPreferences("HttpDNSConstantsJson_player", Context.MODE_PRIVATE);
                }
                try {
                    String configText = sp.getString("ConfigText", "");
                    String versionNameFrom = sp.getString("versionnamefordns", "");
                    String versionName = DnsVersionUtil.getVersionName(context);
                    // A fresh request with version "default" is made when nothing is cached or the
                    // app version differs from the one recorded at the last load. Example:
                    // recorded "1.0", current "1.1", so this branch runs and "1.1" is written. The
                    // older cached text is neither sent as a version nor applied, even if the
                    // request fails.
                    if (TextUtils.isEmpty(configText) || !(versionName.equals(versionNameFrom))) {
                        // 无缓存配置或版本变化（兜底）
                        editor = sp.edit();
                        // The version is recorded before the request is made. On the next start a
                        // non-empty cache with this version goes to the cached branch, even if
                        // this request failed.
                        editor.putString("versionnamefordns", versionName);
                        editor.apply();
                        requestConfig(context, "default", null, new ConfigCallback() {
                            @Override
                            public void onResult(boolean isSuc) {
                                if (isSuc)
                                    DnsCacheManager.getInstance().refresh();
                            }
                        });
                    } else {
                        // 从缓存读取配置信息
                        Gson gson = new Gson();
                        final DnsConfigData configData = gson.fromJson(configText, DnsConfigData.class);
                        if (null != configData && (!TextUtils.isEmpty(configData.version))) {
                            // The cached version is sent so the server can answer 304 when nothing
                            // changed. requestConfig reports 304, like every other failure, as
                            // false. The callback then applies the cached configData, so its
                            // settings take effect for this run.
                            requestConfig(context, configData.version, configData.dnsCacheEnabled, new ConfigCallback() {
                                @Override
                                public void onResult(boolean isSuc) {
                                    if (isSuc)
                                        DnsCacheManager.getInstance().refresh();
                                    else
                                        applyConfig(configData);
                                }
                            });
                        } else {
                            // Cached text that parses to null or carries no version is treated
                            // like no cache.
                            requestConfig(context, "default", null, new ConfigCallback() {
                                @Override
                                public void onResult(boolean isSuc) {
                                    if (isSuc)
                                        DnsCacheManager.getInstance().refresh();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Reached when something on this thread throws, such as malformed cached JSON.
                    // The cached text is erased with a synchronous commit. If that write succeeded
                    // and no retry has been made yet, loadConfig runs again on a new thread with
                    // the now empty cache, which leads to a "default" request.
                    editor = sp.edit();
                    editor.putString("ConfigText", "");
                    if (editor.commit() && mRetryFlag) {
                        mRetryFlag = false;
                        loadConfig(context);
                    }
                }
            }
        }.start();
    }

    /**
     * Receives true only after a decrypted config was saved and applied. Every failure, 304
     * included, yields false.
     */
    private interface ConfigCallback {
        void onResult(boolean isSuc);
    }

    /**
     * 将 DnsConfigData 应用到 DNS 缓存管理器。
     *
     * @param configData 配置结果
     */
    private synchronized void applyConfig(DnsConfigData configData) {
        // Each numeric field is copied only when isNumeric accepts it. Otherwise the earlier
        // static value stays and dataNull is set, so one error report covers any number of bad
        // fields. Example: refreshInterval "600" and checkInterval "" leave refreshInterval at 600
        // and checkInterval unchanged, with a single httpdnsinitParamsError reported. The method
        // is synchronized on this loader instance.
        boolean dataNull = false;
        if (null != configData) {
            if (isNumeric(configData.refreshInterval)) {
                DnsConfig.refreshInterval = Integer.valueOf(configData.refreshInterval);
            } else {
                dataNull = true;
            }

            if (isNumeric(configData.checkInterval)) {
                DnsConfig.checkInterval = Integer.valueOf(configData.checkInterval);
            } else {
                dataNull = true;
            }

            if (isNumeric(configData.maxCount)) {
                Limits.maxCount = Integer.valueOf(configData.maxCount);
            } else {
                dataNull = true;
            }

            if (isNumeric(configData.retryInterval)) {
                RetrySettings.retryInterval = Integer.valueOf(configData.retryInterval);
            } else {
                dataNull = true;
            }

            if (isNumeric(configData.retryCount)) {
                RetrySettings.retryCount = Integer.valueOf(configData.retryCount);
            } else {
                dataNull = true;
            }

            if (isNumeric(configData.expireMillis)) {
                com.sina.util.dnscache.cache.DnsCacheManager.expireMillis = Integer.valueOf(configData.expireMillis);
            } else {
                dataNull = true;
            }

            if (isNumeric(configData.firstFactor)) {
                NetworkTuning.firstFactor = Float.valueOf(configData.firstFactor);
            } else {
                dataNull = true;
            }
            if (isNumeric(configData.secondFactor)) {
                NetworkTuning.secondFactor = Float.valueOf(configData.secondFactor);
            } else {
                dataNull = true;
            }
            if (isNumeric(configData.thirdFactor)) {
                NetworkTuning.thirdFactor = Float.valueOf(configData.thirdFactor);
            } else {
                dataNull = true;
            }
            if (isNumeric(configData.fourthFactor)) {
                NetworkTuning.fourthFactor = Float.valueOf(configData.fourthFactor);
            } else {
                dataNull = true;
            }
            if (isNumeric(configData.fifthFactor)) {
                NetworkTuning.fifthFactor = Float.valueOf(configData.fifthFactor);
            } else {
                dataNull = true;
            }

            if (dataNull)
                reportError("httpdnsinitParamsError", "data has null" + configData.toString());

            // The remaining fields are copied without a numeric check. A string switch counts as
            // on only when it equals "1", so values like "true" or "0" turn it off.
            DnsConfig.maxIpCount = configData.maxIpCount;
            BaseCall.isEnableDnsCache = configData.dnsCacheEnabled.equals("1");
            // useDnsCache is reset to match isEnableDnsCache on every apply.
            BaseCall.useDnsCache = BaseCall.isEnableDnsCache;
            // ipBackupEnabled compares from the literal side, so a null value turns it off.
            DnsConfig.ipBackupEnabled = "1".equals(configData.ipBackupEnabled);
            DnsConfig.httpEnabled = configData.httpEnabled.equals("1");
            DnsConfig.retryEnabled = configData.retryEnabled.equals("1");
            DnsConfig.errorLogEnabled = configData.errorLogEnabled.equals("1");
            DnsConfig.extraSetting = configData.extraSetting;
            DnsConfig.auxSetting = configData.auxSetting;
            FeatureFlags.monitorEnabled = configData.monitorEnabled.equals("1");

            // The three collections are cleared and refilled in place rather than replaced. Code
            // holding these same static objects, such as HttpDnsInterceptor reading
            // DnsConfig.domainList and hostConfigs, sees the new contents.
            ipList.clear();
            DnsConfig.domainList.clear();
            hostConfigs.clear();

            hostConfigs.putAll(configData.hostConfigs);
            ipList.addAll(configData.ipList);
            DnsConfig.domainList.addAll(configData.domainList);
        }
    }

    public static String fallbackIp = "";
    public static String fallbackHost = "";
    public static boolean debugMode = ConstantsOpenSdk.isDebug;
    /**
     * Refilled from the server's ipList on each applyConfig.
     */
    public static ArrayList<String> ipList = new ArrayList<>();
    /**
     * Per-host settings from the last applied config. HttpDnsInterceptor uses an entry's ipPool
     * for backup IPs when the HTTPDNS records fail.
     */
    public static Map<String, HostConfig> hostConfigs = new HashMap<>();


    /**
     * 请求线上服务器，获取配置
     *
     * @param configVersion
     * @param dnsCacheEnabled
     * @param callback
     */
    private void requestConfig(final Context context, String configVersion, final String dnsCacheEnabled, final ConfigCallback callback) {
        //请求时间戳，用于校验返回结果
        final String ts_request = System.currentTimeMillis() + "";
        // The same millisecond timestamp is appended to the URL and must come back unchanged in
        // the response's timestamp field. Example: ts_request "123" makes the URL end in
        // "timestamp=123", and any other echoed value fails the load.
        String url_request = buildInitUrl(configVersion) + ts_request;
        // Start time sent with every init event this request produces.
        final long ts_start = System.currentTimeMillis();
        DnsHttpClient.requestAsync(url_request, null, new DnsHttpClient.ResultCallback() {
            @Override
            public void onSuccess(String json, String reqUrl) {
                try {
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject == null) {
                            callback.onResult(false);
                            return;
                        }
                        // Checks run in order: rtn_code must be "200", timestamp must echo
                        // ts_request, rtn_data must be non-empty, then the decrypted text must be
                        // non-empty. The first failing check sends a fail event with its reason
                        // and calls back false.
                        final String result_code = jsonObject.optString("rtn_code");
                        String timestamp_result = jsonObject.optString("timestamp");
                        String data_result = jsonObject.optString("rtn_data");
                        if (!result_code.equals("200")) {
                            if ("304".equals(result_code)) {
                                // The success event carries the cached dnsCacheEnabled, or "0"
                                // when none was passed, as on "default" requests.
                                XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "success", TextUtils.isEmpty(dnsCacheEnabled) ? "0" : dnsCacheEnabled, "");
                                // 304 未改变，回调失败以沿用旧配置（兜底）
                                callback.onResult(false);
                                return;
                            }
                            XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "fail", "", "rtn_code is " + result_code);
                            callback.onResult(false);
                            return;
                        }
                        if (!ts_request.equals(timestamp_result)) {
                            XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "fail", "", "timestamp_result is not same" + timestamp_result);
                            callback.onResult(false);
                            return;
                        }
                        if (TextUtils.isEmpty(data_result)) {
                            XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "fail", "", "data_result is null");
                            callback.onResult(false);
                            return;
                        }
                        //需要解密
                        Class<?> encryptUtil = Class.forName("com.ximalaya.ting.android.host.util.common.EncryptUtil");
                        // The decryptor is reached by reflection. EncryptUtil.getInstance is
                        // called with the context from BaseApplication.getMyApplicationContext,
                        // then decryptByPublicKeyNative is run on rtn_data. A missing class or
                        // method throws into the catch below, and the load fails.
                        Object encryptInstance = encryptUtil.getMethod("getInstance", Context.class).invoke(null,
                                Class.forName("com.ximalaya.ting.android.framework.BaseApplication").getMethod("getMyApplicationContext").invoke(null));
                        String decrypted = (String) encryptUtil.getMethod("decryptByPublicKeyNative", String.class).invoke(encryptInstance, data_result);
                        if (!TextUtils.isEmpty(decrypted)) {
                            Logger.i("dnscache_init_str", decrypted);
                            // saveConfig applies and persists the config before the callback, so
                            // the refresh in loadConfig runs with the new settings already in
                            // place.
                            saveConfig(context, decrypted, ts_start, reqUrl);
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                            XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "fail", "", "decryptData result is null");
                        }
                    } else {
                        callback.onResult(false);
                        XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "fail", "", "dnsinit response str is null");
                    }
                } catch (Exception e) {
                    // Any exception, including JSON and reflection errors, ends as false, with its
                    // text in the fail event.
                    e.printStackTrace();
                    callback.onResult(false);
                    XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "fail", "", e.toString());
                }
            }

            @Override
            public void onError(Exception e, String localUrl) {
                // Transport errors call back false without sending an init event.
                e.printStackTrace();
                callback.onResult(false);
            }
        });
    }

    /**
     * 保存json到SharedPreferences
     *
     * @param context
     * @param responseJson
     */
    public void saveConfig(Context context, String responseJson, long ts_start, String reqUrl) {
        // Parses the decrypted JSON, applies it, and reports success with its dnsCacheEnabled. It
        // then stores the raw text as ConfigText in the process's preference file, where
        // loadConfig reads it and its version on the next start. The write uses apply, so it
        // completes asynchronously.
        Gson gson = new Gson();
        DnsConfigData configData = gson.fromJson(responseJson, DnsConfigData.class);
        applyConfig(configData);
        XdcsEventUtil.sendHttpDnsInitEvent(reqUrl, ts_start + "", "success", configData.dnsCacheEnabled, "");
        SharedPreferences sp;
        if (DnsCacheManager.isMainProcess) {
            sp = context.getSharedPreferences("HttpDNSConstantsJson_main",
                    Context.MODE_PRIVATE);
        } else {
            sp = context.getSharedPreferences("HttpDNSConstantsJson_player",
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ConfigText", responseJson);
        editor.apply();
    }

    public static void reportError(String errorCode, String errorReason) {
        // Looks up the IXdcsPost service through RouterServiceManager. When none is registered,
        // the error is dropped.
        IXdcsPost xdcs = RouterServiceManager.getInstance().getService(IXdcsPost.class);
        if (xdcs != null) {
            xdcs.statErrorToXDCS(errorCode, errorReason);
        }
    }

    private static boolean isNumeric(String str) {
        // Accepts an optional sign followed by digits with an optional fractional part, or by a
        // fraction that starts with a dot. Examples: "30", "-2", "0.75" and ".5" match, while
        // "1e3", "12a" and " 30" do not.
        return !TextUtils.isEmpty(str) && str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
    }

    /**
     * 构建 init 请求的 base URL（返回 base 字符串；实际请求时再拼 timestamp）。
     *
     * @param configVersion 配置版本或标记
     * @return base url string
     */
    public static String buildInitUrl(String configVersion) {
        // Returns the URL ending in "timestamp=" with no value, and requestConfig appends its own
        // timestamp. The test host is used when ConstantsOpenSdk.isTestEnvironment is set.
        if (ConstantsOpenSdk.isTestEnvironment) {
            return "http://httpdns.test.example/httpdns/init?app=" + DnsCacheManager.appName + "&appId=" + DnsCacheManager.appId
                    + "&device=android&version=" + configVersion + "e&timestamp=";
        }

        return "http://httpdns.example/httpdns/init?app=" + DnsCacheManager.appName + "&appId=" + DnsCacheManager.appId
                + "&device=android&version=" + configVersion + "e&timestamp=";
    }

    /**
     * 返回 checkIP 接口地址。
    */
    public static String getCheckIpUrl() {
        // Uses the same test or production choice as buildInitUrl.
        if (ConstantsOpenSdk.isTestEnvironment) {
            return "http://httpdns.test.example/checkIP";
        } else {
            return "http://httpdns.example/checkIP";
        }
    }
}
