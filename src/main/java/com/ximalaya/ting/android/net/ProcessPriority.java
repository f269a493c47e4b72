/*
 * Six priority modes, one of which RequestHelper sets on each request through setMode.
 */
package com.ximalaya.ting.android.net;

public enum ProcessPriority
{
    DISABLED,
    NORMAL,
    RIVAL,
    PERSISTENT,
    CRITICAL,
    PREDICT

}
