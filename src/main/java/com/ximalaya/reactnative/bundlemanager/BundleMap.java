/*
 * Lazily created map from bundle name to bundle that ignores null bundles and empty names.
 */
package com.ximalaya.reactnative.bundlemanager;

import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.Bundle2;

import java.util.HashMap;
import java.util.Map;

class BundleMap
{
    /**
     * Stays null until the first put, and every reader treats null as empty.
     */
    private Map<String,Bundle2> map;

    public BundleMap()
    {
        super();
    }

    public boolean contains(String key)
    {
        return map != null && map.containsKey(key);
    }

    public void put(Bundle2 value)
    {
        // A bundle without a name is dropped rather than stored under an empty key.
        if (value == null || TextUtils.isEmpty(value.getBundleName()))
        {
            return;
        }
        if (map == null)
        {
            map = new HashMap<>();
        }
        // A second bundle with the same name replaces the first.
        map.put(value.getBundleName(),value);
    }

    public Bundle2 get(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }
        return map != null ? map.get(key) : null;
    }

    public Bundle2 remove(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }
        return map != null ? map.remove(key) : null;
    }

    public void clear()
    {
        if (map != null)
        {
            map.clear();
        }
    }
}
