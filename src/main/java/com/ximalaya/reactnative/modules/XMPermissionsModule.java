/*
 * Replaces React Native's built-in PermissionsAndroid module so that permission checks and
 * requests go through the activity supplied by the XMReactView for this context. When there is no
 * view, or the view supplies no activity, it falls back to the parent's choice. The JS-facing
 * methods and the result callback only pass through to PermissionsModule.
 */
package com.ximalaya.reactnative.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.ximalaya.reactnative.widgets.RootViewRegistry;
import com.ximalaya.reactnative.widgets.XMReactView;

/**
 * Registered under the same name as the built-in module and allowed to override it, so JS code
 * that uses PermissionsAndroid reaches this class.
 */
@ReactModule(name = "PermissionsAndroid", canOverrideExistingModule = true)
public class XMPermissionsModule extends PermissionsModule {

    public XMPermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    protected PermissionAwareActivity getPermissionAwareActivity() {
        XMReactView reactView = RootViewRegistry.getInstance().findByContext(getReactApplicationContext());
        PermissionAwareActivity ret = null;
        if (reactView != null) {
            ret = reactView.getPermissionAwareActivity();
        }
        // The parent's activity is used only as the fallback.
        return ret != null ? ret : super.getPermissionAwareActivity();
    }

    @Override
    @ReactMethod
    public void checkPermission(String permission, Promise promise) {
        super.checkPermission(permission, promise);
    }

    @Override
    @ReactMethod
    public void shouldShowRequestPermissionRationale(String permission, Promise promise) {
        super.shouldShowRequestPermissionRationale(permission, promise);
    }

    @Override
    @ReactMethod
    public void requestPermission(String permission, Promise promise) {
        super.requestPermission(permission, promise);
    }

    @Override
    @ReactMethod
    public void requestMultiplePermissions(ReadableArray permissions, Promise promise) {
        super.requestMultiplePermissions(permissions, promise);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
