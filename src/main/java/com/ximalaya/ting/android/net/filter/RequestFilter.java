/*
 * Decides from a code, a message and a record whether to accept.
 */
package com.ximalaya.ting.android.net.filter;

public interface RequestFilter
{

    boolean accept(int code, String message, Object record);
}
