package com.sina.util.dnscache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p><b>重试规则检查器</b></p>
 * <p>
 * 根据预配置的规则判断某个HTTP请求是否不应该进行重试。
 * 用于在HTTP请求失败时，判断是否应该立即放弃重试。
 */
public class RetryRuleChecker {

    /** 不应重试的 URL 关键词列表 */
    public static List<String> retryKeywords = new ArrayList<>();

    /**
     * 判断是否不应进行重试
     *
     * @param status HTTP 响应状态码
     * @param url 请求的 URL
     * @return true 表示应该跳过重试，false 表示可正常重试
     */
    public static boolean shouldSkipRetry(int status, String url) {
        // Only a 500 whose URL contains a listed keyword is skipped. With an empty list, this
        // always returns false.
        if (status == 500 && !TextUtils.isEmpty(url)) {
            for (String key : retryKeywords) {
                if (url.contains(key)) {
                    return true;
                }
            }
        }

        return false;
    }

}
