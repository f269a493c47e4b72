package com.ximalaya.ting.android.routeservice.service.freeflow;

/**
 * Stand-in for the host app's free-flow service; only the connection-attribute hook is used here.
 */
public interface IFreeFlowService {

    interface ISetHttpUrlConnectAttribute {
    }
}
