/*
 * Passes the application's package name to the shared RouterApi instance to initialize routing.
 */
package com.ximalaya.android.router;

import android.content.Context;

import com.ximalaya.android.router.api.RouterApi;

public class RouterInitializer {
    public static void initRouter(Context context) {
        RouterApi.getInstance().init(context.getPackageName());
    }
}
