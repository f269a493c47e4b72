/*
 * Base class that gives sources an in-memory base bundle and a name-keyed map of bundles.
 * Subclasses use these helpers to avoid repeated storage reads; the class implements none of the
 * repository methods itself.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CachingBundleSource implements BundleRepository
{

    private BaseBundle2 base;
    /**
     * Created on the first put; null means nothing is cached.
     */
    private HashMap<String,Bundle2> cache;

    protected Bundle2 getCached(String bundleName)
    {
        return cache == null ? null : cache.get(bundleName);
    }

    /**
     * Returns a new list of the cached values in map order, or null rather than an empty list when
     * nothing is cached.
     */
    protected List<Bundle2> getAllCached()
    {
        List<Bundle2> ret = null;
        if (cache != null && !cache.isEmpty())
        {
            ret = new ArrayList<>(cache.size());
            for (Bundle2 b : cache.values())
            {
                ret.add(b);
            }
        }
        return ret;
    }

    protected void putCached(Bundle2 value)
    {
        // Null values are ignored, so a failed lookup result can be passed straight in.
        if (value == null) return;
        if (cache == null)
        {
            cache = new HashMap<>();
        }
        // Keyed by bundle name, so a later bundle with the same name replaces the earlier one.
        cache.put(value.getBundleName(),value);
    }

    protected void putAllCached(List<Bundle2> values)
    {
        if (values == null || values.isEmpty()) return;
        for (Bundle2 b : values)
        {
            putCached(b);
        }
    }

    protected void removeCached(String bundleName)
    {
        if (cache != null)
        {
            cache.remove(bundleName);
        }
    }

    protected BaseBundle2 getCachedBase()
    {
        return base;
    }

    protected void setCachedBase(BaseBundle2 base)
    {
        this.base = base;
    }
}
