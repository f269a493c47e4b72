// Stands in for the router runtime (router.api.RouterApi), which can't be had here: init takes the
// route table the router's annotations produce (ActivityRouteMap) for the given package and holds it.
package com.ximalaya.android.router.api;

import com.ximalaya.android.router.ActivityRouteMap;

import java.util.Collections;
import java.util.Map;

public class RouterApi {
    private static final RouterApi INSTANCE = new RouterApi();
    private String mPackageName;
    private Map<String, String> mRouteMap = Collections.emptyMap();

    public static RouterApi getInstance() {
        return INSTANCE;
    }

    public synchronized void init(String packageName) {
        mPackageName = packageName;
        mRouteMap = Collections.unmodifiableMap(ActivityRouteMap.getRouteMap());
    }

    /** The route table held for the package, empty for any other. */
    public synchronized Map<String, String> getRouteMap(String packageName) {
        return packageName.equals(mPackageName) ? mRouteMap : Collections.<String, String>emptyMap();
    }
}
