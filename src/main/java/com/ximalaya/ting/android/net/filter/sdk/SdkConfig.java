package com.ximalaya.ting.android.net.filter.sdk;

import com.ximalaya.ting.android.net.filter.RequestFilter;

/**
 * The SDK-side response filter an HttpConfig carries; HttpRequesterImpl installs it as the global
 * RequestFilter.
 */
public interface SdkConfig extends RequestFilter
{
}
