/*
 * Marked as a route module, it builds a new HashMap on each call, mapping the short keys debug,
 * test and child to fully qualified activity class names.
 */
package com.ximalaya.android.router;

import com.ximalaya.android.router.annotations.RouteModule;

import java.util.HashMap;

@RouteModule
public final class ActivityRouteMap {

    public static HashMap<String, String> getRouteMap() {
        HashMap<String, String> routeMap = new HashMap<>();
        routeMap.put("debug", "com.ximalaya.android.platform.debug.DebugActivity");
        routeMap.put("test", "com.ximalaya.android.platform.TestActivity");
        routeMap.put("child", "com.ximalaya.android.platform.ChildActivity");
        return routeMap;
    }
}
