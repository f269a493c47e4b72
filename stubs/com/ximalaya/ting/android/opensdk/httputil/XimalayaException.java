package com.ximalaya.ting.android.opensdk.httputil;

/**
 * Stand-in for the open SDK's checked XimalayaException; the tree only declares it.
 */
public class XimalayaException extends Exception {
}
