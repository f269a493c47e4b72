/*
 * Plain carrier for the device and app fields sent once per upload. Gson writes the public field
 * names as JSON keys, so renaming a field changes the uploaded format.
 */
package com.ximalaya.reactnative.services.statistics;

import com.ximalaya.reactnative.utils.NoProguard;

@NoProguard
public class Global {
    public String os;
    public String version;
    public String deviceId;
    public String deviceType;
    public String deviceName;
    public int width;
    public int height;
    public String channel;
    public String macAddress;
    public String imei;
    public String manufacturer;
    public String networkMode;
    public String carrierOperator;
    public double latitude;
    public double longitude;
    public String sdkVersion;
    public String appPackage;
    public long clientSendTime;
}
