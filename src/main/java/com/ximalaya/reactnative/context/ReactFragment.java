/*
 * The fragment counterpart of ReactActivity. It reads the bundle name from the "bundle" argument
 * and initial data from the "data" argument, and loads them into an XMReactView each time the
 * fragment's view is created. The view object is created once and kept across view recreation.
 * Resume, pause, destroy and activity results are forwarded to it along with the hosting Activity.
 * The attached Context serves as the error callback only when it implements ErrorCallback.
 * Permission results are delivered to the stored listener on the next onResume.
 */
package com.ximalaya.reactnative.context;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.ximalaya.reactnative.widgets.ErrorCallback;
import com.ximalaya.reactnative.widgets.XMReactView;

import javax.annotation.Nullable;

/**
 * 默认的Fragment
 *
 */
public class ReactFragment extends Fragment implements PermissionAwareActivity {
    private String bundleName;
    private Bundle bundleData;

    private ErrorCallback host;
    private XMReactView reactView;

    private PermissionListener permissionListener;
    @Nullable
    private Callback pendingCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            bundleName = arguments.getString("bundle", null);
            bundleData = arguments.getBundle("data");
        }
        // Fails during attach when the arguments or the "bundle" entry are missing or empty, so a
        // misconfigured fragment is caught right away rather than at load time.
        if (TextUtils.isEmpty(bundleName)) {
            throw new RuntimeException("bundleName cannot be null");
        }
        // Otherwise host stays null and loadBundle receives null as its error callback.
        if (context instanceof ErrorCallback) {
            host = (ErrorCallback) context;
        }
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        // On later calls, such as when the fragment comes back from the back stack, the existing
        // view is reused. It must first be detached from its old parent, because a View can have
        // only one parent.
        if (reactView == null) {
            reactView = createReactView();
            reactView.setPermissionAwareActivity(this);
        } else {
            ViewParent parent = reactView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(reactView);
            }
        }
        return reactView;
    }

    @Override
    public void onViewCreated(View view, @android.support.annotation.Nullable Bundle savedInstanceState) {
        // Runs on every view creation, including when the view object was reused, so the bundle is
        // loaded again each time.
        reactView.loadBundle(getActivity(), bundleName, host, bundleData);
    }

    @Override
    public void onResume() {
        super.onResume();
        reactView.onHostResume(getActivity());
        if (pendingCallback != null) {
            pendingCallback.invoke();
            pendingCallback = null;
        }
    }

    @Override
    public void onPause() {
        // The view is paused before the fragment's own pause, mirroring onResume, where the
        // fragment resumes first.
        reactView.onHostPause(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // After the view is told the host is gone, the listener, host and pending callback are
        // cleared so the fragment no longer holds them.
        reactView.onHostDestroy(getActivity());
        permissionListener = null;
        host = null;
        pendingCallback = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactView.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        permissionListener = listener;
        // Uses Fragment.requestPermissions, so the result comes back to this fragment's
        // onRequestPermissionsResult rather than only to the Activity's.
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Deferred to onResume, as in ReactActivity; a listener that returns false is kept for a
        // later result.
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
     * A hook for subclasses; getContext is the attached Context, because onCreateView runs after
     * onAttach.
     */
    protected XMReactView createReactView() {
        return new XMReactView(getContext());
    }
}
