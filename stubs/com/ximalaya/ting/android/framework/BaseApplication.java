package com.ximalaya.ting.android.framework;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for the host app's BaseApplication, which DnsConfigLoader finds by reflection: gives the
 * running application's context.
 */
public class BaseApplication {

    public static Context getMyApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
