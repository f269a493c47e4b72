/*
 * Lets JavaScript, under the name RN_Page, open another installed app or an app-store page for a
 * package. goToApp falls back to goToMarketCustom when the package has no launch intent or the
 * intent does not resolve. goToMarket behaves like goToMarketCustom for this app with no store
 * named. Each method catches and prints any exception inside its try block, so a failed launch
 * never reaches JavaScript.
 */
package com.ximalaya.android.platform.others;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 页面跳转相关，如跳转应用市场、打开其他app
 */
public class PageModule extends ReactContextBaseJavaModule {
    private static final String TAG = PageModule.class.getSimpleName();
    private static final String NAME = "RN_Page";

    public PageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * 跳转到市场中本app的详情页
     */
    @ReactMethod
    public void goToMarket(){
        try {
            Uri uri = Uri.parse("market://details?id=" + getReactApplicationContext().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The flag is needed because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
        } catch (Exception e) {
            // For example, a device with no app that handles market links throws here, and the
            // call ends with only a stack trace.
            e.printStackTrace();
        }
    }

    /**
     * 跳转app，无法打开时跳转市场
     * @param pkgName 需要打开的app的包名
     */
    @ReactMethod
    public void goToApp(String pkgName){
        // An empty or null name stops here, before any store fallback is tried.
        if (TextUtils.isEmpty(pkgName)) {
            Log.e(TAG, "goToApp: pkgName is null");
            return;
        }
        try {
            PackageManager packageManager = getReactApplicationContext().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
            // Null means the package is missing or has no launcher activity. The store page for
            // that package opens instead, without naming a store.
            if (intent == null) {
                Log.e(TAG, "goToApp: APP " + pkgName + " not found!");
                goToMarketCustom(pkgName, "");
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checks a second time that the launch intent resolves to an activity before starting
            // it; if it does not, the store page opens instead.
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                getReactApplicationContext().startActivity(intent);
            } else {
                goToMarketCustom(pkgName, "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转市场，可以指定市场的包名
     * @param pkgName 需要跳转的app的包名，为空时使用本app的包名
     * @param marketPkgName 市场的包名，为空时不指定
     */
    @ReactMethod
    public void goToMarketCustom(String pkgName, String marketPkgName){
        try {
            if (TextUtils.isEmpty(pkgName)) {
                Log.e(TAG, "goToMarket: ");
                // An empty package name falls back to this app, so goToMarketCustom("", "")
                // behaves like goToMarket.
                pkgName = getReactApplicationContext().getPackageName();
            }
            Uri uri = Uri.parse("market://details?id=" + pkgName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkgName)) {
                // Limits the link to that store. If the store is not installed, any store opens it.
                intent.setPackage(marketPkgName);
                if (getReactApplicationContext().getPackageManager().resolveActivity(intent, 0) == null) {
                    intent.setPackage(null);
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
