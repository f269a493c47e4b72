/*
 * Hosts one XMReactView as the whole content of an AppCompatActivity. It loads the bundle named by
 * the launch Intent's "bundle" extra and passes all of the Intent's extras on. Back presses,
 * activity results and new intents are forwarded to the view, and the activity also serves as the
 * view's ErrorCallback. A permission request from React Native stores its listener, and the system
 * result is wrapped in pendingCallback, which is delivered to that listener only on the next
 * onResume.
 */
package com.ximalaya.reactnative.context;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.ximalaya.reactnative.widgets.ErrorCallback;
import com.ximalaya.reactnative.widgets.XMReactView;

import javax.annotation.Nullable;

/**
 * 默认的Activity
 *
 */
public class ReactActivity extends AppCompatActivity implements PermissionAwareActivity, ErrorCallback {

    protected XMReactView reactView;

    private PermissionListener permissionListener;
    @Nullable
    private Callback pendingCallback;

    @Override
    protected void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BundleInfo bundleInfo = getLaunchParams();
        // With no bundle name the activity closes without content, and reactView stays null; that
        // is why the other callbacks check it for null.
        if (bundleInfo == null) {
            finish();
            return;
        }

        reactView = createReactView();
        setContentView(reactView);
        reactView.loadBundle(this, bundleInfo.name, this, bundleInfo.extras);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingCallback != null) {
            pendingCallback.invoke();
            pendingCallback = null;
        }
    }

    @Override
    public void showError() {
        // Calls the superclass directly, skipping this class's onBackPressed, so an error closes
        // the screen instead of offering a retry.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A true result from retryLoad consumes the press. Otherwise, or before a view exists, the
        // default back handling runs.
        if (reactView == null || !reactView.retryLoad()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (reactView != null) {
            reactView.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (reactView != null) {
            reactView.onNewIntent(this, intent);
        }
    }

    @TargetApi(23)
    @Override
    public void requestPermissions(String[] permissions, final int requestCode, PermissionListener listener) {
        permissionListener = listener;
        // Calls Activity.requestPermissions, which exists from API 23, hence the TargetApi
        // annotation; the result arrives in onRequestPermissionsResult.
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is held until onResume, which runs after the permission dialog closes. The
        // listener is cleared only when it returns true, so a false return keeps it for a later
        // result.
        pendingCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                if (permissionListener != null && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    permissionListener = null;
                }
            }
        };
    }

    /**
     * Returns null when there is no Intent or its "bundle" extra is null or empty, which makes
     * onCreate finish.
     */
    protected BundleInfo getLaunchParams() {
        Intent intent = getIntent();
        String bundleName;
        if (intent != null) {
            bundleName = intent.getStringExtra("bundle");
            if (!TextUtils.isEmpty(bundleName)) {
                return new BundleInfo(bundleName, intent.getExtras());
            }
        }
        return null;
    }

    /**
     * A hook for subclasses to supply their own view; onCreate calls it once.
     */
    protected XMReactView createReactView() {
        return new XMReactView(this);
    }
}
