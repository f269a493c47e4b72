/*
 * Pluggable cookie lookup by URL; when one is set, ClientConfig.getCookie uses it instead of the
 * system store.
 */
package com.ximalaya.ting.android.clean.remote;

public interface CookieProvider
{

    String getCookie(String url);
}
