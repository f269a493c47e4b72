/*
 * Hosts a React Native screen for development, taking the JS module from the launching intent's
 * "bundle" extra or from the stored "debug_module_name" preference, and backs it with
 * DebugReactActivityDelegate. A small draggable settings button sits in its own window over the
 * activity, and tapping it opens the dev options dialog. The preference listener only raises
 * flags, and onResume acts on them: a changed module name relaunches the activity, and a changed
 * dev server host reloads the JS. The button is added in onCreate, removed in onStop and added
 * again in onResume, with viewAttached recording which state it is in.
 */
package com.ximalaya.reactnative.debug;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.utils.XmrnLog;

import javax.annotation.Nullable;

public class DebugRNActivity extends ReactActivity {
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * True while dragView is in the window manager; it stops the button being added twice or
     * removed when it is not there.
     */
    private boolean viewAttached;
    private DragView dragView;

    /**
     * Set by the preference listener and cleared by onResume, so a change made while another
     * screen is in front is handled once, on return.
     */
    private boolean moduleChanged;
    private boolean hostChanged;

    private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GlobalConfig.getApplication());

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, and a listener
     * referenced only at registration could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            XmrnLog.logError("---onSharedPreferenceChanged---"+key);
            if (key.equals("debug_http_host")) {
                hostChanged = true;
            } else if (key.equals("debug_module_name")||key.equals("debug_http_module_name")) {
                moduleChanged = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        //实例化WindowManager
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        //设置window type
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        //设置图片格式
        layoutParams.format = PixelFormat.RGBA_8888;
        //设置Window flag
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 调整悬浮窗口至左上角
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 调整悬浮球位置
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Starts the button at an offset equal to the screen's pixel width and height, toward the
        // bottom right; dragging later rewrites x and y.
        layoutParams.x = width;
        layoutParams.y = height;
        // A fixed 160 by 160 pixel square that is not scaled by screen density.
        layoutParams.width = 160;
        layoutParams.height = 160;
        // DragView moves itself by writing into this same layoutParams object, so the dragged
        // position is kept when the button is removed and added again.
        dragView = new DragView(this, layoutParams);
        dragView.setBackground(getResources().getDrawable(R.drawable.xm_rn_background_debug_settings));
        dragView.setImageResource(android.R.drawable.ic_menu_preferences);
        dragView.setScaleType(ImageView.ScaleType.FIT_XY);
        windowManager.addView(dragView, layoutParams);
        dragView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getReactInstanceManager().getDevSupportManager().showDevOptionsDialog();
            }
        });
        viewAttached = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relaunches instead of reloading because the component name is read once, when the
        // delegate is created; finishing and restarting builds a new delegate that picks up the
        // new module name. The return keeps the button from being added again to a finishing
        // activity.
        if (moduleChanged) {
            moduleChanged = false;
            finish();
            startActivity(new Intent(this, getClass()));
            return;
        }

        if (hostChanged) {
            hostChanged = false;
            getReactInstanceManager().getDevSupportManager().handleReloadJS();
        }

        if (!viewAttached) {
            windowManager.addView(dragView, layoutParams);
            viewAttached = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // removeViewImmediate detaches the button at once, so it does not stay on screen while the
        // activity is stopped.
        if (viewAttached) {
            viewAttached = false;
            windowManager.removeViewImmediate(dragView);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super, so no flag is set on an activity that is being destroyed.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DebugReactActivityDelegate(this, getMainComponentName());
    }

    @Nullable
    @Override
    protected String getMainComponentName() {
        Intent intent = getIntent();
        String moduleName = null;
        // getIntent can be null here, because the delegate, and with it this lookup, can be
        // created before the activity is attached.
        if (intent != null) {
            moduleName = intent.getStringExtra("bundle");
        }
        // A missing or empty extra falls back to the saved module name, and to "test" when no name
        // was saved.
        if (TextUtils.isEmpty(moduleName)) {
            moduleName = preferences.getString("debug_module_name", "test");
        }
        return moduleName;
    }


}
