// Stands in for React Native (runs no JavaScript): developer support: the packager URL the script
// would come from, the dev options dialog and reloading. Does nothing when support is off.
package com.facebook.react.devsupport.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

/**
 * A concrete class here, whereas React Native declares DevSupportManager as an interface.
 */
public class DevSupportManager {
    private final ReactInstanceManager mReactInstanceManager;
    private final Context mApplicationContext;
    private final boolean mEnabled;

    public DevSupportManager(ReactInstanceManager reactInstanceManager, Context applicationContext, boolean enabled) {
        mReactInstanceManager = reactInstanceManager;
        mApplicationContext = applicationContext;
        mEnabled = enabled;
    }

    public boolean getDevSupportEnabled() {
        return mEnabled;
    }

    /** The packager host comes from the "debug_http_host" preference. */
    public String getSourceUrl() {
        String host = PreferenceManager.getDefaultSharedPreferences(mApplicationContext)
                .getString("debug_http_host", "localhost:8081");
        return "http://" + host + "/index.android.bundle?platform=android&dev=true&minify=false";
    }

    public void showDevOptionsDialog() {
        ReactContext context = mReactInstanceManager.getCurrentReactContext();
        Activity activity = context == null ? null : context.getCurrentActivity();
        if (!mEnabled || activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog offers only Reload, whereas React Native's developer menu lists further
        // options.
        new AlertDialog.Builder(activity)
                .setItems(new String[] {"Reload"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleReloadJS();
                    }
                })
                .show();
    }

    public void handleReloadJS() {
        if (mEnabled) {
            mReactInstanceManager.recreateReactContextInBackground();
        }
    }
}
