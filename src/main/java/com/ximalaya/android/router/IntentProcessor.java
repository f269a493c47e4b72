package com.ximalaya.android.router;

import android.content.Context;
import android.content.Intent;

/**
 * 处理 Intent 的接口
 */
public interface IntentProcessor {
    /**
     * 重定向Intent
     */
    Intent redirectIntent(Context context, Intent oldIntent);

    /**
     * 拦截Intent
     */
    Intent interceptIntent(Context context, Intent oldIntent);
}
