// Stands in for React Native (runs no JavaScript): the PermissionsAndroid module; requests go
// through the PermissionAwareActivity and resolve "granted", "denied" or "never_ask_again".
package com.facebook.react.modules.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;

public class PermissionsModule extends ReactContextBaseJavaModule implements PermissionListener {
    private static final String ERROR_INVALID_ACTIVITY = "E_INVALID_ACTIVITY";
    private static final String GRANTED = "granted";
    private static final String DENIED = "denied";
    private static final String NEVER_ASK_AGAIN = "never_ask_again";

    private final SparseArray<Callback> mCallbacks = new SparseArray<>();
    private int mRequestCode = 0;

    public PermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PermissionsAndroid";
    }

    /**
     * Always asks checkSelfPermission; React Native falls back to Context.checkPermission below
     * Android 6.0.
     */
    private boolean isGranted(String permission) {
        return getReactApplicationContext().getBaseContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkPermission(String permission, Promise promise) {
        promise.resolve(isGranted(permission));
    }

    public void shouldShowRequestPermissionRationale(String permission, Promise promise) {
        try {
            promise.resolve(getPermissionAwareActivity().shouldShowRequestPermissionRationale(permission));
        } catch (IllegalStateException e) {
            promise.reject(ERROR_INVALID_ACTIVITY, e);
        }
    }

    public void requestPermission(final String permission, final Promise promise) {
        if (isGranted(permission)) {
            promise.resolve(GRANTED);
            return;
        }
        try {
            PermissionAwareActivity activity = getPermissionAwareActivity();
            mCallbacks.put(mRequestCode, new Callback() {
                @Override
                public void invoke(Object... args) {
                    int[] results = (int[]) args[0];
                    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                        promise.resolve(GRANTED);
                    } else {
                        promise.resolve(((PermissionAwareActivity) args[1]).shouldShowRequestPermissionRationale(permission)
                                ? DENIED : NEVER_ASK_AGAIN);
                    }
                }
            });
            activity.requestPermissions(new String[] {permission}, mRequestCode, this);
            mRequestCode++;
        } catch (IllegalStateException e) {
            promise.reject(ERROR_INVALID_ACTIVITY, e);
        }
    }

    public void requestMultiplePermissions(final ReadableArray permissions, final Promise promise) {
        final WritableMap grantedPermissions = Arguments.createMap();
        final ArrayList<String> permissionsToCheck = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.getString(i);
            if (isGranted(permission)) {
                grantedPermissions.putString(permission, GRANTED);
            } else {
                permissionsToCheck.add(permission);
            }
        }
        if (permissionsToCheck.isEmpty()) {
            promise.resolve(grantedPermissions);
            return;
        }
        try {
            PermissionAwareActivity activity = getPermissionAwareActivity();
            mCallbacks.put(mRequestCode, new Callback() {
                @Override
                public void invoke(Object... args) {
                    int[] results = (int[]) args[0];
                    PermissionAwareActivity activity = (PermissionAwareActivity) args[1];
                    for (int j = 0; j < permissionsToCheck.size(); j++) {
                        String permission = permissionsToCheck.get(j);
                        // A result array shorter than the list leaves the remaining permissions
                        // not granted here; React Native reads results[j] whenever the array is
                        // non-empty.
                        if (j < results.length && results[j] == PackageManager.PERMISSION_GRANTED) {
                            grantedPermissions.putString(permission, GRANTED);
                        } else if (activity.shouldShowRequestPermissionRationale(permission)) {
                            grantedPermissions.putString(permission, DENIED);
                        } else {
                            grantedPermissions.putString(permission, NEVER_ASK_AGAIN);
                        }
                    }
                    promise.resolve(grantedPermissions);
                }
            });
            activity.requestPermissions(permissionsToCheck.toArray(new String[0]), mRequestCode, this);
            mRequestCode++;
        } catch (IllegalStateException e) {
            promise.reject(ERROR_INVALID_ACTIVITY, e);
        }
    }

    /** Answers the request with this code; true once no request is pending. */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An unknown request code is ignored here, whereas React Native invokes the looked-up
        // callback without a null check; the callback is also removed before it runs rather than
        // after.
        Callback callback = mCallbacks.get(requestCode);
        if (callback != null) {
            mCallbacks.remove(requestCode);
            callback.invoke(grantResults, getPermissionAwareActivity());
        }
        return mCallbacks.size() == 0;
    }

    protected PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Tried to use permissions API while not attached to an Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException("Tried to use permissions API but the host Activity doesn't implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }
}
