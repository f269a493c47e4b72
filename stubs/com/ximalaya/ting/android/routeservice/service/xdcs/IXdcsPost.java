package com.ximalaya.ting.android.routeservice.service.xdcs;

import com.ximalaya.ting.android.opensdk.model.xdcs.XdcsRecord;

/**
 * Stand-in for the host app's XDCS posting service.
 */
public interface IXdcsPost {

    void postError(XdcsRecord record);

    void statErrorToXDCS(String errorCode, String errorReason);

    boolean getItemSettingValue();
}
