/*
 * Static helpers that gather device, network, carrier and app facts, mostly from Android system
 * services and Build fields. Several lookups catch their own exceptions and return a fixed
 * fallback such as null, "None" or "NETWORK_TYPE_UNCONNECTED" instead of throwing. Two values are
 * memoized in static fields: the device token, which is also persisted through PrefUtils and
 * reused on later runs, and the app version name. Channel and SDK build id come straight from
 * GlobalConfig.
 */
package com.ximalaya.reactnative.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ximalaya.reactnative.GlobalConfig;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 获取设备相关信息
 */

public class DeviceInfo {
    /**
     * Memoized token; an empty value means it is not loaded yet, and getDeviceToken fills it from
     * preferences or generates it.
     */
    private static String cachedDeviceId; // device token
    /**
     * Memoized versionName; it is left empty when the lookup fails, so the next call tries again.
     */
    private static String cachedVersionName; // app version name

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        try {
            // If reading the metrics fails, the fresh DisplayMetrics keeps its zero fields and the
            // result is {0, 0}.
            wm.getDefaultDisplay().getMetrics(metric);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int width = metric.widthPixels;
        int height = metric.heightPixels;

        return new int[] {width, height};
    }

    /**
     * 获取MAC地址
     */
    public static String getMacAddress() {
        // Picks the first kept address, then formats the hardware address of its interface; any
        // exception along the way makes the method return null.
        String ret = null;
        InetAddress inetAddress = null;
        try {
            try {
                Enumeration<NetworkInterface> enNetI = NetworkInterface
                        .getNetworkInterfaces();
                while (enNetI.hasMoreElements()) {
                    NetworkInterface netI = enNetI.nextElement();
                    Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        inetAddress = enumIpAddr.nextElement();
                        // Loopback and IPv6 addresses (whose text contains ':') are dropped by
                        // resetting to null, so the outer loop only breaks once an address has
                        // been kept.
                        if (inetAddress.isLoopbackAddress()
                                || inetAddress.getHostAddress().indexOf(":") != -1) {
                            inetAddress = null;
                        } else {
                            break;
                        }
                    }
                    if (inetAddress != null) {
                        break;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            // At this point inetAddress is the chosen address or null; any failure here goes to
            // the outer catch.
            byte[] mac = NetworkInterface.getByInetAddress(inetAddress)
                    .getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }

                // Masking with 255 turns the signed byte into 0..255, and a single hex digit gets
                // a leading zero. For example, byte -1 becomes "ff" and byte 10 becomes "0a",
                // giving "FF:0A:..." after upper-casing.
                String str = Integer.toHexString(mac[i] & 255);
                if (str.length() == 1) {
                    str = "0" + str;
                }
                buffer.append(str);
            }
            ret = buffer.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取设备的 IMEI
     * @param context
     * @return
     */
    public static String getImei(Context context) {
        // Returns null when the service is missing and "undefined" when the call throws, so
        // callers see two different failure values.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null){
                return telephonyManager.getDeviceId();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return "undefined";
        }
    }

    /**
     * 获取当前网络类型
     * @param context
     * @return NETWORK_TYPE_UNCONNECTED:无网络,NETWORK_TYPE_WIFI:WIFI,NETWORK_TYPE_4G网络,NETWORK_TYPE_3G网络,NETWORK_TYPE_2G网络,NETWORK_TYPE_UNKNOWN:未知
     **/
    public static String getNetworkType(Context context) {
        String type = null;
        try {

            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing manager gives UNKNOWN, while no active network, a network that is not
            // connected, or an exception gives UNCONNECTED.
            if (manager == null) {
                type = "NETWORK_TYPE_UNKNOWN";
            } else {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info == null) {
                    type = "NETWORK_TYPE_UNCONNECTED";
                } else if (info.isAvailable() && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        type = "NETWORK_TYPE_WIFI";
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Mobile subtypes are grouped into 2G, 3G and 4G buckets, and any subtype
                        // not listed gives UNKNOWN.
                        switch (info.getSubtype()) {

                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE :
                            case TelephonyManager.NETWORK_TYPE_IDEN :
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                type = "NETWORK_TYPE_2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                type = "NETWORK_TYPE_3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                type = "NETWORK_TYPE_4G";
                                break;
                            default:
                                type = "NETWORK_TYPE_UNKNOWN";
                        }
                    } else {
                        type = "NETWORK_TYPE_UNKNOWN";
                    }
                } else {
                    type = "NETWORK_TYPE_UNCONNECTED";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            type = "NETWORK_TYPE_UNCONNECTED";
        }

        return type;
    }

    /**
     * 获取当前服务提供商(运营商)
     * @param context
     * @return Unicom: 联通，Telecom: 电信，Mobile: 移动，None: 获取失败
     */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // The SIM operator code is compared with fixed strings. A code that matches none
            // returns an empty string, while a null code or any exception (including a missing
            // service) returns "None".
            String operator = tm.getSimOperator();
            String operatorName = "";
            if (null == operator) {
                return "None";
            }
            if (operator.equals("46000") || operator.equals("46002")) {
                operatorName = "Mobile";
            } else if (operator.equals("46001")) {
                operatorName = "Unicom";
            } else if (operator.equals("46003")) {
                operatorName = "Telecom";
            }
            return operatorName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "None";
    }

    public static String getChannel() {
        // A null channel from GlobalConfig becomes an empty string.
        String channelName = GlobalConfig.getChannel();
        return channelName == null ? "" : channelName;
    }

    public static String getDeviceToken(Context context) {
        // A null context returns an empty string without touching the cache or preferences.
        if (context == null) {
            return "";
        }
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            return cachedDeviceId;
        }
        // The persisted token is checked before a new one is generated.
        cachedDeviceId = PrefUtils.getString("deviceToken", null);

        // A missing token, or one that contains "##", is generated again and overwrites the stored
        // value.
        if (TextUtils.isEmpty(cachedDeviceId) || cachedDeviceId.contains("##")) {
            String androidId = "";
            String esn = "";
            String imei = "";
            try {
                TelephonyManager tManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager != null) {
                    // String concatenation stores a null result as the text "null", so every part
                    // is non-null before hashing.
                    imei = imei + tManager.getDeviceId();
                    esn = esn + tManager.getSimSerialNumber();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                androidId = androidId
                        + Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The high 64 bits are androidId.hashCode() sign-extended. The low 64 bits hold
            // imei.hashCode() in the upper half and the OR of the hashes of "ting" and esn in the
            // lower half. The 0xFFFFFFFFL mask stops a negative int from sign-extending over the
            // imei half. The same inputs always give the same UUID string.
            UUID uuid = new UUID(androidId.hashCode(),
                    ((long)imei.hashCode() << 32) | (("ting".hashCode() | esn.hashCode()) & 0xFFFFFFFFL));

            cachedDeviceId = uuid.toString();
            // Persisted so later runs reuse this token instead of computing it again.
            PrefUtils.putString("deviceToken", cachedDeviceId);
        }
        return cachedDeviceId;
    }

    /**
     * 获取包版本名称
     * @return
     */
    public static String getAppVersion(Context context) {
        // Because of the empty-string check, a lookup that failed earlier is retried.
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }
        try {
            cachedVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            XmrnLog.logErrorWithThrowable("---getAppVersion---", e);
            cachedVersionName = "";
        }
        return cachedVersionName;
    }

    public static String getRnBuildId() {
        return GlobalConfig.getSdkVersion();
    }

    /**
     * 客户端平台名称
     * @return
     */
    public static String getPlatform() {
        return "android";
    }
}
