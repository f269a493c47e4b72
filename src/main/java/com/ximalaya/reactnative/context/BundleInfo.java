/*
 * A plain holder that pairs a bundle name with the extras Bundle passed along when that bundle is
 * loaded.
 */
package com.ximalaya.reactnative.context;

import android.os.Bundle;

/**
 * bundle名称与启动参数
 *
 */
public class BundleInfo {
    public String name;
    public Bundle extras;

    public BundleInfo(String name, Bundle extras) {
        this.name = name;
        this.extras = extras;
    }
}
