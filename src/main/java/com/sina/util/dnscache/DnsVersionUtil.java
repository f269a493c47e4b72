package com.sina.util.dnscache;

import android.content.Context;

public class DnsVersionUtil {

    /** The app's version name, or "" when it has none or it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
